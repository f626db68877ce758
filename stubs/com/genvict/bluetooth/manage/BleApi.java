/*
 * Stand-in for the Genvict Bluetooth manager (BleApi), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.genvict.bluetooth.manage;

import com.android.recharge.ObuInterface;

public class BleApi {

    /** Resets the card of the device last connected: true when a card is in. */
    public static boolean IccReset() {
        ObuInterface obu = ObuInterface.current;
        return obu != null && obu.iccReset();
    }
}
