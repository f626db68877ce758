package com.aldaria.etcble.util;

import aldaria.etc.obu.util.ObuFormatter;

/**
 * The OBU SDK's hex conversions (hexToBytes, bytesToHex) under the names this SDK calls.
 */
public class HexUtil extends aldaria.etc.obu.util.HexUtil {

	public static String toHex(byte[] data) {
		return bytesToHex(data);
	}

	public static String toHexString(byte[] data) {
		return bytesToHex(data);
	}

	/** Two hex digits, zero-padded: 5 gives "05". */
	public static String intToHex(int value) {
		return ObuFormatter.byteToHex((byte) value);
	}
}
