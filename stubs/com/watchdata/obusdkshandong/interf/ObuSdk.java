/*
 * Stand-in for the WQ OBU SDK (ObuSdk), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.watchdata.obusdkshandong.interf;

import standin.ObuDevice;

public class ObuSdk {

    public final ObuDevice device;

    public ObuSdk(ObuDevice device) {
        this.device = device;
    }

    /** type 0: the card, 1: the ESAM. */
    public ServiceStatus sendApdu(int type, String apdu) {
        String reply = device.apdu(type, apdu);
        if (reply == null) {
            return new ServiceStatus(1, null, null);
        }
        return new ServiceStatus(0, reply.substring(reply.length() - 4), reply.substring(0, reply.length() - 4));
    }

    public int intAuthObu(String random, int len, String key) {
        return device.authenticate(random, key);
    }

    public void closeDev() {
        device.authenticated = false;
    }

    /** "01" while installed. */
    public String getPlungerStatus() {
        return device.installed ? "01" : "00";
    }
}
