package com.aldaria.etcble.data;

/**
 * Field holder; keyHeader, keyData and keyHash start at 2, 20 and 32 bytes.
 */
public class KeyInfo {

	public int keyId;
	public byte keyType;
	public byte keyStatus;
	public byte keyFlags;
	public byte[] keyHeader = new byte[2];
	public byte[] keyData = new byte[20];
	public byte[] keyHash = new byte[32];
	public int keyLength;

}
