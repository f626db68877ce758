package com.aldaria.etcble.data;

/**
 * The reply frame parsed by BleFrameProcessor.parseReceivedResponse: reply code, status byte,
 * index byte, and the data with its length.
 */
public class AckHandler {

	public byte code;
	public byte status;
	public byte index;
	public int length;
	public byte[] data = new byte[1400];
}
