package aldaria.etc.obu.constantUtils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import aldaria.etc.obu.ble.BleService;

/**
 * All fields are static, so one set of adapter, GATT and characteristic objects is shared across
 * the whole process.
 */
public class BleCommonVariable {

    public static final int PACKET_SIZE = 20;//最大字节
    public static final int CHUNK_SIZE = 21;
    public static String receivedText = "";//最终数据
    /**
     * Starts at CHUNK_SIZE (21), one byte above PACKET_SIZE (20). Unlike those two constants, it
     * can be reassigned.
     */
    public static int mtuSize = CHUNK_SIZE;
    //创建蓝牙适配器及蓝牙通信所需的对象
    public static boolean scanning;
    public static int scanMode = 1;//扫描模式
    public static Context appContext;//应用程序context
    public static BluetoothManager bluetoothManager;
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothDevice connectedDevice;
    public static BluetoothGatt gatt;
    public static BluetoothGattService gattService;
    public static BluetoothGattCharacteristic writeCharacteristic;
    public static BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * In milliseconds: 5000 is five seconds, and the connect timeout below is ten seconds.
     */
    public static long scanTimeoutMillis = 5000;//扫描超时时间
    public static long connectTimeoutMillis = 10000;//连接超时时间
    public static String lastResponse = "";
    public static String pendingResponse = "";

    public static String deviceAddress;//设备地址
    public static BluetoothAdapter defaultAdapter;//默认蓝牙适配器
    public static BleService obuLink;//蓝牙服务
    public static boolean conflag;//连接状态
}
