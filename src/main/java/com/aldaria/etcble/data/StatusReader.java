/*
 * Fixed-size byte buffers for the issuer file and balance reply, each array preallocated at its
 * field's width.
 */
package com.aldaria.etcble.data;

/**
 * The card's issuer file (0015) and balance, as read by CardResponseParser.parseCardInfo.
 */
public class StatusReader {

	public byte cla;
	public int length;
	public byte[] statusWord = new byte[2];
	public byte[] cardSerial = new byte[8];
	public byte cardType;
	public byte cardVersion;
	public byte[] cardNo = new byte[10];
	public byte[] startDate = new byte[4];
	public byte[] expireDate = new byte[4];
	public byte[] userId = new byte[12];
	public byte flagA;
	public byte flagB;
	public byte flagC;
	public byte flagD;
	/**
	 * A second length and status word sit before balance, apart from the first header.
	 */
	public int dataLength;
	public byte[] statusWord2 = new byte[2];
	public byte[] balance = new byte[4];
}
