/*
 * Stand-in for the Genvict OBU SDK's status interface (SDObuInterface), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.android.recharge.sd;

import android.content.Context;

import com.android.recharge.ObuInterface;

public class SDObuInterface {

    private static final SDObuInterface INSTANCE = new SDObuInterface();

    public static SDObuInterface getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
    }

    /** 0 while the plunger is pressed (the OBU installed). */
    public int GetActState() {
        ObuInterface obu = ObuInterface.current;
        return obu != null && obu.device.installed ? 0 : 1;
    }
}
