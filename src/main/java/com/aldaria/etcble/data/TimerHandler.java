package com.aldaria.etcble.data;

/**
 * A 4-byte reply value (the ESAM random).
 */
public class TimerHandler {

	public byte cla;
	public int length;
	public byte[] statusWord = new byte[2];
	public byte[] random = new byte[4];
}
