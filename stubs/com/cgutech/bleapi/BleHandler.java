/*
 * Stand-in for the CG Bluetooth link (BleHandler), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.cgutech.bleapi;

import com.cgutech.blesdk.ObuBleHandler;

public class BleHandler {

    private static final BleHandler HANDLER = new BleHandler();

    public static BleHandler getInstance() {
        return HANDLER;
    }

    public void disconnect() {
        ObuBleHandler.getInstance().device.authenticated = false;
    }
}
