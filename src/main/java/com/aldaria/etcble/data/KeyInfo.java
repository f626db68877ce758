package com.aldaria.etcble.data;

/**
 * Field holder; sw, name and englishName start at 2, 20 and 32 bytes.
 */
public class KeyInfo {

	public int partCount;
	public byte cardType;
	public byte cardVersion;
	public byte cardStatus;
	public byte[] sw = new byte[2];
	public byte[] name = new byte[20];
	public byte[] englishName = new byte[32];
	public int partLength;

}
