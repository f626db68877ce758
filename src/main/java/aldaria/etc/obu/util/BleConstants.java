package aldaria.etc.obu.util;

/**
 * Frame settings of the 0x50 protocol: the legacy receiver on (status 0), payload bytes per big
 * packet received (at most 95) and sent (chunkSize, at most 251).
 */
public class BleConstants {

	public static int chunkSize = 90;

	public static int getStatus() {
		return 0;
	}

	public static int getPacketSize() {
		return 90;
	}
}
