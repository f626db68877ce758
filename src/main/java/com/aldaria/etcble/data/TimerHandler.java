package com.aldaria.etcble.data;

/**
 * A 4-byte reply value (the ESAM random), read by CardService as data.
 */
public class TimerHandler {

	public byte cla;
	public int length;
	public byte[] statusWord = new byte[2];
	public byte[] valueBytes = new byte[4];
	public byte[] data = valueBytes;
}
