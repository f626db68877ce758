/*
 * Drives a Bluetooth LE on-board unit: it connects by scanning (the three contDev overloads differ
 * in how the target is given), disconnects, and issues requests such as activation state, device
 * info, initialisation, card records, APDU pass-through, pipe, light and authentication. Every
 * request method builds a byte packet and hands it to transCommand. transCommand sends the packet,
 * spins until ObuSession.frameReceived is set or BleCommonVariable.scanTimeoutMillis passes, and
 * parses the reply into ObuSession.frame. The caller then checks payload[0] for the expected echo
 * byte. Connection state lives in static fields of BleCommonVariable, where mtuSize also serves as
 * a stage marker, so every caller shares one link. Results come back in the serviceStatus field
 * that transCommand returns, so a later call overwrites the object an earlier caller still holds.
 */
package aldaria.etc.obu.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.aldaria.etcble.service2.WJBleAPIQL;

import java.util.List;

import aldaria.etc.obu.ble.BleDataProcessor;
import aldaria.etc.obu.ble.BleService;
import aldaria.etc.obu.bean.DeviceInfo;
import aldaria.etc.obu.bean.ServiceStatus;
import aldaria.etc.obu.constantUtils.BleCommonVariable;
import aldaria.etc.obu.constantUtils.ObuSession;
import aldaria.etc.obu.listener.OnObuActionListener;
import aldaria.etc.obu.protocol.ResponseParser;
import aldaria.etc.obu.util.HexUtil;
import aldaria.etc.obu.util.LogUtil2;
import aldaria.etc.obu.util.ObuFormatter;

public class WJBleAPI {
	/**
	 * Lazily created under the class lock in getInstance; one per class loader.
	 */
	private static WJBleAPI instance;
	/**
	 * Built with the context of the first getInstanceql call; later contexts are ignored.
	 */
	private static WJBleAPIQL instanceql;
	/**
	 * Shared result object. transCommand returns this same reference, so `serviceStatus =
	 * transCommand(...)` keeps one object across all request methods.
	 */
	private ServiceStatus serviceStatus;
	/**
	 * Used by readCardTransactionRecord. After its first transCommand it points at the same object
	 * as serviceStatus; before that it is a separate object only on the maxNumber > 50 path.
	 */
	private ServiceStatus status;
	/**
	 * Static, so a listener set through startObuActionListener is shared by every caller until
	 * replaced.
	 */
	public static OnObuActionListener obuActionListener;
	/**
	 * Holds the last checkVehicleFlag result from initDevice.
	 */
	private int ret = -1;

	/**
	 * The class lock makes creation happen once even with concurrent callers. The returned object
	 * is the same for every call.
	 */
	public static WJBleAPI getInstance(Context context) {
		LogUtil2.logInfo("此版本发布于：2020.08.05，version：V1.1.5");
		synchronized (WJBleAPI.class) {
			// Only the first non-null context is kept in appContext; contexts passed later are
			// ignored.
			if (BleCommonVariable.appContext == null) {
				BleCommonVariable.appContext = context;
			}
			if (instance == null) {
				instance = new WJBleAPI();
			}
			return instance;
		}
	}

	/**
	 * Takes the same class lock as getInstance, so the two lazy creations never run at the same
	 * time.
	 */
	public static WJBleAPIQL getInstanceql(Context context) {
		synchronized (WJBleAPI.class) {
			if (instanceql == null) {
				instanceql = new WJBleAPIQL(context);
			}
			return instanceql;
		}
	}

	/**
	 * Asks the link to disconnect, then polls shared state for up to 1000 ms. It returns 0 once
	 * mtuSize is back at CHUNK_SIZE or gatt is null. On timeout it closes the GATT directly and
	 * returns 30001. Not synchronized, so it can run alongside a request method.
	 */
	public ServiceStatus closeDev() {
		LogUtil2.logInfo("/***********************closeDev() begin************************/");
		if (serviceStatus == null) {
			serviceStatus = new ServiceStatus();
		}
		// A link is created even if none existed, so disconnectDevice always has a target.
		if (BleCommonVariable.obuLink == null) {
			BleCommonVariable.obuLink = new BleService();
		}
		BleCommonVariable.obuLink.disconnectDevice();

		long t = System.currentTimeMillis();
		// Polls without sleeping and re-reads the static fields on each pass until one of the two
		// exits fires.
		while (true) {
			if (System.currentTimeMillis() - t >= 1000L) {
				serviceStatus.setServiceCode(30001);
				serviceStatus.setServiceInfo("disconnect timeout");
				LogUtil2.logError("Error:Do disconnectDevice() timeout!");
				if (BleCommonVariable.obuLink == null) {
					BleCommonVariable.obuLink = new BleService();
				}
				// The timeout path closes the GATT but leaves connecting and conflag as they were.
				BleCommonVariable.obuLink.closeGatt();
				break;
			}
			// contDev resets mtuSize to CHUNK_SIZE before scanning and waits for
			// SERVICES_DISCOVERED, so CHUNK_SIZE is read here as the disconnected stage.
			if (BleCommonVariable.mtuSize == BleCommonVariable.CHUNK_SIZE || BleCommonVariable.gatt == null) {
				BleCommonVariable.connecting = false;
				serviceStatus.setServiceCode(0);
				serviceStatus.setServiceInfo("disconnect success");
				LogUtil2.logError("/***************Runing::Do disconnectDevice() success!****************/");
				break;
			}
		}
		return serviceStatus;
	}

	/**
	 * 连接设备广播操作
	 *
	 * @param device
	 * @param deviceinfo
	 */
	public ServiceStatus contDev(BluetoothDevice device, DeviceInfo deviceinfo) {
		// Stores the device, starts a scan with scanBleDevice3, then polls mtuSize until
		// SERVICES_DISCOVERED or scanTimeoutMillis. On discovery it enables TX notifications and
		// sends a fixed startup frame. Codes: 10001 null device, 10003 scan timeout, -1
		// notification failure, 0 success.
		LogUtil2.logInfo("/**********Runing::Do contDev(BluetoothDevice device,DeviceInfo deviceinfo) start!**************/");
		// Records which overload started the scan: 0 here and in contDev(DeviceInfo), 1 in the
		// name overload.
		BleCommonVariable.scanMode = 0;
		if (this.serviceStatus == null) {
			this.serviceStatus = new ServiceStatus();
		}
		// A null device returns before any shared state is touched.
		if (device == null) {
			this.serviceStatus.setServiceCode(10001);
			this.serviceStatus.setServiceInfo("deviceId is null");
			LogUtil2.logError("Error:: paramater device is null");
			return this.serviceStatus;
		}
		// Set before the conflag check, so even an "Is Connected" call replaces the stored device.
		BleCommonVariable.connectedDevice = device;
		// When already connected it returns 0 without filling deviceinfo, so that object keeps its
		// earlier values.
		if (BleCommonVariable.conflag) {
			LogUtil2.logInfo(
					"");
			this.serviceStatus.setServiceCode(0);
			this.serviceStatus.setServiceInfo("Is Connected");
		} else {
			if (BleCommonVariable.obuLink == null) {
				BleCommonVariable.obuLink = new BleService();
			}
			// If services were discovered but conflag is false, the else branch only enables
			// notifications, with no scan and no startup frame.
			if (BleCommonVariable.mtuSize != BleService.SERVICES_DISCOVERED) {
				if (BleCommonVariable.bluetoothAdapter == null) {
					BleCommonVariable.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				}
				// A disabled adapter is enabled, then the caller blocks a fixed 5 s before
				// scanning starts.
				if (!BleCommonVariable.bluetoothAdapter.isEnabled()) {
					LogUtil2.logError("connectDevice() Enable mBluetoothAdapter");
					BleCommonVariable.bluetoothAdapter.enable();
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				// These resets make the loop below exit only on a SERVICES_DISCOVERED reached by
				// this attempt, not a stale one.
				BleCommonVariable.conflag = false;
				BleCommonVariable.mtuSize = BleCommonVariable.CHUNK_SIZE;
				LogUtil2.logInfo("Runing::Do scanBleDevice() start!");
				BleCommonVariable.connecting = false;
				if (BleCommonVariable.obuLink == null) {
					BleCommonVariable.obuLink = new BleService();
				}
				BleCommonVariable.obuLink.scanBleDevice3();
				long time = System.currentTimeMillis();

				while(true) {
					// On timeout the LE scan is stopped with the link's scanCallback and the
					// method waits 1 s. Exceptions there are printed and dropped, so 10003 is
					// still returned.
					if (System.currentTimeMillis()
							- time >= BleCommonVariable.scanTimeoutMillis) {
						try {
							//天线关闭
							BleCommonVariable.bluetoothAdapter
									.stopLeScan(BleCommonVariable.obuLink.scanCallback);
							Thread.sleep(1000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						BleCommonVariable.connecting = false;
						serviceStatus.setServiceCode(10003);
						serviceStatus.setServiceInfo("Error::扫描设备超时");
						LogUtil2.logError("Error::扫描设备超时");
						return this.serviceStatus;
					}
					// The discovery is accepted only if enableTxNotification returns 0.
					if (BleCommonVariable.mtuSize == BleService.SERVICES_DISCOVERED) {
						LogUtil2.logInfo("连接到万集设备");
						int ret = BleCommonVariable.obuLink.enableTxNotification();
						LogUtil2.logError(ret+"");
						if (ret == 0) {
							BleCommonVariable.conflag = true;
							serviceStatus.ServiceCode = 0;
							// In this overload ServiceInfo carries the device name rather than a
							// fixed success text.
							serviceStatus.ServiceInfo = BleCommonVariable.deviceName;
							// Colons are removed from the address, e.g. "AA:BB:CC:DD:EE:FF" is
							// stored as "AABBCCDDEEFF".
							deviceinfo.setBleAddress(BleCommonVariable.connectedDevice.getAddress().replace(":", ""));
							deviceinfo.setBleName(BleCommonVariable.deviceName);
							try {
								// sleep is static, so the calling thread waits 500 ms before the
								// startup frame; the new Thread is never started.
								Thread mythread = new Thread();
								mythread.sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							// The success status set above is returned whatever this send returns,
							// and no reply is awaited here.
							BleDataProcessor.sendLargePacket(new byte[] {-127, 1, 0, (byte) 0xC0}, 4);
							LogUtil2.logInfo("/********************设备已连接，未使能服务，只使能服务，并使能成功************************/");
						} else {
							// mtuSize stays at SERVICES_DISCOVERED after this failure, so a retry
							// takes the notification-only branch.
							BleCommonVariable.conflag = false;
							serviceStatus.ServiceCode = -1;
							serviceStatus.ServiceInfo = "connectDevice fail!";
							LogUtil2.logError("/********************设备已连接，未使能服务，只使能服务，并使能失败************************/");
						}
						return this.serviceStatus;
					}
				}
			} else {
				// No scan and no startup frame on this path. ServiceInfo gets a fixed text instead
				// of the device name.
				LogUtil2.logError("设备已连接，未使能服务");
				int ret = BleCommonVariable.obuLink.enableTxNotification();
				if (ret == 0) {
					BleCommonVariable.conflag = true;
					serviceStatus.ServiceCode = 0;
					serviceStatus.ServiceInfo = "connectDevice success!";
					deviceinfo.setBleAddress(BleCommonVariable.connectedDevice.getAddress().replace(":", ""));
					deviceinfo.setBleName(BleCommonVariable.deviceName);
					LogUtil2.logInfo("/********************设备已连接，未使能服务，只使能服务，并使能成功************************/");
				} else {
					BleCommonVariable.conflag = false;
					serviceStatus.ServiceCode = -1;
					serviceStatus.ServiceInfo = "connectDevice fail!";
					LogUtil2.logError("/********************设备已连接，未使能服务，只使能服务，并使能失败************************/");
				}
			}
		}
		return this.serviceStatus;
	}

	/**
	 * 连接设备名操作
	 *
	 * @param devname
	 * @param device
	 */
	public ServiceStatus contDev(String devname, DeviceInfo device) {
		// Same flow as the device overload, but the target is given by name, and an empty name is
		// rejected like a null one (10001).
		LogUtil2.logInfo("/**********Runing::Do contDev(String devname, DeviceInfo device) start!**************/");
		// Marks a name-based scan for the shared scan code.
		BleCommonVariable.scanMode = 1;
		if (this.serviceStatus == null) {
			this.serviceStatus = new ServiceStatus();
		}
		if (devname == null || devname.equals("")) {
			this.serviceStatus.setServiceCode(10001);
			this.serviceStatus.setServiceInfo("deviceId is null");
			LogUtil2.logError("Error:: paramater deviceId is null");
			return this.serviceStatus;
		}
		// Stored before the conflag check, so an already-connected call still replaces targetName.
		BleCommonVariable.targetName = devname;
		if (BleCommonVariable.conflag) {
			LogUtil2.logInfo(
					"");
			this.serviceStatus.setServiceCode(0);
			this.serviceStatus.setServiceInfo("Is Connected");
		} else {
			if (BleCommonVariable.obuLink == null) {
				BleCommonVariable.obuLink = new BleService();
			}
			if (BleCommonVariable.mtuSize != BleService.SERVICES_DISCOVERED) {
				if (BleCommonVariable.bluetoothAdapter == null) {
					BleCommonVariable.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				}
				if (!BleCommonVariable.bluetoothAdapter.isEnabled()) {
					LogUtil2.logError("connectDevice() Enable mBluetoothAdapter");
					BleCommonVariable.bluetoothAdapter.enable();
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				BleCommonVariable.conflag = false;
				BleCommonVariable.mtuSize = BleCommonVariable.CHUNK_SIZE;
				LogUtil2.logInfo("Runing::Do scanBleDevice() start!");
				BleCommonVariable.connecting = false;
				if (BleCommonVariable.obuLink == null) {
					BleCommonVariable.obuLink = new BleService();
				}
				BleCommonVariable.obuLink.scanBleDevice3();
				long time = System.currentTimeMillis();

				while(true) {
					if (System.currentTimeMillis()
							- time >= BleCommonVariable.scanTimeoutMillis) {
						try {
							//天线关闭
							BleCommonVariable.bluetoothAdapter
									.stopLeScan(BleCommonVariable.obuLink.scanCallback);
							Thread.sleep(1000L);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						BleCommonVariable.connecting = false;
						serviceStatus.setServiceCode(10003);
						serviceStatus.setServiceInfo("Error::扫描设备超时");
						LogUtil2.logError("Error::扫描设备超时");
						return this.serviceStatus;
					}
					if (BleCommonVariable.mtuSize == BleService.SERVICES_DISCOVERED) {
						LogUtil2.logInfo("连接到万集设备");
						int ret = BleCommonVariable.obuLink.enableTxNotification();
						LogUtil2.logError(ret+"");
						if (ret == 0) {
							BleCommonVariable.conflag = true;
							serviceStatus.ServiceCode = 0;
							// Success text here is fixed, unlike the device overload, which
							// returns the device name.
							serviceStatus.ServiceInfo = "connect seccess";
							// This overload never sets connectedDevice itself, so the address
							// comes from whatever that shared field holds after the scan.
							device.setBleAddress(BleCommonVariable.connectedDevice.getAddress().replace(":", ""));
							device.setBleName(BleCommonVariable.deviceName);
							try {
								Thread mythread = new Thread();
								mythread.sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							BleDataProcessor.sendLargePacket(new byte[] {-127, 1, 0, (byte) 0xC0}, 4);
							// Only this overload waits a further 200 ms after the startup frame
							// before returning.
							try {
								Thread mythread = new Thread();
								mythread.sleep(200);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							LogUtil2.logInfo("/********************设备已连接，未使能服务，只使能服务，并使能成功************************/");
						} else {
							BleCommonVariable.conflag = false;
							serviceStatus.ServiceCode = -1;
							serviceStatus.ServiceInfo = "connectDevice fail!";
							LogUtil2.logError("/********************设备已连接，未使能服务，只使能服务，并使能失败************************/");
						}
						return this.serviceStatus;
					}
				}
			} else {
				LogUtil2.logError("设备已连接，未使能服务");
				int ret = BleCommonVariable.obuLink.enableTxNotification();
				if (ret == 0) {
					BleCommonVariable.conflag = true;
					serviceStatus.ServiceCode = 0;
					serviceStatus.ServiceInfo = "connectDevice success!";
					device.setBleAddress(BleCommonVariable.connectedDevice.getAddress().replace(":", ""));
					device.setBleName(BleCommonVariable.deviceName);
					LogUtil2.logInfo("/********************设备已连接，未使能服务，只使能服务，并使能成功************************/");
				} else {
					BleCommonVariable.conflag = false;
					serviceStatus.ServiceCode = -1;
					serviceStatus.ServiceInfo = "connectDevice fail!";
					LogUtil2.logError("/********************设备已连接，未使能服务，只使能服务，并使能失败************************/");
				}
			}
		}
		return this.serviceStatus;
	}

	/**
	 * 连接上一次连接设备操作
	 *
	 * @param device
	 */
	public ServiceStatus contDev(DeviceInfo device) {
		// Reconnect flow that takes no target. It sets neither connectedDevice nor targetName, so
		// those shared fields keep the values earlier contDev calls left.
		LogUtil2.logInfo("/**********Runing::Do contDev(DeviceInfo device) start!**************/");
		BleCommonVariable.scanMode = 0;
		if (this.serviceStatus == null) {
			this.serviceStatus = new ServiceStatus();
		}
		if (BleCommonVariable.conflag) {
			LogUtil2.logInfo(
					"");
			this.serviceStatus.setServiceCode(0);
			this.serviceStatus.setServiceInfo("Is Connected");
		} else {
			if (BleCommonVariable.obuLink == null) {
				BleCommonVariable.obuLink = new BleService();
			}
			if (BleCommonVariable.mtuSize != BleService.SERVICES_DISCOVERED) {
				if (BleCommonVariable.bluetoothAdapter == null) {
					BleCommonVariable.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				}
				if (!BleCommonVariable.bluetoothAdapter.isEnabled()) {
					LogUtil2.logError("connectDevice() Enable mBluetoothAdapter");
					BleCommonVariable.bluetoothAdapter.enable();
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				BleCommonVariable.conflag = false;
				BleCommonVariable.mtuSize = BleCommonVariable.CHUNK_SIZE;
				LogUtil2.logInfo("Runing::Do scanBleDevice() start!");
				BleCommonVariable.connecting = false;
				if (BleCommonVariable.obuLink == null) {
					BleCommonVariable.obuLink = new BleService();
				}
				BleCommonVariable.obuLink.scanBleDevice3();
				long time = System.currentTimeMillis();

				while(true) {
					if (System.currentTimeMillis()
							- time >= BleCommonVariable.scanTimeoutMillis) {
						try {
							//天线关闭
							BleCommonVariable.bluetoothAdapter
									.stopLeScan(BleCommonVariable.obuLink.scanCallback);
							Thread.sleep(1000L);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						BleCommonVariable.connecting = false;
						serviceStatus.setServiceCode(10003);
						serviceStatus.setServiceInfo("Error::扫描设备超时");
						LogUtil2.logError("Error::扫描设备超时");
						return this.serviceStatus;
					}
					if (BleCommonVariable.mtuSize == BleService.SERVICES_DISCOVERED) {
						LogUtil2.logInfo("连接到万集设备");
						int ret = BleCommonVariable.obuLink.enableTxNotification();
						LogUtil2.logError(ret+"");
						if (ret == 0) {
							BleCommonVariable.conflag = true;
							serviceStatus.ServiceCode = 0;
							serviceStatus.ServiceInfo = "success";
							LogUtil2.logInfo("/********************设备已连接，未使能服务，只使能服务，并使能成功************************/");
							try {
								Thread mythread = new Thread();
								mythread.sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							// Here the startup frame is sent before device is filled, the reverse
							// of the other two overloads.
							BleDataProcessor.sendLargePacket(new byte[] {-127, 1, 0, (byte) 0xC0}, 4);
							device.setBleAddress(BleCommonVariable.connectedDevice.getAddress().replace(":", ""));
							device.setBleName(BleCommonVariable.deviceName);
						} else {
							BleCommonVariable.conflag = false;
							serviceStatus.ServiceCode = -1;
							serviceStatus.ServiceInfo = "connectDevice fail!";
							LogUtil2.logError("/********************设备已连接，未使能服务，只使能服务，并使能失败************************/");
						}
						return this.serviceStatus;
					}
				}
			} else {
				LogUtil2.logError("设备已连接，未使能服务");
				int ret = BleCommonVariable.obuLink.enableTxNotification();
				if (ret == 0) {
					BleCommonVariable.conflag = true;
					serviceStatus.ServiceCode = 0;
					serviceStatus.ServiceInfo = "connectDevice success!";
					// Only this overload waits 1 s after enabling notifications on the
					// already-discovered path.
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					device.setBleAddress(BleCommonVariable.connectedDevice.getAddress().replace(":", ""));
					device.setBleName(BleCommonVariable.deviceName);
					LogUtil2.logInfo("/********************设备已连接，未使能服务，只使能服务，并使能成功************************/");
				} else {
					BleCommonVariable.conflag = false;
					serviceStatus.ServiceCode = -1;
					serviceStatus.ServiceInfo = "connectDevice fail!";
					LogUtil2.logError("/********************设备已连接，未使能服务，只使能服务，并使能失败************************/");
				}
			}
		}
		return this.serviceStatus;
	}

	/**
	 * Sends a fixed 4-byte request. The reply is accepted only if payload[0] echoes 0xC6 and
	 * payload[1] is 0 or 1. That value becomes ServiceInfo as the text "0" or "1".
	 */
	public synchronized ServiceStatus getActState() {
		LogUtil2.logInfo("/*************************GetActState() start*******************/");
		if (serviceStatus == null) {
			serviceStatus = new ServiceStatus();
		}
		serviceStatus = transCommand(new byte[] {-127, 1, 0, (byte) 0xC6}, "", "");
		// Any transport code (-1 to -4) is replaced by 60001, so the exact failure is only in the
		// log.
		if (serviceStatus.getServiceCode() != 0) {
			LogUtil2.logError("transCommand() fail: " + serviceStatus.getServiceCode());
			serviceStatus.ServiceCode = 60001;
			serviceStatus.ServiceInfo = "transCommand() fail";
			return serviceStatus;
		}

		// Reads the frame transCommand just parsed; a reply that does not match falls through to
		// 60002.
		if (ObuSession.frame.payload[0] == (byte) 0xC6) {
			if (ObuSession.frame.payload[1] == 0 || ObuSession.frame.payload[1] == 1) {
				int actstate = ObuSession.frame.payload[1] & 0xff;
				serviceStatus.ServiceCode = 0;
				serviceStatus.ServiceInfo = actstate + "";
				LogUtil2.logInfo("/*************************GetActState() end*******************/");
				return serviceStatus;
			}
		}
		LogUtil2.logError("GetActState() fail");
		serviceStatus.ServiceCode = 60002;
		serviceStatus.ServiceInfo = "GetActState() fail";
		return serviceStatus;
	}

	/**
	 * Only I_type 0 or 1 is accepted; anything else returns 40001 without sending.
	 */
	public synchronized ServiceStatus getDeviceInfo(int I_type, DeviceInfo O_info) {
		LogUtil2.logInfo("/**************************** getDeviceInfo(int type, DeviceInfo device) start! ***********************/");
		byte[] testdata = new byte[] {-127, 1, 0, (byte) 0xCC};
		if (I_type == 0 || I_type == 1) {
			if (serviceStatus == null) {
				serviceStatus = new ServiceStatus();
			}
			serviceStatus = transCommand(testdata, "", "");
			if (serviceStatus.ServiceCode == 0) {
				// 解析发回来的数据
				int ret = ResponseParser.fillDeviceInfo(I_type, O_info);
				if (ret == 0) {
					LogUtil2.logInfo("/****************************getDeviceInfo(int type, DeviceInfo device) end! ***********************/");
					serviceStatus.ServiceCode = 0;
					serviceStatus.ServiceInfo = "seccess";
				} else {
					LogUtil2.logError("decode_ObuInfo:" + ret);
					serviceStatus.ServiceCode = 40003;
					serviceStatus.ServiceInfo = "decode_ObuInfo fail";
				}
			} else {
				LogUtil2.logError("transCommand:" + serviceStatus.ServiceInfo);
				// A transport failure maps to 40002, and the original code is lost.
				serviceStatus.ServiceCode = 40002;
				serviceStatus.ServiceInfo = "transCommand fail";
			}
		} else {
			LogUtil2.logError("paramers  is error");
			if (serviceStatus == null) {
				serviceStatus = new ServiceStatus();
			}
			serviceStatus.ServiceCode = 40001;
			serviceStatus.ServiceInfo = "paramers  is error";
		}
		return serviceStatus;
	}

	public synchronized ServiceStatus initDevice() {
		LogUtil2.logInfo("/**************************** initDevice() start! ***********************/");
		// A single-byte request; its reply is checked by ResponseParser.checkVehicleFlag.
		serviceStatus = transCommand(new byte[] {(byte) 0x80}, "", "");

		if (this.serviceStatus.getServiceCode() == 0) {
			// 解析发回来的数据
			this.ret = ResponseParser.checkVehicleFlag();
			// Both 0 and 1 count as success and become ServiceCode itself, so a successful call
			// can return ServiceCode 1.
			if (this.ret == 0 || this.ret == 1) {
				LogUtil2.logInfo("/**************************** initDevice() end! ***********************/");
				serviceStatus.ServiceCode = this.ret;
				serviceStatus.ServiceInfo = "seccess";
			} else {
				LogUtil2.logError("decode_initDevice:" + this.ret);
				serviceStatus.ServiceCode = 40003;
				serviceStatus.ServiceInfo = "decode_initDevice fail";
			}
		} else {
			LogUtil2.logError("transCommand:" + serviceStatus.ServiceInfo);
			serviceStatus.ServiceCode = 40002;
			serviceStatus.ServiceInfo = "transCommand fail";
		}

		return serviceStatus;
	}

	/**
	 * Three exchanges in order: select a file, verify the PIN, read records. Each is sent with
	 * heads "82" and "10", so transCommand prefixes 0x82 0x10 and a 2-byte length. A step that
	 * fails returns at once, and later steps are skipped.
	 */
	public synchronized ServiceStatus readCardTransactionRecord(String pin, int maxNumber, List info) {
		LogUtil2.logInfo("/******************************Runing::Do readCardTransactionRecord() begin!********************************/");
		byte[] cmd = new byte[40];
		// 先检查下，maxNumble 不大于 50
		if (maxNumber > 50) {
			if (status == null) {
				status = new ServiceStatus();
			}
			status.setServiceCode(50002);
			status.setServiceInfo("maxNumber > 50 fail");
			LogUtil2.logError("Error::The parameter maxNumber > 50!");
			return status;
		}

		cmd[0] = 1;// group
		// cmd[1] counts the bytes that follow it: here cmd[2] through cmd[8] make 7.
		cmd[1] = 0x7;// long
		cmd[2] = 0x0;// safe status
		cmd[3] = (byte) 0xa4;// cmd
		cmd[4] = (byte) 0x0;// pl
		cmd[5] = (byte) 0x0;// p2
		cmd[6] = (byte) 0x2;// len
		cmd[7] = (byte) 0x10;// file
		cmd[8] = (byte) 0x1;
		byte[] sendCmd = new byte[9];
		System.arraycopy(cmd, 0, sendCmd, 0, 9);
		// A transport failure returns its code (-1 to -4) unchanged.
		status = transCommand(sendCmd, "82", "10");
		if (status.getServiceCode() != 0) {
			LogUtil2.logError("transCommand() serviceStatus.ServiceCode: " + serviceStatus.getServiceCode());
			return status;
		} else {
			LogUtil2.logInfo("selete dir success ,start pin");
			int i = 0, count = 0;
			// The PIN must decode to at most 33 bytes to fit in the 40-byte cmd buffer after the 7
			// header bytes.
			byte[] pindata = HexUtil.hexToBytes(pin);

			int len = pindata.length;
			cmd[0] = 1;// group
			// For PIN "123456" (3 bytes): cmd[1] = 8, cmd[6] = 3, count ends at 10, so sendCmd1 is
			// 10 bytes long.
			cmd[1] = (byte) (5 + len);
			cmd[2] = (byte) 0x00;// safe status
			cmd[3] = (byte) 0x20;// cmd
			cmd[4] = (byte) 0x00;// pl
			cmd[5] = (byte) 0x00;// p2
			cmd[6] = (byte) len;// len
			count = 7;

			for (i = 0; i < len; i++) {
				cmd[count++] = pindata[i];
			}
			byte[] sendCmd1 = new byte[count];
			System.arraycopy(cmd, 0, sendCmd1, 0, count);
			status = transCommand(sendCmd1, "82", "10");

			if (status.getServiceCode() == 0) {
				// The parsed status block decides success; any nonzero value is reported as 50007.
				status.ServiceCode = ResponseParser.verifyStatusBlock();
				if (status.getServiceCode() == 0) {
					LogUtil2.logInfo("pin success ,start read");
				} else {
					status.setServiceCode(50007);
					status.setServiceInfo("fail");
					LogUtil2.logError("Error::Do WJInit.Decode_PROG_PIN() error!");
					return status;
				}
			} else {
				LogUtil2.logError("transCommand() serviceStatus.ServiceCode: " + serviceStatus.getServiceCode());
				return status;
			}
			// The caller's list is cleared only after the PIN succeeds, so earlier failures leave
			// it untouched.
			info.clear();
			cmd[0] = 1;// group
			cmd[1] = (byte) 5;
			cmd[2] = (byte) 0x00;// safe status
			cmd[3] = (byte) 0xb2;// cmd
			// maxNumber goes into P1, e.g. 10 becomes 0x0A.
			cmd[4] = (byte) maxNumber;// pl
			cmd[5] = (byte) 0xc4;// p2
			cmd[6] = (byte) 0x00;// len
			byte[] sendCmd2 = new byte[7];
			System.arraycopy(cmd, 0, sendCmd2, 0, 7);
			status = transCommand(sendCmd2, "82", "10"); // readCmd

			if (status.getServiceCode() == 0) {
				// Records are parsed into info; a nonzero result becomes 50012, and info may then
				// hold partial data.
				status.ServiceCode = ResponseParser.parseTransactionRecords(info);
				Log.v("wjjar1.log", "" + info.size() + "");

				if (status.getServiceCode() == 0) {
					status.setServiceCode(0);
					status.setServiceInfo("success");
					LogUtil2.logInfo("/********************************Runing::Do readCardTransactionRecord() end!*********************************/");
				} else {
					status.setServiceCode(50012);
					status.setServiceInfo("fail");
					LogUtil2.logError("Error::Do WJInit.Decode_PROG_ReadCardTransactionRecord() error!");
					return status;
				}
			} else {
				LogUtil2.logError("transCommand() serviceStatus.ServiceCode: " + serviceStatus.getServiceCode());
				return status;
			}
		}
		return status;
	}

	/**
	 * 发送APDU指令接口
	 *
	 * @param type
	 * @param sdapdu
	 */
	public synchronized ServiceStatus sendApdu(int type, String sdapdu) {
		// Frames an APDU as 0x82, a channel byte, a 2-byte little-endian length, then the APDU
		// bytes. For type 0 and "0084000008" that is 82 10 05 00 00 84 00 00 08. On success
		// ServiceInfo keeps the reply hex from transCommand.
		LogUtil2.logInfo("/***************SendApdu(int type, String sdapdu) start***********/");
		// The 256-byte buffer leaves room for an APDU of at most 252 bytes after the 4-byte
		// header.
		byte[] sendbufTmp = new byte[256];
		byte[] sendbuf;
		if (serviceStatus == null) {
			serviceStatus = new ServiceStatus();
		}

		// Converted before the type check, so the hex string is decoded even when type is
		// rejected.
		byte[] b_sdapdu = HexUtil.hexToBytes(sdapdu);
		sendbufTmp[0] = (byte) 0x82;
		if (type == 0) {
			sendbufTmp[1] = (byte) 0x10;
		} else if (type == 1) {
			sendbufTmp[1] = (byte) 0x20;
		} else {
			serviceStatus.ServiceCode = 90001;
			serviceStatus.ServiceInfo = "paramater is error";
			LogUtil2.logError("paramater is error");
			return serviceStatus;
		}
		// Low byte first: a 300-byte APDU gives 0x2C then 0x01.
		sendbufTmp[2] = (byte) b_sdapdu.length;
		sendbufTmp[3] = (byte) (b_sdapdu.length >> 8);
		for (int i = 0; i < b_sdapdu.length; i++) {
			sendbufTmp[4 + i] = b_sdapdu[i];
		}
		int len = 4 + b_sdapdu.length;
		// 截取实际长度的发送数据
		sendbuf = new byte[len];
		System.arraycopy(sendbufTmp, 0, sendbuf, 0, len);
		// Empty heads make transCommand send sendbuf exactly as built here.
		serviceStatus = transCommand(sendbuf, "", "");
		if (serviceStatus.getServiceCode() != 0) {
			LogUtil2.logError("transCommand() : " + serviceStatus.getServiceInfo());
			serviceStatus.ServiceCode = 90002;
			serviceStatus.ServiceInfo = "transCommand()  fail";
			return serviceStatus;
		}

		LogUtil2.logInfo("/***************SendApdu(int type, String sdapdu) end***********/");
		serviceStatus.ServiceCode = 0;
		serviceStatus.ServiceInfo = serviceStatus.ServiceInfo;
		return serviceStatus;
	}

	public synchronized ServiceStatus upNewPipe(int I_state) {
		LogUtil2.logInfo("/*************************upNewPipe(int I_state) start*******************/");
		if (serviceStatus == null) {
			serviceStatus = new ServiceStatus();
		}
		// I_state is cast to a byte, so only its low 8 bits are sent.
		serviceStatus = transCommand(new byte[] {-127, 2, 0, (byte) 0xC7, (byte) I_state}, "", "");
		if (serviceStatus.ServiceCode != 0) {
			LogUtil2.logError("transCommand() : " + serviceStatus.ServiceInfo);
			serviceStatus.ServiceCode = 80001;
			serviceStatus.ServiceInfo = "transCommand()  fail";
			return serviceStatus;
		}
		// Success requires the reply to echo 0xC7; transport failures are 80001 and a wrong echo
		// is 80002.
		if (ObuSession.frame.payload[0] != (byte) 0xc7) {
			LogUtil2.logError("UpNewPipe() fail");
			serviceStatus.ServiceCode = 80002;
			serviceStatus.ServiceInfo = "UpNewPipe()  fail";
			return serviceStatus;
		}
		LogUtil2.logInfo("/*************************upNewPipe(int I_state) end*******************/");
		serviceStatus.ServiceCode = 0;
		serviceStatus.ServiceInfo = "success";
		return serviceStatus;
	}

	public synchronized ServiceStatus lightAct(int I_type, int I_lightnum) {
		LogUtil2.logInfo("/*************************lightAct(int I_type, int I_lightnum) start*******************/");
		if (serviceStatus == null) {
			serviceStatus = new ServiceStatus();
		}
		// I_type 0 sends 0xC1 and 1 sends 0xC2. I_lightnum must not be negative and is sent as its
		// low byte.
		if ((I_type == 0 || I_type == 1) && I_lightnum >= 0) {
			serviceStatus = transCommand(new byte[] {(byte) 0x87, 2, 0, (byte) (I_type + 0xC1), (byte) I_lightnum}, "", "");
			if (serviceStatus.ServiceCode != 0) {
				LogUtil2.logError("transCommand() : " + serviceStatus.ServiceInfo);
				serviceStatus.ServiceCode = 70001;
				// Bad parameters and transport failure share code 70001; only ServiceInfo tells
				// them apart.
				serviceStatus.ServiceInfo = "transCommand() : " + serviceStatus.ServiceInfo;
				return serviceStatus;
			}
			// Either echo byte is accepted, not only the one that was sent.
			if (ObuSession.frame.payload[0] == (byte) 0xc1
					|| ObuSession.frame.payload[0] == (byte) 0xc2) {
				LogUtil2.logInfo("/*************************lightAct(int I_type, int I_lightnum) end*******************/");
				serviceStatus.ServiceCode = 0;
				serviceStatus.ServiceInfo = "success";
				return serviceStatus;
			} else {
				LogUtil2.logError("LightAct() fail");
				serviceStatus.ServiceCode = 70002;
				serviceStatus.ServiceInfo = "LightAct() fial";
				return serviceStatus;
			}
		} else {
			LogUtil2.logError("paramers is error");
			serviceStatus.ServiceCode = 70001;
			serviceStatus.ServiceInfo = "paramers is error";
			return serviceStatus;
		}

	}

	/**
	 * ChallengeLen counts hex characters. For a 16-character challenge (8 bytes): packetlen = 6 +
	 * 8 = 14, sendbuf is 17 bytes, and sendbuf[4] = 12. packetlen equals the bytes after the
	 * 3-byte header: 0xC5, the length byte, 8 challenge bytes and 4 SAM ID bytes.
	 */
	public synchronized ServiceStatus authObu(String ChallengeStr, int ChallengeLen, String strSamID) {
		LogUtil2.logInfo("/*******IntAuthObu(String src, int len, String mac) start***********/");
		if (serviceStatus == null) {
			serviceStatus = new ServiceStatus();
		}
		int userlen = ChallengeLen;
		int packetlen = 6;
		packetlen = packetlen + (userlen / 2);
		byte[] b_user = HexUtil.hexToBytes(ChallengeStr);
		byte[] b_mac = HexUtil.hexToBytes(strSamID);
		LogUtil2.logInfo("src: " + ChallengeStr + " b_src.length:" + b_user.length + " len:" + ChallengeLen + " mac" + strSamID);
		// strSamID must be exactly 8 hex characters, and ChallengeStr must decode to ChallengeLen
		// / 2 bytes.
		if (b_user.length == ChallengeLen / 2 && strSamID.length() == 8) {
			byte[] sendbuf = new byte[userlen / 2 + 5 + 4]; //lc+userlen+mac
			sendbuf[0] = (byte) 0x84;
			// packetlen is stored low byte then high byte.
			sendbuf[1] = (byte) packetlen;
			sendbuf[2] = (byte) (packetlen >> 8);
			sendbuf[3] = (byte) 0xc5;
			sendbuf[4] = (byte) (userlen / 2 + 4);
			for (int i = 0; i < userlen / 2; i++) {
				sendbuf[5 + i] = b_user[i];
			}
			for (int i = 0; i < 4; i++) {
				sendbuf[5 + userlen / 2 + i] = b_mac[i];
			}
			serviceStatus = transCommand(sendbuf, "", "");
			if (serviceStatus.ServiceCode != 0) {
				LogUtil2.logError("transCommand() serviceStatus.ServiceCode: " + serviceStatus.ServiceInfo);
				serviceStatus.ServiceCode = 50002;
				serviceStatus.ServiceInfo = "transCommand fail ";
				return serviceStatus;
			}
			// 0xC5 echoed means success; otherwise 50003. Transport failures become 50002.
			if (ObuSession.frame.payload[0] == (byte) 0xC5) {
				serviceStatus.ServiceCode = 0;
				serviceStatus.ServiceInfo = "success";
				LogUtil2.logInfo("/*******IntAuthObu(String src, int len, String mac) end***********/");
				return serviceStatus;
			} else {
				LogUtil2.logError("IntAuthObu() fail ");
				serviceStatus.ServiceCode = 50003;
				serviceStatus.ServiceInfo = "IntAuthObu() fail ";
				return serviceStatus;
			}
		}
		;
		{
			// Reached only when the length check above fails.
			LogUtil2.logError("paramers length is error");
			serviceStatus.ServiceCode = 50001;
			serviceStatus.ServiceInfo = "paramers length is error";
			return serviceStatus;
		}
	}

	/**
	 * 关闭协议的解析
	 */
	public void stopObuActionListener() {
		// Only the flag is cleared; the stored listener reference stays in place.
		ObuSession.listenerEnabled = false;
	}

	/**
	 * 开启回调功能
	 * @param listener 回调监听
	 */
	public void startObuActionListener(OnObuActionListener listener) {
		wjOBU.obuActionListener = null;
		ObuSession.listenerEnabled = true;
		// Set after the flag, in a static field shared by all instances.
		WJBleAPI.obuActionListener = listener;
	}

	/**
	 * 发送数据到设备抽象接口
	 *
	 * @param data  数据LV部分 (必填项)
	 * @param head1 Tag (选填项)
	 * @param head2 Tag (选填项)
	 */
	public synchronized ServiceStatus transCommand(byte[] data, String head1, String head2) {
		// Clears frameReceived before sending, so a flag left from an earlier reply cannot end the
		// wait early. Codes: -1 link not ready, -2 send failed, -3 no reply within
		// scanTimeoutMillis, -4 reply not parsed, 0 success with ServiceInfo set to the reply hex.
		LogUtil2.logInfo("/************************Runing::Do transCommand() begin!*****************************/");
		// 每次调用transCommand()前，都把 ObuSession.frameReceived 变量赋初值 为 false
		ObuSession.frameReceived = false;
		// 判断 serviceStatus 是否为null，是null就进行新建
		if (serviceStatus == null) {
			serviceStatus = new ServiceStatus();
		}
		// 判断 LogUtil2.isBleReady() 返回值，是 false 就输出错误
		if (!LogUtil2.isBleReady()) {
			// Nothing is sent when the link is not ready.
			serviceStatus.ServiceCode = -1;
			serviceStatus.ServiceInfo = "getCheck() fail";
			LogUtil2.logError("Error::Do ActionUtil.getCheck() return false!");
		} else {
			// 正常使用交易通道情况
			// 获取系统的当前时间
			long time = System.currentTimeMillis();
			// 1.判断头部
			if (!head1.equals("") || !head2.equals("")) {
				// Only byte 0 of each head is used, followed by the data length low then high.
				// Heads "82" and "10" with 7 data bytes give 82 10 07 00 and then the data.
				byte[] b_head1;
				byte[] b_head2;
				b_head1 = HexUtil.hexToBytes(head1);
				b_head2 = HexUtil.hexToBytes(head2);
				byte[] buf = new byte[data.length + 4];
				int curLen = data.length;
				buf[0] = b_head1[0];
				buf[1] = b_head2[0];
				buf[2] = (byte) (curLen & 0xFF);
				buf[3] = (byte) (curLen >> 8);
				System.arraycopy(data, 0, buf, 4, data.length);
				data = buf;
			}
			// 2.发送数据，并判断返回值，如果返回值为0
			int ret = BleDataProcessor.sendLargePacket(data, data.length);
			if (ret == 0) {
				// 2.1 发送数据成功，开启 while（true） 循环，超时退出检查连接标志位是否打开
				while (true) {
					// 2.3 超时退出，输出错误，同时返回
					if (System.currentTimeMillis() - time >= BleCommonVariable.scanTimeoutMillis) {
						// The clock started before the header was built and the packet sent, so
						// send time counts against the timeout.
						serviceStatus.ServiceCode = -3;
						serviceStatus.ServiceInfo = "response timeout fail!";
						LogUtil2.logError("Error::response timeout fail!");
						return serviceStatus;
					}
					// 2.2 未超时退出，直至连接标志位为true 才退出循环
					if (ObuSession.frameReceived) {
						// frameReceived is set outside this method when a reply arrives; this loop
						// only reads it.
						break;
					}
				}
				// 置 ObuSession.frameReceived为false
				ObuSession.frameReceived = false;
				// 2.3 解析设备应答数据
				int ret4 = BleDataProcessor.parseResponse();
				// 2.4 返回值为0，将应答数据转为十六进制字符串
				if (ret4 == 0) {
					// Only the first frame.length payload bytes are turned into hex; request
					// methods that check payload[0] then overwrite this text.
					serviceStatus.ServiceInfo = ObuFormatter.bytesToHexString(ObuSession.frame.payload, ObuSession.frame.length);
					serviceStatus.ServiceCode = 0;
					LogUtil2.logInfo("/**********************************Runing::Do transCommand() end!*******************/");
					return serviceStatus;
				} else {
					// 返回值不为0，就输出错误
					serviceStatus.ServiceCode = -4;
					// A reply that arrived but could not be parsed leaves ObuSession.frame as the
					// parser left it.
					serviceStatus.ServiceInfo = "analysis fail!";
					LogUtil2.logError("Error::analysis fail: " + ret4);
				}
			} else {
				// A send failure skips the wait entirely, so it returns at once.
				serviceStatus.ServiceCode = -2;
				serviceStatus.ServiceInfo = "send fail";
				LogUtil2.logError("Error::Do send data fail: " + ret);
			}
		}
		// Reached for the not-ready, send-failure and parse-failure paths.
		return serviceStatus;
	}
}
