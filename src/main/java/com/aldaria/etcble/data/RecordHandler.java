package com.aldaria.etcble.data;

/**
 * The reply to credit for load (805200): the 4-byte TAC.
 */
public class RecordHandler {

	public byte cla;
	public int length;
	public byte[] statusWord = new byte[2];
	public byte[] tac = new byte[4];
}
