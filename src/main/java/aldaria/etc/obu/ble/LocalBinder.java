/*
 * Returned by BleService.onBind, so local clients can reach the running service through
 * getService.
 */
package aldaria.etc.obu.ble;

import android.os.Binder;

public class LocalBinder extends Binder {

	final BleService service;

	public LocalBinder(BleService service) {
		this.service = service;
	}

	public BleService getService() {
		// 返回bleservice实例
		return service;
	}
}
