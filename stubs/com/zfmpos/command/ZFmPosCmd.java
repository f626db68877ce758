/*
 * Stand-in for the ZF Bluetooth card reader SDK (ZFmPosCmd), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card and state).
 */
package com.zfmpos.command;

import java.util.HashMap;
import java.util.Map;

import standin.ObuDevice;

/** Card commands answer 1101 until the device is authenticated. */
public class ZFmPosCmd {

    private static final Map<String, ZFmPosCmd> READERS = new HashMap<>();

    public final ObuDevice device = new ObuDevice();
    public String devId = "ZF0123456789";

    public static synchronized ZFmPosCmd getInstance(String btAddress) {
        ZFmPosCmd reader = READERS.get(btAddress);
        if (reader == null) {
            reader = new ZFmPosCmd();
            READERS.put(btAddress, reader);
        }
        return reader;
    }

    /** 0 with the reply (data + SW) in resp and its length (2 bytes, big-endian) in respLen. */
    public int ZF_ReadOrWriteCard(byte[] req, int reqLen, byte[] resp, byte[] respLen) {
        if (!device.authenticated) {
            return 1101;
        }
        byte[] reply = device.apdu(0, java.util.Arrays.copyOf(req, reqLen));
        if (reply == null) {
            return 1;
        }
        System.arraycopy(reply, 0, resp, 0, reply.length);
        respLen[0] = (byte) (reply.length >> 8);
        respLen[1] = (byte) reply.length;
        return 0;
    }

    public int ZF_IntAuthDev(byte[] random, int len, byte[] key) {
        return device.authenticate(standin.EtcCard.hexOf(random), standin.EtcCard.hexOf(key));
    }

    /** 0: a card is in. */
    public int ZF_CheckCardStauts() {
        return device.card != null ? 0 : 1;
    }

    /** 0: the card is powered and reset. */
    public int ZF_CardReaderReboot() {
        return device.card != null ? 0 : 1;
    }

    /** id: length 12, then the ASCII device id. */
    public int ZF_GetDevInfo(byte[] id, byte[] model, byte[] mode, byte[] version) {
        byte[] text = devId.getBytes();
        id[0] = (byte) text.length;
        System.arraycopy(text, 0, id, 1, text.length);
        return 0;
    }
}
