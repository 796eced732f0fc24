/*
 * Holds the description of one peer device: its id, name, hardware address, IP string, resolved
 * network address and an online flag. Instances come either from the nested Builder, whose chained
 * setters collect values that build() copies into a new Device, or from the empty constructor
 * followed by setters. The id has no setter, so once built it changes only by building a new
 * object.
 */
package com.jalvirel.network.wf_p2p.group.scheme;

import java.net.InetAddress;

public class Device {
	private int deviceId; // real device id
	private String deviceName;
	private String deviceAddress; // p2p device address(MAC)
	private String deviceIP;
	private InetAddress inetAddress;
	private boolean connection; // 기기 연결 여부 0이면 오프라인 1이면 온라인

	/**
	 * Fluent builder: each setter stores its value and returns the same builder, so calls chain in
	 * any order. Fields that are never set keep the Java defaults (0, null, false) when build()
	 * runs.
	 */
	public static class Builder {
		private int deviceId; // real device id
		private String deviceName;
		private String deviceAddress; // p2p device address(MAC)
		private String deviceIP;
		private InetAddress inetAddress;
		private boolean connection; // 기기 연결 여부 0이면 오프라인 1이면 온라인

		public Builder() {
		}

		public Builder id(int val) {
			deviceId = val;
			return this;
		}

		public Builder name(String val) {
			deviceName = val;
			return this;
		}

		public Builder address(String val) {
			deviceAddress = val;
			return this;
		}

		public Builder ip(String val) {
			deviceIP = val;
			return this;
		}

		public Builder connection(boolean val) {
			connection = val;
			return this;
		}

		public Builder inetAddress(InetAddress val) {
			inetAddress = val;
			return this;
		}

		public Device build() {
			return new Device(this);
		}
	}

	/**
	 * Leaves every field at its default; the id stays 0 because there is no setter for it.
	 */
	public Device() {
	}

	public Device(Device.Builder builder) {
		deviceId = builder.deviceId;
		deviceName = builder.deviceName;
		deviceAddress = builder.deviceAddress;
		deviceIP = builder.deviceIP;
		inetAddress = builder.inetAddress;
		connection = builder.connection;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public String getDeviceIP() {
		return deviceIP;
	}

	public void setDeviceIP(String deviceIP) {
		this.deviceIP = deviceIP;
	}

	public boolean getConnection() {
		return connection;
	}

	public void setConnection(boolean connection) {
		this.connection = connection;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public void setInetAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}

	public String toString() {
		String str = "";
		str += deviceId + " ";
		str += deviceName + " ";
		str += deviceAddress + " ";
		str += deviceIP + " ";
		str += connection;

		return str;
	}
}
