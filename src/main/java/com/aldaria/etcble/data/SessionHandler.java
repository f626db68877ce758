/*
 * Fixed-size byte buffers for the device information fields, filled in place; each array's length
 * sets how many bytes its field takes.
 */
package com.aldaria.etcble.data;

/**
 * The device information fields of CardResponseParser.parseDeviceInfo.
 */
public class SessionHandler {

	public byte[] versionBytes = new byte[2];
	public byte batteryLevel;
	public byte[] obusnBytes = new byte[16];
	public byte[] bleAddressBytes = new byte[6];
	public byte[] macBytes = new byte[4];
}
