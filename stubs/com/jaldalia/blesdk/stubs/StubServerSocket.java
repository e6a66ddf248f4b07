/*
 * Stand-in for the phone's RFCOMM server socket, on top of Robolectric's shadow. A real socket
 * that is closed ends an accept() that is waiting on it; Robolectric's shadow leaves that accept()
 * waiting, so this one ends it too.
 */
package com.jaldalia.blesdk.stubs;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

@Implements(BluetoothServerSocket.class)
public class StubServerSocket extends ShadowBluetoothServerSocket {
    private volatile Thread accepting;

    @Implementation
    @Override
    protected BluetoothSocket accept(int timeout) throws IOException {
        accepting = Thread.currentThread();
        try {
            return super.accept(timeout);
        } finally {
            accepting = null;
        }
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        Thread thread = accepting;
        if (thread != null) {
            // Unlike the real close(), which only makes a waiting accept() throw IOException, this
            // interrupts the accepting thread itself.
            thread.interrupt();
        }
    }
}
