/*
 * Process-wide BLE state shared as public static fields by the service, its scan callback and
 * other threads. volatile makes each field update visible across threads, but check-then-set
 * sequences on these fields are still not atomic.
 */
package com.aldaria.etcble.state;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.aldaria.etcble.data.FrameBuffer;
import com.aldaria.etcble.frame.BleConnectService;

import java.util.List;

public class BleCommonVariable2 {
	public static volatile int packetSize = 21;

	public static final int PACKET_SIZE_ALT = 21;

	public static final int MAX_PACKET_SIZE = 20;

	/**
	 * Starts true, so ScanCallback stops the scan on a match but does not connect until this has
	 * been set false; a match that connects sets it back to true.
	 */
	public static volatile boolean reconnectEnabled = true;

	public static volatile long scanTimeoutMs = 5000;

	public static volatile BluetoothGatt bluetoothGatt;
	public static volatile BluetoothDevice bluetoothDevice;
	/**
	 * Set by enableTXNotification2 and required by sendData; sendData caches writeCharacteristic,
	 * and closeGatt clears both.
	 */
	public static volatile BluetoothGattService activeService;
	public static volatile BluetoothGattCharacteristic writeCharacteristic;
	public static volatile BluetoothGattCharacteristic notifyCharacteristic;
	public static volatile BluetoothAdapter bluetoothAdapter;
	public static volatile BleConnectService bleService;
	public static volatile Context context;
	public static volatile List services;
	public static volatile FrameBuffer frameBuffer;

	public static volatile boolean connected = false;
	/**
	 * Compared case-insensitively with the device address after its colons are removed.
	 */
	public static volatile String targetAddress = "";
	public static volatile boolean filterByAddress = false;

	public static volatile String deviceName = "";
	public static volatile String targetName = "";
	public static volatile boolean filterByName = false;
}
