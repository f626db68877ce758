package com.aldaria.etcble.util;

/**
 * Protocol settings: AirSync framing with the 0x01 marker (API type 1), the A3/A0/A2/A5 channel
 * set (security mode 1), commands given as TPDU with a BER length header, plain replies.
 */
public class BleConfig {

	/** Payload bytes per big packet, both directions; at most 122 for a one-byte body length. */
	private static final int PACKET_SIZE = 120;

	public static int getApiType() {
		return 1;
	}

	public static int getSecurityMode() {
		return 1;
	}

	public static int getPacketSize() {
		return PACKET_SIZE;
	}

	public static int getPayloadSize() {
		return PACKET_SIZE;
	}

	public static boolean isTpduInput() {
		return true;
	}

	public static boolean isTlvLength() {
		return true;
	}

	public static boolean isPlainResponse() {
		return true;
	}
}
