/*
 * Immutable set of match criteria, an address plus uuid, major and minor identifiers, put together
 * through the nested Builder. Each criterion starts as null in the Builder and stays null unless
 * its setter is called; how a null criterion is treated is left to the code that reads the
 * getters.
 */
package com.jaldalia.blesdk.client;

import com.jaldalia.blesdk.element.Identifier;

/*************************************************************************
 * 类说明  ：Beacon过滤器
 * 
 *
 *************************************************************************/
public class BeaconFilter {
	private final String address;
	private final Identifier uuid;
	private final Identifier major;
	private final Identifier minor;
	@Override
	public String toString() {
		return "BeaconFilter [address=" + address + ", uuid=" + uuid
				+ ", major=" + major + ", minor=" + minor + "]";
	}
	
	private BeaconFilter(String address , Identifier uuid ,Identifier major , Identifier minor){
		this.address = address ;
		this.uuid = uuid ;
		this.major = major ;
		this.minor = minor ;
	}
	public String getAddress() {
		return address;
	}
	public Identifier getUuid() {
		return uuid;
	}
	public Identifier getMajor() {
		return major;
	}
	public Identifier getMinor() {
		return minor;
	}
	
	/**
	 * Each setter returns the same Builder so calls can chain, and build can be called repeatedly
	 * to get a new filter each time.
	 */
	public static class Builder {
		
		private String address = null;
		private Identifier uuid = null;
		private Identifier major = null;
		private Identifier minor = null;
		
		public BeaconFilter build(){
			return new BeaconFilter(address, uuid, major, minor);
		}
		public Builder setAddress(String address) {
			this.address = address;
			return this ;
		}
		public Builder setUuid(Identifier uuid) {
			this.uuid = uuid;
			return this ;
		}
		public Builder setMajor(Identifier major) {
			this.major = major;
			return this ;
		}
		public Builder setMinor(Identifier minor) {
			this.minor = minor;
			return this ;
		}		
		
	}
	
}
