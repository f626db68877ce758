/*
 * Writes error and info lines to the Android log under one fixed tag, and reports whether the
 * shared Bluetooth state in BleCommonVariable is ready.
 */
package aldaria.etc.obu.util;

import android.util.Log;

import aldaria.etc.obu.constantUtils.BleCommonVariable;

public class LogUtil2 {

	public static void logError(String log) {
		Log.e("wjblesdk", log);
	}

	public static boolean isBleReady() {
		// Ready means mtuSize differs from CHUNK_SIZE and the link, device, adapter and GATT
		// references are all non-null.
		if (BleCommonVariable.mtuSize == BleCommonVariable.CHUNK_SIZE
				|| BleCommonVariable.obuLink == null
				|| BleCommonVariable.connectedDevice == null
				|| BleCommonVariable.bluetoothAdapter == null
				|| BleCommonVariable.gatt == null) {
			return false;
		}
		return true;
	}

	public static void logInfo(String log) {
		Log.i("wjblesdk", log);
	}
}
