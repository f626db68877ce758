package com.aldaria.etcble.data;

/**
 * Plain field holder; the arrays are preallocated at fixed widths, while length and rate start at
 * zero.
 */
public class DataFrame {

	public byte[] header = new byte[2];
	public byte[] sequence = new byte[2];
	public byte typeCode;
	public byte subType;
	public byte flags;
	public byte[] reserved = new byte[2];
	public byte status;
	public byte[] timestamp = new byte[4];
	public byte[] payloadA = new byte[9];
	public byte channel;
	public byte retryCount;
	public byte[] payloadB = new byte[3];
	public byte[] payloadC = new byte[12];
	public byte checksum;
	public byte[] signature = new byte[4];
	public int length;

	public int rate;
}
