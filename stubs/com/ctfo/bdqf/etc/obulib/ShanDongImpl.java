/*
 * Stand-in for the QF OBU SDK (ShanDongImpl), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.ctfo.bdqf.etc.obulib;

import java.util.Map;

import standin.ObuDevice;

public class ShanDongImpl {

    public final ObuDevice device;

    public ShanDongImpl(ObuDevice device) {
        this.device = device;
    }

    /** type 0: the card, 1: the ESAM; data and SW (4 hex) appended to the builders. */
    public int SendApdu(int type, String apdu, StringBuilder outData, StringBuilder outSw) {
        String reply = device.apdu(type, apdu);
        if (reply == null) {
            return 1;
        }
        outData.append(reply, 0, reply.length() - 4);
        outSw.append(reply.substring(reply.length() - 4));
        return 0;
    }

    public int IntAuthObu(String random, int len, String key) {
        return device.authenticate(random, key);
    }

    /** 0 while a card is in. */
    public int CheckCard() {
        return device.card != null ? 0 : 1;
    }

    public int CloseDev() {
        device.authenticated = false;
        return 0;
    }

    public int GetObuInfo(Map<String, String> out) {
        out.put("obusn", device.mac);
        return 0;
    }

    /** 1 while installed. */
    public int GetActState() {
        return device.installed ? 1 : 0;
    }
}
