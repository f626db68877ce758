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

/**
 * Shared mutable statics used by BleConnectService and ScanCallback; closeGatt resets most
 * connection fields to null.
 */
public class BleCommonVariable2 {
	public static volatile int packetSize = 21;

	public static final int PACKET_SIZE_ALT = 21;

	public static final int MAX_PACKET_SIZE = 20;

	/**
	 * ScanCallback reads this. True means a match stops scanning without connecting. False means
	 * it connects once and flips this back to true.
	 */
	public static boolean reconnectEnabled = true;

	public static long scanTimeoutMs = 5000;

	public static volatile BluetoothGatt bluetoothGatt;
	public static BluetoothDevice bluetoothDevice;
	public static BluetoothGattService activeService;
	public static BluetoothGattCharacteristic writeCharacteristic;
	public static BluetoothGattCharacteristic notifyCharacteristic;
	public static BluetoothAdapter bluetoothAdapter;
	public static BleConnectService bleService;
	public static Context context;
	public static List services;
	public static FrameBuffer frameBuffer;

	public static volatile boolean scanning = false;
	public static String targetAddress = "";
	public static boolean filterByAddress = false;

	public static String deviceName = "";
	public static String targetName = "";
	public static boolean filterByName = false;
}
