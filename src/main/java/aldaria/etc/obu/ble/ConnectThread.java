/*
 * Runs connectGatt off the caller's thread and stores the handle in BleCommonVariable.gatt, so
 * BleService's gattCallback receives the link events.
 */
package aldaria.etc.obu.ble;

import aldaria.etc.obu.constantUtils.BleCommonVariable;

class ConnectThread extends Thread {
	final BleService service;

	ConnectThread(BleService service) {
		this.service = service;
	}

	@Override
	public void run() {

		BleCommonVariable.gatt = BleCommonVariable.connectedDevice
                .connectGatt(BleCommonVariable.appContext,
                        false, service.gattCallback);
	}

}
