package com.aldaria.etcble.data;

/**
 * Plain field holder; the arrays are preallocated at fixed widths, while partLength and
 * partCount start at zero.
 */
public class DataFrame {

	public byte[] sw = new byte[2];
	public byte[] appName = new byte[2];
	public byte appType;
	public byte appVersion;
	public byte appStatus;
	public byte[] appCode = new byte[2];
	public byte priority;
	public byte[] issuer = new byte[4];
	public byte[] number = new byte[9];
	public byte limit;
	public byte flags;
	public byte[] subNumber = new byte[3];
	public byte[] label = new byte[12];
	public byte state;
	public byte[] signature = new byte[4];
	public int partLength;

	public int partCount;
}
