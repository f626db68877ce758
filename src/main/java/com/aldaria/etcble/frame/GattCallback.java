/*
 * Handles GATT events for BleConnectService: a connect starts service discovery, a successful
 * discovery and a disconnect each set the shared packetSize, and each notification is handed to
 * the service.
 */
package com.aldaria.etcble.frame;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.aldaria.etcble.state.BleCommonVariable2;
import com.aldaria.etcble.util.LogUtil2;

/**
 * Keeps packetSize in step with the link: 20 once the services are discovered, 21 after a
 * disconnect. Notifications go to BleConnectService.broadcastUpdate2.
 */
class GattCallback extends BluetoothGattCallback {
	final BleConnectService owner;

	GattCallback(BleConnectService owner) {
		this.owner = owner;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			// Only starts discovery; packetSize changes later, in onServicesDiscovered.
			LogUtil2.info("discoverServices:" + gatt.discoverServices());
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			BleCommonVariable2.connected = false;
			// LogUtil2.getCheck reports false while packetSize holds this value, until a discovery
			// succeeds again.
			BleCommonVariable2.packetSize = BleCommonVariable2.PACKET_SIZE_ALT;
			LogUtil2.error("disconnected");
			owner.closeGatt();
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// A failed discovery leaves packetSize as it was.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			BleCommonVariable2.packetSize = BleCommonVariable2.MAX_PACKET_SIZE;
			LogUtil2.info("onServicesDiscovered status = " + status);
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		owner.broadcastUpdate2(characteristic);
	}
}
