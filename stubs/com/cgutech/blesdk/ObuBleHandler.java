/*
 * Stand-in for the CG OBU SDK (ObuBleHandler), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.cgutech.blesdk;

import com.cgutech.blesdk.bean.ActState;
import com.cgutech.blesdk.bean.ApduCmdResult;
import com.cgutech.blesdk.bean.ObuCmdResponse;
import com.cgutech.blesdk.bean.ObuInfoResult;

import standin.EtcCard;
import standin.ObuDevice;

public class ObuBleHandler {

    private static final ObuBleHandler HANDLER = new ObuBleHandler();

    public ObuDevice device = new ObuDevice();
    /** The sleep time last set, in seconds. */
    public int sleepTime;

    public static ObuBleHandler getInstance() {
        return HANDLER;
    }

    /** type 0: the card, 1: the ESAM; the reply hex is data + SW. */
    public ApduCmdResult SendApdu(int type, byte[] apdu) {
        byte[] reply = device.apdu(type, apdu);
        return reply == null ? new ApduCmdResult(1, null) : new ApduCmdResult(0, EtcCard.hexOf(reply));
    }

    public ObuCmdResponse InitAuthObu(byte[] sessionKey, byte[] challenge) {
        int code = device.authenticate(EtcCard.hexOf(sessionKey), EtcCard.hexOf(challenge));
        return new ObuCmdResponse(code, code == 0 ? "auth ok" : "auth failed", null);
    }

    public ObuCmdResponse GetICCardState() {
        boolean present = device.card != null;
        return new ObuCmdResponse(present ? 0 : 1, present ? "card in" : "no card", null);
    }

    public ObuCmdResponse GetObuMac() {
        return new ObuCmdResponse(0, "mac", device.mac);
    }

    public ObuInfoResult GetObuInfo() {
        return new ObuInfoResult(0, device.serial);
    }

    public ActState GetActState() {
        return new ActState(0, device.installed ? 1 : 0);
    }

    public void ObuSetSleepTime(int seconds) {
        sleepTime = seconds;
    }
}
