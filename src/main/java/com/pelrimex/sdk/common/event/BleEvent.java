/*
 * Event carrying one mutable integer status, delivered to BaseActivity's onBleDeviceEvent on the
 * main thread.
 */
package com.pelrimex.sdk.common.event;

public class BleEvent {

    public int status;

    public BleEvent(int status) {
        this.status = status;
    }
}
