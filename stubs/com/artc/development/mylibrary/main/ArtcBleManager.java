/*
 * Stand-in for the Artc OBU SDK (ArtcBleManager), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.artc.development.mylibrary.main;

import com.artc.development.mylibrary.callBack.ArtcGetActStateCallBack;
import com.artc.development.mylibrary.callBack.ArtcGetCardStateCallBack;
import com.artc.development.mylibrary.callBack.ArtcGetObuMacCallBack;
import com.artc.development.mylibrary.callBack.ArtcIntAuthObuCallBack;
import com.artc.development.mylibrary.callBack.ArtcSendApduCallBack;

import standin.ObuDevice;

/** Every call answers through its callback before it returns, nested calls included. */
public class ArtcBleManager {

    private static final ArtcBleManager MANAGER = new ArtcBleManager();

    public ObuDevice device = new ObuDevice();

    public static ArtcBleManager shareManager() {
        return MANAGER;
    }

    /** type 0: the card, 1: the ESAM. */
    public void sendApdu(int type, String apdu, ArtcSendApduCallBack callBack) {
        String reply = device.apdu(type, apdu);
        if (reply == null || reply.length() < 4) {
            callBack.onSendApduFinsh("", "6F00");
        } else {
            callBack.onSendApduFinsh(reply.substring(0, reply.length() - 4), reply.substring(reply.length() - 4));
        }
    }

    public void intAuthObu(String sessionData, String sessionKey, String challenge, ArtcIntAuthObuCallBack callBack) {
        callBack.onAuthObuFinish(device.authenticate(sessionKey, challenge));
    }

    public void disConnectBle() {
        device.authenticated = false;
    }

    public void getCardState(ArtcGetCardStateCallBack callBack) {
        callBack.getCardSateCallBack(0, device.card != null ? 1 : 0);
    }

    public void getObuMac(ArtcGetObuMacCallBack callBack) {
        callBack.onGetObuMac(0, device.mac);
    }

    public void getActState(ArtcGetActStateCallBack callBack) {
        callBack.onGetActStateFinish(0, device.installed ? 1 : 0);
    }
}
