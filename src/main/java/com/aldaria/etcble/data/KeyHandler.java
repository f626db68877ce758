package com.aldaria.etcble.data;

/**
 * The reply to initialize for load (805000): old balance, online serial (exInfo), key version,
 * pseudo-random (tradeSerial) and MAC1, under the names of the load result that CardService
 * fills.
 */
public class KeyHandler {

	public byte cla;
	public int length;
	public byte[] statusWord = new byte[2];
	public byte[] oldBalance = new byte[4];
	public byte[] exInfo = new byte[2];
	public byte[] tradeSerial = new byte[4];
	public byte[] mac1 = new byte[4];
	public byte[] keyVersion = new byte[1];
}
