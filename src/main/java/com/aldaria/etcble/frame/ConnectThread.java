package com.aldaria.etcble.frame;

import com.aldaria.etcble.state.BleCommonVariable2;

/**
 * Opens the GATT link to the scanned device; events go to the service's gattCallback.
 */
class ConnectThread extends Thread {
	final BleConnectService owner;

	ConnectThread(BleConnectService owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		BleCommonVariable2.bluetoothGatt = BleCommonVariable2.bluetoothDevice
				.connectGatt(BleCommonVariable2.context, false, owner.gattCallback);
	}
}
