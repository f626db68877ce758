/*
 * An Android Service that drives a single BLE link through the static fields of
 * BleCommonVariable2: scanning, connecting, enabling notifications, writing and teardown.
 * scanBleDevice2 starts a scan. On a match, ScanCallback stores the device and calls
 * connectDevice, which starts a ConnectThread. enableTXNotification2 must then run over the
 * discovered services to set activeService and notifyCharacteristic; sendData refuses to write
 * without activeService, and broadcastUpdate2 forwards nothing without notifyCharacteristic.
 * Values received on the notify characteristic go through broadcastUpdate2 to
 * BleFrameProcessor.onDataReceived, and closeGatt, which onDestroy also calls, releases the GATT
 * and clears the shared references.
 */
package com.aldaria.etcble.frame;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.IBinder;

import com.aldaria.etcble.util.HexUtil;
import com.aldaria.etcble.util.LogUtil2;
import com.aldaria.etcble.state.BleCommonVariable2;

import java.util.List;
import java.util.UUID;

public class BleConnectService extends Service {
	/**
	 * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
	 * or ENABLE_INDICATION_VALUE to it is what makes the device start sending.
	 */
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Searched for first; ALT_SERVICE_UUID is tried only when no discovered service has this UUID.
	 * Both are non-final, so they can be replaced before enableTXNotification2 runs.
	 */
	public static UUID SERVICE_UUID = UUID.fromString("0000ff17-0000-1000-8000-00805f9b34fb");

	public static UUID ALT_SERVICE_UUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");

	/**
	 * The same instance is passed to startLeScan and to stopLeScan in ScanCallback, and stopLeScan
	 * only stops a scan started with that exact callback.
	 */
	public BluetoothAdapter.LeScanCallback scanCallback = new ScanCallback(this);
	final BluetoothGattCallback gattCallback = new GattCallback(this);

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service.
		return null;
	}

	@Override
	public void onDestroy() {
		// Releases the GATT connection and clears the shared BLE references when the service is
		// destroyed.
		closeGatt();
		super.onDestroy();
	}

	/**
	 * Fetches the default adapter if none is cached. If Bluetooth is off, it calls enable() and
	 * then blocks the calling thread for 5 s, because enabling is asynchronous and startLeScan
	 * fails on a disabled adapter. The scan keeps running until ScanCallback stops it on a match.
	 */
	public void scanBleDevice2() {
		LogUtil2.info("-->@BleConnectService/scanBleDevice()" + Thread.currentThread().getName());
		if (BleCommonVariable2.bluetoothAdapter == null)
			BleCommonVariable2.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!BleCommonVariable2.bluetoothAdapter.isEnabled()) {
			LogUtil2.info("connectDevice Enable mBluetoothAdapter");
			BleCommonVariable2.bluetoothAdapter.enable();
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		BleCommonVariable2.bluetoothAdapter.startLeScan(scanCallback);
		LogUtil2.info("Runing :: Do scanLeDevice...");
	}

	/**
	 * Uses the same lazy adapter fetch as scanning, but waits 3 s after enable(). It returns
	 * without connecting while bluetoothDevice, set by ScanCallback, or context is still null;
	 * otherwise the actual connect runs on a new ConnectThread.
	 */
	public void connectDevice() {

		if (BleCommonVariable2.bluetoothAdapter == null) {
			BleCommonVariable2.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (!BleCommonVariable2.bluetoothAdapter.isEnabled()){
			BleCommonVariable2.bluetoothAdapter.enable();
			LogUtil2.error("Runing::Enable BluetoothAdapter!");
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (BleCommonVariable2.bluetoothDevice == null || BleCommonVariable2.context == null){
			LogUtil2.error("ERROR ：：DO BluetoothDevice null or BuleCommonConstants.mContext = null");
			return;
		}
		LogUtil2.info("connecting....");
		ConnectThread connectThread = new ConnectThread(this);
		connectThread.start();

	}

	/**
	 * Functional description: initiate a disconnect request.
	 */
	public void disconnect2() {
		// Only requests a disconnect; the BluetoothGatt object stays open and referenced until
		// closeGatt runs.
		if(BleCommonVariable2.bluetoothAdapter!=null && BleCommonVariable2.bluetoothGatt!=null) {
			LogUtil2.info("Runing :: Do disconnect()");
			BleCommonVariable2.bluetoothGatt.disconnect();
		}
		else{
			LogUtil2.info("Runing :: Do disconnect() return");
		}
	}

	/**
	 * Enable TXNotification (GattDescriptor)
	 */
	public int enableTXNotification2() {
		LogUtil2.info("Runing :: Do enableTXNotification() start!");
		int num = 0;
		boolean isDiscoverUUID = false;
		int ret = 0;
		// Cleared first so a failed search leaves no stale service; sendData then
		// returns -2.
		BleCommonVariable2.activeService = null;

	List<BluetoothGattService>tmpServices  = BleCommonVariable2.bluetoothGatt.getServices();

	num = tmpServices.size();
		// First pass: num counts down once per non-matching service, so it reaches 0 only when no
		// service has SERVICE_UUID. The fallback pass below depends on that.
		for (BluetoothGattService gattService:tmpServices) {
			LogUtil2.info("获取到的服务1：" + gattService.getUuid().toString());
			// Reset on every service so a characteristic picked for an earlier service never
			// carries over.
			BleCommonVariable2.notifyCharacteristic = null;
			if(gattService.getUuid().equals(SERVICE_UUID)) {
				isDiscoverUUID = true;
				BleCommonVariable2.activeService = gattService;
				List<BluetoothGattCharacteristic>tmpChara =BleCommonVariable2.activeService.getCharacteristics();
				int num2= tmpChara.size();
				for (BluetoothGattCharacteristic characteristic : tmpChara) {
					num2--;
					String uuid = characteristic.getUuid().toString();
					LogUtil2.info(num2+"   获取到的特征1："+uuid );
					int prop = characteristic.getProperties();
					LogUtil2.info("获取到特征的属性1："+prop );
					// This is exact equality, not a bit test, so a characteristic with NOTIFY plus
					// READ (0x10|0x02 = 0x12) is never chosen. A NOTIFY match is only remembered,
					// and a later one replaces it.
					if (prop == BluetoothGattCharacteristic.PROPERTY_NOTIFY ) {
						BleCommonVariable2.notifyCharacteristic = characteristic;
					}
					// An INDICATE characteristic wins at once, even over a NOTIFY one seen
					// earlier: local notification is turned on, the CCCD is written with the
					// indication value, and the method returns.
					if (prop == BluetoothGattCharacteristic.PROPERTY_INDICATE ) {
						BleCommonVariable2.notifyCharacteristic = characteristic;
						BleCommonVariable2.bluetoothGatt.setCharacteristicNotification(characteristic, true);
						BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
						BleCommonVariable2.bluetoothGatt.writeDescriptor(descriptor);
						LogUtil2.info("Runing :: Do enableTXNotification() indicate end of success!");
						return 0;
					}
					// num2 hits 0 only on the last characteristic, so a remembered NOTIFY
					// characteristic is enabled after all of them have been checked. Example:
					// properties [0x10, 0x08] → the first is remembered; on the second num2 is 0,
					// and notifications are enabled on the first.
					if (num2 == 0 ) {
						if(BleCommonVariable2.notifyCharacteristic !=null) {
							BleCommonVariable2.bluetoothGatt.setCharacteristicNotification(BleCommonVariable2.notifyCharacteristic, true);
							BluetoothGattDescriptor descriptor = BleCommonVariable2.notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							BleCommonVariable2.bluetoothGatt.writeDescriptor(descriptor);
							LogUtil2.info("Runing :: Do enableTXNotification() notify end of success!");
							return 0;
						}
						break;
					}
				}
				// Reached when the matched service has no characteristics, or none whose
				// properties are exactly NOTIFY or INDICATE. The alternate UUID is not tried in
				// this case.
				if (BleCommonVariable2.notifyCharacteristic == null) {
					LogUtil2.info("Runing :: Do enableTXNotification() end of fail!");
					return -3;
				}
				continue;
			}
			num--;
		}


		// Fallback pass over the same list for ALT_SERVICE_UUID, using identical selection rules;
		// num is recounted so it again ends at 0 only when nothing matched.
		if(BleCommonVariable2.activeService == null && num == 0 && isDiscoverUUID == false) {
			num = tmpServices.size();
			for (BluetoothGattService gattService : tmpServices) {
				LogUtil2.info("获取到的服务2：" + gattService.getUuid().toString());
				BleCommonVariable2.notifyCharacteristic = null;
				if(gattService.getUuid().equals(ALT_SERVICE_UUID)) {
					isDiscoverUUID = true;
					BleCommonVariable2.activeService = gattService;
					List<BluetoothGattCharacteristic> tmpChara = BleCommonVariable2.activeService.getCharacteristics();
					int num2 = tmpChara.size();
					for (BluetoothGattCharacteristic characteristic : tmpChara) {
						num2--;
						String uuid = characteristic.getUuid().toString();
						LogUtil2.info(num2 + "   获取到的特征2：" + uuid);
						int prop = characteristic.getProperties();
						LogUtil2.info("获取到特征的属性2：" + prop);
						if (prop == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
							BleCommonVariable2.notifyCharacteristic = characteristic;
						}
						if (prop == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
							BleCommonVariable2.notifyCharacteristic = characteristic;
							BleCommonVariable2.bluetoothGatt.setCharacteristicNotification(characteristic, true);
							BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
							BleCommonVariable2.bluetoothGatt.writeDescriptor(descriptor);
							LogUtil2.info("Runing :: Do enableTXNotification() indicate end of success!");
							return 0;
						}
						if (num2 == 0) {
							if (BleCommonVariable2.notifyCharacteristic != null) {
								BleCommonVariable2.bluetoothGatt.setCharacteristicNotification(BleCommonVariable2.notifyCharacteristic, true);
								BluetoothGattDescriptor descriptor = BleCommonVariable2.notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
								descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
								BleCommonVariable2.bluetoothGatt.writeDescriptor(descriptor);
								LogUtil2.info("Runing :: Do enableTXNotification() notify end of success!");
								return 0;
							}
							break;
						}

					}
					if (BleCommonVariable2.notifyCharacteristic == null) {
						LogUtil2.info("Runing :: Do enableTXNotification() end of fail!");
						return -3;
					}
					continue;
				}
				num--;
			}
		}


			// num is 0 here when neither UUID was found, which gives -1 and leaves activeService
			// null.
			if(num == 0) {
				LogUtil2.error("不能发现指定服务： "+ALT_SERVICE_UUID.toString()+" 或 "+SERVICE_UUID.toString());
				LogUtil2.info("Runing :: Do enableTXNotification() end of undiscovered the service-uuid!");
				ret = -1;
			}
			else{
				LogUtil2.info("Runing :: Do enableTXNotification() end of fail!");
				ret = -2;
			}
		return ret;
	}

	/**
	 * Write data via BLE
	 * */
	public int sendData(byte[] value) {
		LogUtil2.info("writeRXCharacteristic begin");
		int status = 0;
		final String command = HexUtil.toHex(value);

		if(BleCommonVariable2.bluetoothGatt == null) {
			LogUtil2.error( "Running :: Do writeRXCharacteristic() stop:bleCommonVariable.mBluetoothGatt = null");
			return -1;
		}
		if (BleCommonVariable2.activeService == null) {
			LogUtil2.error( "Running :: Do writeRXCharacteristic() BuleCommonConstants.mBluetoothGattService == null");
			return -2;
		}

			// The writable characteristic is looked up once and cached in writeCharacteristic
			// until closeGatt clears it. Unlike enableTXNotification2, this is a bit test, so
			// WRITE combined with other properties qualifies; the first such characteristic wins.
			if (BleCommonVariable2.writeCharacteristic == null ) {
				LogUtil2.info( "Runing ::Do restart get BuleCommonConstants.mWriteCharacteristic");
				List<BluetoothGattCharacteristic>tmpChara =BleCommonVariable2.activeService.getCharacteristics();
				int num2 = tmpChara.size();
				for (BluetoothGattCharacteristic writeCharacteristic : tmpChara) {
					LogUtil2.info("writeCharacteristic:"+writeCharacteristic.getProperties()+"\t\twriteCharacteristic.getUuid() :"+writeCharacteristic.getUuid().toString());
					if ((writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) ==  BluetoothGattCharacteristic.PROPERTY_WRITE) {
						BleCommonVariable2.writeCharacteristic = writeCharacteristic;
						break;
					}
					// The countdown hits 0 only on the last characteristic, so -3 means none had
					// the WRITE bit. An empty list skips the loop, writeCharacteristic stays null,
					// and the method ends with -4 below.
					if(--num2 == 0) {
						LogUtil2.error( "ERROR :: DO undisconsver writeCharacteristic! "+num2);
						return -3;
					}
				}

			}

		int d  = 0;
		for(;;) {
			if (BleCommonVariable2.writeCharacteristic == null) {
				LogUtil2.error( "Running :: Do writeRXCharacteristic() BuleCommonConstants.mWriteCharacteristic == null");
				return -4;
			}
			BleCommonVariable2.writeCharacteristic.setValue(value);
			// writeCharacteristic only starts an asynchronous write; false means the request could
			// not be started, so it is retried after a 100 ms pause.
			boolean status2 = BleCommonVariable2.bluetoothGatt.writeCharacteristic(BleCommonVariable2.writeCharacteristic);
			d++;
			LogUtil2.info("Do :: the result of submit data "+d +" times is:" + status2);
			if (status2) {
				LogUtil2.info( "Do :: send :" + command + "  is success!");
				status = 0;
				break;
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Trace: attempts 1 and 2 fail and sleep; attempt 3 fails and sleeps 100 ms, d becomes
			// 3, and the loop ends with -5. A success on any attempt breaks out with 0 at once.
			if (d > 2) {
				status = -5;
				LogUtil2.error("Do :: send :" + command + "  is fail!");
				break;
			}
		}
		return status;
	}

	/**
	 * Release the GATT resources
	 */
	public void closeGatt() {
		try {
			if (BleCommonVariable2.bluetoothGatt == null) {
				return;
			}
			BleCommonVariable2.bluetoothGatt.close();
			BleCommonVariable2.bluetoothGatt = null;
			BleCommonVariable2.bluetoothDevice = null;
			BleCommonVariable2.bleService = null;
			BleCommonVariable2.activeService = null;
			BleCommonVariable2.writeCharacteristic = null;
			BleCommonVariable2.bluetoothAdapter = null;
			BleCommonVariable2.frameBuffer = null;
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Passes the received value and its length to BleFrameProcessor.onDataReceived; a zero-length
	 * value is only logged. Nothing is forwarded while notifyCharacteristic is null, that is,
	 * before enableTXNotification2 has chosen one.
	 */
	void broadcastUpdate2(BluetoothGattCharacteristic characteristic) {
		if (BleCommonVariable2.notifyCharacteristic == null) {
			LogUtil2.error("Running :: Do broadcastUpdate() broadcastUpdate");
			return;
		}

		final byte[] bytes;
	    if (BleCommonVariable2.notifyCharacteristic.getUuid().equals(characteristic.getUuid())) {
			bytes= characteristic.getValue();
		} else
			bytes = null;
		final byte[] packet = bytes;

		int packetLen = packet.length;
		LogUtil2.info("接收到的蓝牙数据：" + HexUtil.toHex(packet) + "   长度：" + packetLen);
		if (packetLen > 0) {
			BleFrameProcessor.onDataReceived(packet,packetLen);
		}else {
			LogUtil2.error( "Running :: Do readData( ) the value of length < 1");
		}
	}
}
