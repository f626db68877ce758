/*
 * Runs a Bluetooth Low Energy link as a bound Android service. The adapter, GATT handle, service
 * and characteristics live in static fields of BleCommonVariable, which ScanCallback, GattCallback
 * and ConnectThread also use. scanBleDevice3 starts a scan, and a matching result leads
 * ScanCallback to call connectDevice; ConnectThread then opens GATT with gattCallback, which
 * starts discovery. enableTxNotification must follow discovery to pick the service and subscribe.
 * Incoming values then reach BleDataProcessor through handleNotification, writeRxCharacteristic
 * sends packets, and closeGatt clears the shared handles.
 */
package aldaria.etc.obu.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

import aldaria.etc.obu.constantUtils.BleCommonVariable;
import aldaria.etc.obu.util.HexUtil;
import aldaria.etc.obu.util.LogUtil2;

public class BleService extends Service {

	private final IBinder binder = new LocalBinder(this);

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// the scan and the GATT link die with the service
		if (BleCommonVariable.bluetoothAdapter != null) {
			// Stopped before closeGatt because closeGatt nulls the adapter field; the same
			// scanCallback instance that started the scan must be passed here.
			BleCommonVariable.bluetoothAdapter.stopLeScan(scanCallback);
		}
		closeGatt();
		super.onDestroy();
	}

	
	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}
	
	/**
	 * Kept as one instance because ScanCallback stops the scan through this field, and stopLeScan
	 * matches by callback object.
	 */
	public BluetoothAdapter.LeScanCallback scanCallback = new ScanCallback(this);

	// Define UUID
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static UUID ALT_SERVICE_UUID = UUID
			.fromString("0000fee7-0000-1000-8000-00805f9b34fb");

	/**
	 * Compared with each discovered service in enableTxNotification; it is not final, so it can be
	 * changed before that call.
	 */
	public static UUID SERVICE_UUID = UUID
			.fromString("0000fee7-0000-1000-8000-00805f9b34fb");

	public static UUID DEFAULT_SERVICE_UUID = UUID
			.fromString("0000fee7-0000-1000-8000-00805f9b34fb");

	
	public static UUID FALLBACK_SERVICE_UUID = UUID
			.fromString("0000fee7-0000-1000-8000-00805f9b34fb");

	final BluetoothGattCallback gattCallback = new GattCallback(
			this);

	/**
	 * GattCallback stores this in BleCommonVariable.mtuSize when discovery succeeds; a disconnect
	 * resets mtuSize to CHUNK_SIZE.
	 */
	public static final int SERVICES_DISCOVERED = 20;

	/**
	 * Called from GattCallback.onCharacteristicChanged. Only a value whose UUID equals
	 * BleCommonVariable.writeCharacteristic, set by enableTxNotification, is passed on, so that
	 * call must run first.
	 */
	void handleNotification(BluetoothGattCharacteristic character) {
		LogUtil2.logInfo("res UUID:"
				+ BleCommonVariable.writeCharacteristic.getUuid().toString());
		byte[] res = null;
		if (BleCommonVariable.writeCharacteristic.getUuid().equals(
				character.getUuid())) {
			res = character.getValue();
		}

		int len = res == null ? 0 : res.length;
		if (res != null && len > 0) {
			LogUtil2.logInfo("recv len:" + len + " data: "
					+ HexUtil.bytesToHex(res));
			BleDataProcessor.onDataReceived(res, len);
		}
	}

	
	
	/**
	 * BLE发送数据。
	 * 
	 * @param byteArrary
	 *            byte[] : BLE发送的代测数据包。
	 */
	public int writeRxCharacteristic(byte[] byteArrary) {
		// Returns 0 once a write is started, -1 without a GATT handle, -2 without a selected
		// service, -3 or -4 without a writable characteristic, and -5 after three refused
		// attempts. A 0 means only that the request was queued; the outcome reaches
		// GattCallback.onCharacteristicWrite.
		LogUtil2.logInfo("writeRXCharacteristic begin");
		String bt = HexUtil.bytesToHex(byteArrary);
		
		if (BleCommonVariable.gatt == null) {
			LogUtil2.logError(
					"Running :: Do writeRXCharacteristic() stop:bleCommonVariable.mBluetoothGatt = null");
			return -1;
		}

		if (BleCommonVariable.gattService == null) {
			LogUtil2.logError(
					"Running :: Do writeRXCharacteristic() BuleCommonConstants.mBluetoothGattService == null");
			return -2;
		}

		// The first characteristic with the PROPERTY_WRITE bit (0x08) is cached, so later calls
		// skip this search until closeGatt clears it. For example, 0x0A matches, but 0x04 alone
		// does not.
		if ((BleCommonVariable.notifyCharacteristic == null)) {
			LogUtil2.logInfo(
					"Runing ::Do restart get BuleCommonConstants.mWriteCharacteristic");
			List<BluetoothGattCharacteristic> writeCharacteristiclist = BleCommonVariable.gattService.getCharacteristics();
			int size=writeCharacteristiclist.size();
			for (BluetoothGattCharacteristic writeCharacteristic : writeCharacteristiclist) { 
				LogUtil2.logInfo(
						"writeCharacteristic:"+writeCharacteristic.getProperties()+ "\t\t"+
						"writeCharacteristic.getUuid() :"
						+ writeCharacteristic.getUuid().toString());
				
				if ((writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE){
					BleCommonVariable.notifyCharacteristic = writeCharacteristic;
					break;
				}
				
				
					// size drops for each non-matching characteristic, so zero means the last one
					// failed too; an empty list skips the loop and ends in -4.
					size--;
					if(size==0){
						LogUtil2.logError(
								"ERROR :: DO undisconsver writeCharacteristic! "+size);
						return -3;
					}
					
				 
			}
		}

		// times runs 0, 1, 2: three attempts with a 100 ms pause after each refusal, on the
		// caller's thread.
		int times = 0;
		do {
			if ((BleCommonVariable.notifyCharacteristic == null)) {
				LogUtil2.logError(
						"Running :: Do writeRXCharacteristic() BuleCommonConstants.mWriteCharacteristic == null");
				return -4;
			}
			BleCommonVariable.notifyCharacteristic.setValue(byteArrary);
			if (BleCommonVariable.gatt
					.writeCharacteristic(BleCommonVariable.notifyCharacteristic)) {
				LogUtil2.logInfo("Do :: send :"
						+ bt + "  is success!");

				return 0;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			times++;
		} while (times <= 2);
		LogUtil2.logError("Do :: send :" + bt
				+ "  is fail!");
		return -5;
	}

	/**
	 * Fetches the adapter again if closeGatt cleared it. If Bluetooth is off, it calls enable and
	 * blocks the caller for 5 s before scanning.
	 */
	public void scanBleDevice3() {
		LogUtil2.logInfo("-->@BleConnectService/scanBleDevice()"
				+ Thread.currentThread().getName());
		if (BleCommonVariable.bluetoothAdapter == null) {
			BleCommonVariable.bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
		}

		if (!BleCommonVariable.bluetoothAdapter.isEnabled()) {

			LogUtil2.logInfo("connectDevice Enable mBluetoothAdapter");
			BleCommonVariable.bluetoothAdapter.enable();
			try {
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		BleCommonVariable.bluetoothAdapter.startLeScan(scanCallback);
		LogUtil2.logInfo("Runing :: Do scanLeDevice...");

	}

	
	/**
	 * Needs connectedDevice, normally set by ScanCallback, and appContext. May block for 3 s while
	 * enabling the adapter; BleCommonVariable.gatt stays null until connectGatt returns on
	 * ConnectThread.
	 */
	public void connectDevice() {
		if (BleCommonVariable.bluetoothAdapter == null) {
			BleCommonVariable.bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
		}

		if (!BleCommonVariable.bluetoothAdapter.isEnabled()) {
			BleCommonVariable.bluetoothAdapter.enable();
			LogUtil2.logError("Runing::Enable BluetoothAdapter!");

			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}
		if ( (BleCommonVariable.connectedDevice != null)
				&& (BleCommonVariable.appContext != null)) {
			LogUtil2.logInfo("connecting....");

			ConnectThread thread = new ConnectThread(this);
			thread.start();

		} else {
			LogUtil2.logError(
					"ERROR ：：DO BluetoothDevice null or BuleCommonConstants.mContext = null");
		}
	}

	
	/**
	 * Needs a GATT handle and finished discovery; before discovery the list is empty and the
	 * result is -1. In the service matching SERVICE_UUID, a characteristic whose properties are
	 * exactly 32 is subscribed for indications at once. Otherwise one that is exactly 16 is
	 * remembered and subscribed for notifications at the last characteristic. If the matching
	 * service has neither, the result is -3.
	 */
	public int enableTxNotification() {
		LogUtil2.logInfo("Runing :: Do enableTXNotification() start!");
		BleCommonVariable.gatt.getServices();
		
		List<BluetoothGattService> gattServiceslist=BleCommonVariable.gatt.getServices();
		int serviceSize=gattServiceslist.size();
		for (BluetoothGattService gattService : gattServiceslist) { 
			
			LogUtil2.logInfo("获取到的服务："+gattService.getUuid().toString());
			BleCommonVariable.writeCharacteristic = null;
		if (gattService.getUuid().equals(SERVICE_UUID)){
			
			BleCommonVariable.gattService=gattService;
		List<BluetoothGattCharacteristic> writeCharacteristiclist =gattService.getCharacteristics();
		int size=writeCharacteristiclist.size();
		for (BluetoothGattCharacteristic writeCharacteristic1 : writeCharacteristiclist) { 
			size--;
			
			String res = writeCharacteristic1.getUuid().toString(); 
			 LogUtil2.logInfo(size+"   获取到的特征："+res);
			int properties = writeCharacteristic1.getProperties();
			 LogUtil2.logInfo("获取到特征的属性："+properties);
			// The comparison is exact, so 18 (read plus notify) or 48 (notify plus indicate)
			// passes neither test.
			if (properties==16)
				BleCommonVariable.writeCharacteristic=writeCharacteristic1;
           if (properties==32)
           {
        	   BleCommonVariable.writeCharacteristic=writeCharacteristic1;
        	   // setCharacteristicNotification only enables local delivery; writing descriptor
        	   // 0x2902 asks the peripheral to send.
        	   BleCommonVariable.gatt
					.setCharacteristicNotification(
							writeCharacteristic1, true);
    		BluetoothGattDescriptor descriptor = writeCharacteristic1
    				.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
    		descriptor
    				.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    		BleCommonVariable.gatt
    				.writeDescriptor(descriptor);
    		LogUtil2.logInfo(
    				"Runing :: Do enableTXNotification() indicate end of success!");
    		
    		return 0;
		
           }
           else
        	   if (size==0&&BleCommonVariable.writeCharacteristic!=null)
        	   {
        		   
                   // For example, properties [8, 16] set writeCharacteristic on the second entry,
                   // where size is already 0, so notifications are enabled here.
                   BleCommonVariable.gatt
        			.setCharacteristicNotification(
    						BleCommonVariable.writeCharacteristic, true);
            		BluetoothGattDescriptor descriptor = BleCommonVariable.writeCharacteristic
            				.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            		descriptor
            				.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            		BleCommonVariable.gatt
            				.writeDescriptor(descriptor);
            		LogUtil2.logInfo(
            				"Runing :: Do enableTXNotification() notify end of success!");
            		
            		return 0;
			
        	   }
		}
					if (BleCommonVariable.writeCharacteristic == null) {
						LogUtil2.logError(
								"Runing :: Do enableTXNotification() end of fail!");
						return -3;
					}
		}
		else
			serviceSize--;
		}

		// serviceSize drops only for non-matching services, so zero means that none matched.
		if (serviceSize == 0) {
			LogUtil2.logError(
					"不能发现指定服务： " + SERVICE_UUID.toString());
			LogUtil2.logError(
					"Runing :: Do enableTXNotification() end of undiscovered the service-uuid!");
			return -1;
		
			
		}
		LogUtil2.logError("Runing :: Do enableTXNotification() end of fail!");
		return -2;

	}

	/**
	 * disconnect is asynchronous; GattCallback gets STATE_DISCONNECTED and calls closeGatt. The
	 * 500 ms sleep blocks the caller.
	 */
	public void disconnectDevice() {

		if ((BleCommonVariable.bluetoothAdapter == null)
				|| (BleCommonVariable.gatt == null)) {
			LogUtil2.logError(
					"disconnect BleCommonVariable.mBluetoothGatt == null");
			return;
		}
		
		BleCommonVariable.gatt.disconnect();
		try {
		Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}


	}


	/**
	 * Reached from onDestroy and on disconnect, and repeatable because gatt is null-checked. The
	 * cleared fields make the scan, connect and write paths fetch them again.
	 */
	public void closeGatt() {
		if (BleCommonVariable.gatt != null)
			BleCommonVariable.gatt.close();
		

		BleCommonVariable.gatt = null;
		BleCommonVariable.bluetoothAdapter = null;
		BleCommonVariable.connectedDevice = null;
		BleCommonVariable.obuLink = null;
		BleCommonVariable.gattService = null;
		BleCommonVariable.notifyCharacteristic = null;
	}

}
