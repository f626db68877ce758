package com.aldaria.etcble.data;

/**
 * Field holder; each byte array is preallocated at the fixed width it is declared with.
 */
public class TollRecord {

	public int recordId;
	public int recordLength;
	public byte recordType;
	public byte[] stationCode = new byte[2];
	public byte[] plateCode = new byte[2];
	public byte[] entryTime = new byte[3];
	public byte[] exitTime = new byte[4];
	public byte[] vehicleId = new byte[6];
	public byte[] amount = new byte[4];
	public byte[] balance = new byte[3];

}
