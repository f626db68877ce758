package aldaria.etc.obu.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import aldaria.etc.obu.constantUtils.BleCommonVariable;
import aldaria.etc.obu.util.LogUtil2;

/**
 * Reads the shared BleCommonVariable.gatt rather than the gatt parameter, and keeps connecting,
 * mtuSize and connection state in step with the link.
 */
class GattCallback extends BluetoothGattCallback {
	final BleService service;

	GattCallback(BleService service) {
		this.service = service;
	}

	@Override
	public void onConnectionStateChange(final BluetoothGatt gatt,
			final int status, final int newState) {
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			LogUtil2.logInfo("BleCommonVariable.mState = BleCommonVariable.UART_PROFILE_CONNECTED");
			// enableTxNotification can only find services after this discovery reports success.
			LogUtil2.logInfo("discoverServices:"
					+ BleCommonVariable.gatt.discoverServices());
		}

		else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// Clearing connecting lets the next scan result connect again. closeGatt then drops all
			// shared connection state.
			BleCommonVariable.connecting = false;
			BleCommonVariable.conflag = false;
			BleCommonVariable.mtuSize = BleCommonVariable.CHUNK_SIZE;
			LogUtil2.logError("BleCommonVariable.mState = BleCommonVariable.UART_PROFILE_DISCONNECTED");
			service.closeGatt();
		}

	}

	/**
	 * remote service discovery has completed
	 */
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int state) {
		if ((state == BluetoothGatt.GATT_SUCCESS)){
			// Only a successful discovery sets 20. A failed one leaves mtuSize as it was.
			BleCommonVariable.mtuSize=BleService.SERVICES_DISCOVERED;
			LogUtil2.logInfo("onServicesDiscovered state = " + state);
		}
	}

	/**
	 * callback when a characteristic value arrives, means that Value is BLE
	 * receiver data.
	 */
	@Override
	public void onCharacteristicChanged(final BluetoothGatt gatt,
			final BluetoothGattCharacteristic characteristic) {
		LogUtil2.logInfo("onCharacteristicChanged");
		// Incoming data is filtered and forwarded by handleNotification.
		service.handleNotification(characteristic);
	}

	/**
	 * callback from gatt readCharacteristic
	 */
	@Override
	public void onCharacteristicRead(final BluetoothGatt gatt,
			final BluetoothGattCharacteristic characteristic,
			final int status) { 
		LogUtil2.logInfo("onCharacteristicRead,status:"+status);
	}

	/**
	 * callback from gatt writeCharacteristic, driven from writeRXCharacteristic.
	 */
	@Override
	public void onCharacteristicWrite(final BluetoothGatt gatt,
			final BluetoothGattCharacteristic characteristic, final int state) {
		// this is always called once the Android finishes sending a packet.
		if (state == BluetoothGatt.GATT_SUCCESS) {
			LogUtil2.logInfo(
					"-->>@bleService.java/mGattCallback 1.3.5 onCharacteristicWrite() "
							+ state);
		} else {
			LogUtil2.logError(
					"-->>@bleService.java/mGattCallback 1.3.5 onCharacteristicWrite ()"
							+ state);
		}
	}
}
