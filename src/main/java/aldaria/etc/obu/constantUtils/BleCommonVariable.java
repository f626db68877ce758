/*
 * Holds Bluetooth LE connection state as static fields that any class can read or replace: the
 * adapter and manager, the connected device and GATT objects with their write and notify
 * characteristics, plus names, addresses, flags and timeouts. Each field is volatile, so a single
 * write is seen by other threads, yet updates spanning several fields are not atomic together.
 */
package aldaria.etc.obu.constantUtils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import aldaria.etc.obu.ble.BleService;

public class BleCommonVariable {

    public static final int PACKET_SIZE = 20;//最大字节
    public static final int CHUNK_SIZE = 21;
    public static volatile String deviceName = "";//扫描到的设备名称
    /**
     * Starts at CHUNK_SIZE, 21, one above PACKET_SIZE; being non-final, it can be replaced at
     * runtime.
     */
    public static volatile int mtuSize = CHUNK_SIZE;
    //创建蓝牙适配器及蓝牙通信所需的对象
    public static volatile boolean connecting;
    public static volatile int scanMode = 1;//扫描模式
    public static volatile Context appContext;//应用程序context
    public static volatile BluetoothManager bluetoothManager;
    public static volatile BluetoothAdapter bluetoothAdapter;
    public static volatile BluetoothDevice connectedDevice;
    public static volatile BluetoothGatt gatt;
    public static volatile BluetoothGattService gattService;
    public static volatile BluetoothGattCharacteristic writeCharacteristic;
    public static volatile BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * 5000 ms is five seconds; the connect timeout below is 10000 ms, ten seconds.
     */
    public static volatile long scanTimeoutMillis = 5000;//扫描超时时间
    public static volatile long connectTimeoutMillis = 10000;//连接超时时间
    public static volatile String targetName = "";
    public static volatile String deviceMac = "";

    public static volatile String deviceAddress;//设备地址
    public static volatile BluetoothAdapter defaultAdapter;//默认蓝牙适配器
    public static volatile BleService obuLink;//蓝牙服务
    public static volatile boolean conflag;//连接状态
}
