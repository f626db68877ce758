/*
 * Stand-in for the Genvict OBU SDK (ObuInterface), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.android.recharge;

import com.genvict.bluetooth.manage.OnCardCheckListener;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;

import etc.obu.data.DeviceInformation;
import etc.obu.data.SysInfo;
import standin.ObuDevice;

/**
 * Frames: [A3 00 | A1 20 | A4 00] (card | ESAM | ESAM), body length (2, LE), 80 L, 01, APDU
 * length, APDU. Reply: resp[8] = reply length, resp[9..] = reply (data + SW).
 */
public class ObuInterface {

    /** The device last connected, for the SDK's static calls. */
    public static volatile ObuInterface current;

    public final ObuDevice device;
    /** Device version: below 200 an old device, 200 and above a new one. */
    public String verId = "210";
    public String battery = "正常";
    /** The device's certificate key pair and certificate number. */
    public final KeyPair keyPair;
    public final String certNo = "GV" + "0123456789ABCDEF0123456789ABCDEF012345";
    private OnCardCheckListener cardCheckListener;

    public ObuInterface(ObuDevice device) {
        this.device = device;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        current = this;
    }

    public int transCommand(boolean encrypt, byte mode, byte[] cmd, int cmdLen, byte[] resp) {
        Arrays.fill(resp, (byte) 0);
        int type = cmd[0] == (byte) 0xA3 ? 0 : 1;
        int pos = 4;
        int tlv = cmd[pos + 1] & 0xFF;
        pos += tlv == 0x81 ? 3 : tlv == 0x82 ? 4 : 2;
        int apduLength = cmd[pos + 1] & 0xFF;
        byte[] reply = device.apdu(type, Arrays.copyOfRange(cmd, pos + 2, Math.min(cmdLen, pos + 2 + apduLength)));
        if (reply == null) {
            resp[1] = 1;
            return 1;
        }
        resp[0] = (byte) (cmd[0] + 0x10);
        resp[3] = (byte) (reply.length + 6);
        resp[8] = (byte) reply.length;
        System.arraycopy(reply, 0, resp, 9, reply.length);
        return 0;
    }

    public boolean iccReset() {
        return device.card != null;
    }

    public int QryReaderInfo(SysInfo info) {
        info.setObuId(device.mac);
        return 0;
    }

    public int intAuthDev(int randomLength, String random, String key) {
        return device.authenticate(random, key);
    }

    public String GetCert() {
        return certNo;
    }

    /** SHA1withRSA signature of the data under the device key, 128 bytes. */
    public int GetDataSign(byte[] data, int len, byte[] sign) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keyPair.getPrivate());
            signer.update(data, 0, len);
            byte[] out = signer.sign();
            System.arraycopy(out, 0, sign, 0, out.length);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    /** RSA decryption under the device key: out[0] = plaintext length, then the plaintext. */
    public int PrikeyDecypt(byte[] data, int len, byte[] out) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] plain = cipher.doFinal(data, 0, len);
            out[0] = (byte) plain.length;
            System.arraycopy(plain, 0, out, 1, plain.length);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    public DeviceInformation getDeviceInformation() {
        DeviceInformation info = new DeviceInformation();
        info.VerId = verId;
        info.Sn = device.serial;
        info.Battery = battery;
        return info;
    }

    /** Calls the listener at once with the card state, on this thread. */
    public int startCardCheckListener(boolean start, int intervalMs, OnCardCheckListener listener) {
        cardCheckListener = start ? listener : null;
        if (cardCheckListener != null) {
            cardCheckListener.onStatusChange(device.card != null ? 1 : 0);
        }
        return 0;
    }

    public int ModuleReset(byte mode) {
        return device.card != null ? 0 : 1;
    }
}
