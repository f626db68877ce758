package com.aldaria.etcble.util;

import aldaria.etc.obu.util.ObuFormatter;

/**
 * The OBU SDK's formatters (byteToHex and the rest) under the names this SDK calls, plus the few
 * it lacks.
 */
public class ByteUtil extends ObuFormatter {

	/** Lower-case hex of the first len bytes. */
	public static String bytesToHex(byte[] bytes, int len) {
		return bytesToHexString(bytes, len);
	}

	public static String bytesToText(byte[] bytes, int len, int start, int end, String separator) {
		return joinHexBytes(bytes, len, start, end, separator);
	}

	public static String bytesToHexRange(byte[] bytes, int len, int start, int end, String separator) {
		return joinHexBytes(bytes, len, start, end, separator);
	}

	/** BCD digits of bytes start to end. */
	public static String bcdToString(byte[] bytes, int len, int start, int end) {
		return joinHexBytes(bytes, len, start, end, "");
	}

	/** The text of a 12-byte field (GBK). */
	public static String toDigits(byte[] bytes, int len, int start, int end) {
		return decodeGbkString(bytes, len, start, end);
	}

	/** The field without its trailing 0xFF or 0x00 padding; null when nothing is left. */
	public static byte[] decodeBcd(byte[] bytes) {
		int end = bytes.length;
		while (end > 0 && (bytes[end - 1] == (byte) 0xFF || bytes[end - 1] == 0)) {
			end--;
		}
		if (end == 0) {
			return null;
		}
		byte[] out = new byte[end];
		System.arraycopy(bytes, 0, out, 0, end);
		return out;
	}

	/** Big-endian unsigned value of all the bytes. */
	public static long bytesToNumber(byte[] bytes) {
		long value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/** Big-endian unsigned value of the first n bytes. */
	public static int bytesToInt(byte[] bytes, int n) {
		int value = 0;
		for (int i = 0; i < n; i++) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	public static String nullToDefault(String value, String defaultValue) {
		return value == null ? defaultValue : value;
	}

	/** Lower-case hex of the bytes from start on. */
	public static String valueToHex(byte[] bytes, int start) {
		return joinHexBytes(bytes, bytes.length, start, bytes.length, "");
	}
}
