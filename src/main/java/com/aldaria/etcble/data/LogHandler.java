package com.aldaria.etcble.data;

/**
 * The OBU system information (ESAM EF01), as read by CardResponseParser.parseCardExtraInfo.
 */
public class LogHandler {

	public byte cla;
	public int length;
	public byte[] statusWord = new byte[2];
	public byte[] cardNoBytes = new byte[8];
	public byte cardStatus;
	public byte cardType;
	public byte[] dateBytes = new byte[8];
	public byte[] detailA = new byte[4];
	public byte[] detailB = new byte[4];
	public byte flagByte;
}
