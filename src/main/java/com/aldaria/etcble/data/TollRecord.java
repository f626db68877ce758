/*
 * Holds one record as public fields: two ints that start at zero, a type byte, and byte arrays
 * preallocated at fixed widths from 2 to 6 bytes.
 */
package com.aldaria.etcble.data;

public class TollRecord {

	public int recordId;
	public int recordLength;
	public byte transType;
	public byte[] sw = new byte[2];
	public byte[] onlineSn = new byte[2];
	public byte[] overdrawLimit = new byte[3];
	public byte[] transAmount = new byte[4];
	public byte[] terminalNo = new byte[6];
	public byte[] transDate = new byte[4];
	public byte[] transTime = new byte[3];

}
