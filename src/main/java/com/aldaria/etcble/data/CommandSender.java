package com.aldaria.etcble.data;

/**
 * Header of one APDU reply item: index, length and status word.
 */
public class CommandSender {

	public byte cla;
	public int length;
	public byte[] statusWord = new byte[2];
}
