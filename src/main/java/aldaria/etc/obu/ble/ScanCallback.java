/*
 * Receives each LE scan result and filters it by advertised name. On a match it stops the scan,
 * stores the device and its colon-free MAC in BleCommonVariable, sets connecting and calls
 * BleService.connectDevice.
 */
package aldaria.etc.obu.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import aldaria.etc.obu.constantUtils.BleCommonVariable;
import aldaria.etc.obu.util.LogUtil2;

/**
 * Nameless devices are ignored. With scanMode 0, any name containing "WJ" or "AldaRia" is accepted.
 * Otherwise the name must equal targetName, ignoring case.
 */
class ScanCallback implements BluetoothAdapter.LeScanCallback {
	final BleService service;

	ScanCallback(BleService service) {
		this.service = service;
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (device.getName() == null) {
			return;
		}
		LogUtil2.logInfo("bleService::device.getAddress():"
				+ device.getAddress());
		// Set for every named device before filtering, so it holds the latest name seen, not only
		// that of a match.
		BleCommonVariable.deviceName = device.getName();
		LogUtil2.logInfo("bleService::device.getName():"
				+ BleCommonVariable.deviceName
				+ " "
				+ BleCommonVariable.deviceName
						.equalsIgnoreCase(BleCommonVariable.targetName));

		LogUtil2.logInfo("bleService::rssi:" + rssi);
		if (BleCommonVariable.scanMode == 0) {
			// contains is case-sensitive, so a name holding only "wj" is rejected.
			if (!device.getName().contains("WJ")
					&& !device.getName().contains("AldaRia"))
				return;

			// Stopped before the connecting check, so even a repeated hit during a connect ends
			// scanning.
			BleCommonVariable.bluetoothAdapter.stopLeScan(service.scanCallback);

			// Six colon-separated hex pairs become twelve hex digits.
			BleCommonVariable.deviceMac = device.getAddress().replace(
					":", "");
			LogUtil2.logInfo("bleService::device.getAddress():"
					+ BleCommonVariable.deviceMac);
			LogUtil2.logInfo("bleService::device.getName():"
					+ BleCommonVariable.deviceName);
			LogUtil2.logInfo("bleService::rssi:" + rssi);
			LogUtil2.logInfo("发现Acme设备");
			// Further scan results must not start a second connect, nor replace the device being
			// connected. GattCallback clears this flag on disconnect.
			if (BleCommonVariable.connecting) {
				return;
			}
			// 执行连接操作
			BleCommonVariable.connectedDevice = device;
			BleCommonVariable.connecting = true;
			// This 300 ms pause and any wait inside connectDevice run on the thread delivering
			// this scan result.
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			service.connectDevice();
		} else {
			// Case is ignored, so a targetName of "obu-1" accepts a device named "OBU-1".
			if (!device.getName().equalsIgnoreCase(
					BleCommonVariable.targetName)) {
				return;
			}
			BleCommonVariable.bluetoothAdapter.stopLeScan(service.scanCallback);

			BleCommonVariable.deviceMac = device.getAddress().replace(
					":", "");
			LogUtil2.logInfo("bleService::device.getAddress():"
					+ BleCommonVariable.deviceMac);
			LogUtil2.logInfo("bleService::device.getName():"
					+ BleCommonVariable.deviceName);

			LogUtil2.logInfo("bleService::rssi:" + rssi);
			LogUtil2.logInfo("发现Acme设备");
			if (BleCommonVariable.connecting) {
				return;
			}
			// 执行连接操作
			BleCommonVariable.connectedDevice = device;
			BleCommonVariable.connecting = true;
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			service.connectDevice();

		}
	}
}
