package com.aldaria.etcble.util;

import android.util.Log;

import com.aldaria.etcble.state.BleCommonVariable2;

import java.util.Arrays;

/**
 * Logging under the tag "wjblesdk", and the link check made before each command and each write.
 */
public class LogUtil2 {

	private static final String TAG = "wjblesdk";

	public static void info(String log) {
		Log.i(TAG, log);
	}

	public static void log(String log) {
		Log.i(TAG, log);
	}

	public static void warn(String log) {
		Log.w(TAG, log);
	}

	public static void error(String log) {
		Log.e(TAG, log);
	}

	/**
	 * False while no link is up (packetSize 21) or while the service, device, adapter or GATT
	 * handle is missing.
	 */
	public static boolean getCheck() {
		return BleCommonVariable2.packetSize != BleCommonVariable2.PACKET_SIZE_ALT
				&& BleCommonVariable2.bleService != null
				&& BleCommonVariable2.bluetoothDevice != null
				&& BleCommonVariable2.bluetoothAdapter != null
				&& BleCommonVariable2.bluetoothGatt != null;
	}

	public static boolean checkBleState() {
		return getCheck();
	}

	/** Replies come in plain text (BleConfig.isPlainResponse), so this returns them as they are. */
	public static byte[] decrypt(byte[] data, int len) {
		return Arrays.copyOf(data, len);
	}
}
