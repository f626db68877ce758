package com.aldaria.etcble.data;

/**
 * The reply to initialize for load (805000): old balance (tagA), online serial (tagB), key
 * version, pseudo-random (tagC) and MAC1 (tagD). CardService reads them under the names of the
 * load result, which share the same arrays.
 */
public class KeyHandler {

	public byte cla;
	public int length;
	public byte[] statusWord = new byte[2];
	public byte[] tagA = new byte[4];
	public byte[] tagB = new byte[2];
	public byte[] tagC = new byte[4];
	public byte[] tagD = new byte[4];
	public byte[] keyVersion = new byte[1];
	public byte[] exInfo = tagB;
	public byte[] tradeSerial = tagC;
	public byte[] mac1 = tagD;
}
