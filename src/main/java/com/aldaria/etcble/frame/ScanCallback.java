/*
 * Handles LE scan results for BleConnectService. It drops unnamed devices and matches the target
 * by name, by address or by default name keywords, with filterByName checked before
 * filterByAddress. On any match it stops the scan; when reconnectEnabled allows it, it stores the
 * device in BleCommonVariable2.bluetoothDevice and calls owner.connectDevice. The 300 ms sleep and
 * the connect call both run on the thread that delivers the scan result.
 */
package com.aldaria.etcble.frame;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.aldaria.etcble.util.LogUtil2;
import com.aldaria.etcble.state.BleCommonVariable2;

/**
 * BLE 设备扫描回调类
 */
class ScanCallback implements BluetoothAdapter.LeScanCallback {
    /**
     * Needed to pass the exact scanCallback instance to stopLeScan and to call connectDevice.
     */
    final BleConnectService owner;

    ScanCallback(BleConnectService owner) {
        this.owner = owner;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Every filter below calls getName(), so unnamed devices are dropped here because they can
        // never match.
        if (device.getName() == null) {
            return;
        }
        // 打印扫描到的设备信息
        LogUtil2.info("bleService::device.getAddress():" + device.getAddress());
        LogUtil2.info("bleService::device.getName():" + device.getName());
        LogUtil2.info("bleService::rssi:" + rssi);

        // 根据设备名称或地址过滤目标设备
        if (BleCommonVariable2.filterByName) {
            // Whole-name, case-insensitive comparison with targetName.
            if (!device.getName().equalsIgnoreCase(BleCommonVariable2.targetName)) return;
            BleCommonVariable2.deviceName = device.getName();
            LogUtil2.info("bleService::device.getAddress():" + device.getAddress());
            LogUtil2.info("bleService::device.getName():" + BleCommonVariable2.deviceName);
            LogUtil2.info("bleService::rssi:" + rssi);
            LogUtil2.info("发现Acme设备");
            // The scan stops on every match, before reconnectEnabled is checked, so even a match
            // that is then ignored ends scanning.
            BleCommonVariable2.bluetoothAdapter.stopLeScan(owner.scanCallback);
            // When reconnectEnabled is true the device is ignored. When false the flag is set to
            // true, the device is recorded and connectDevice runs after 300 ms, so later matches
            // neither connect nor replace the device being connected.
            if (BleCommonVariable2.reconnectEnabled) {
                return;
            } else {
                BleCommonVariable2.reconnectEnabled = true;
                BleCommonVariable2.bluetoothDevice = device;
                try {
                    // The 300 ms pause sits between stopLeScan and connectDevice and blocks this
                    // callback's thread.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else if (BleCommonVariable2.filterByAddress) {
            // Colons are removed before comparing, so targetAddress must hold 12 hex digits:
            // AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF and matches aabbccddeeff.
            if (!device.getAddress().replace(":", "").equalsIgnoreCase(BleCommonVariable2.targetAddress))
                return;
            BleCommonVariable2.deviceName = device.getName();
            LogUtil2.info("bleService::device.getAddress():" + device.getAddress());
            LogUtil2.info("bleService::device.getName():" + BleCommonVariable2.deviceName);
            LogUtil2.info("bleService::rssi:" + rssi);
            LogUtil2.info("发现Acme设备");
            BleCommonVariable2.bluetoothAdapter.stopLeScan(owner.scanCallback);
            if (BleCommonVariable2.reconnectEnabled) {
                return;
            } else {
                BleCommonVariable2.reconnectEnabled = true;
                BleCommonVariable2.bluetoothDevice = device;
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else if (BleCommonVariable2.filterByAddress && BleCommonVariable2.filterByName) {
            // Requires both the address and the name to match, using the same comparisons as the
            // two branches above.
            if (!device.getAddress().replace(":", "").equalsIgnoreCase(BleCommonVariable2.targetAddress))
                return;
            if (!device.getName().equalsIgnoreCase(BleCommonVariable2.targetName)) return;
            BleCommonVariable2.deviceName = device.getName();
            LogUtil2.info("bleService::device.getAddress():" + device.getAddress());
            LogUtil2.info("bleService::device.getName():" + BleCommonVariable2.deviceName);
            LogUtil2.info("bleService::rssi:" + rssi);
            LogUtil2.info("发现Acme设备");
            BleCommonVariable2.bluetoothAdapter.stopLeScan(owner.scanCallback);
            if (BleCommonVariable2.reconnectEnabled) {
                return;
            } else {
                BleCommonVariable2.reconnectEnabled = true;
                BleCommonVariable2.bluetoothDevice = device;
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // 默认按设备名称关键字过滤
            if (!(device.getName().contains("WJ") || device.getName().contains("AldaRia") || device.getName().contains("3601"))) {
                return;
            }
            // Reached when the name contains any of the three keywords anywhere in it; contains is
            // case-sensitive, so other casings are dropped.
            BleCommonVariable2.deviceName = device.getName();
            LogUtil2.info("bleService::device.getAddress():" + device.getAddress());
            LogUtil2.info("bleService::device.getName():" + BleCommonVariable2.deviceName);
            LogUtil2.info("bleService::rssi:" + rssi);
            LogUtil2.info("发现Acme设备");
            BleCommonVariable2.bluetoothAdapter.stopLeScan(owner.scanCallback);
            if (BleCommonVariable2.reconnectEnabled) {
                return;
            } else {
                BleCommonVariable2.reconnectEnabled = true;
                BleCommonVariable2.bluetoothDevice = device;
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // 找到设备后尝试连接
        owner.connectDevice();
    }
}
