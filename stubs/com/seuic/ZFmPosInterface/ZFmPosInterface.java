/*
 * Stand-in for the ZF MPOS reader SDK (ZFmPosInterface), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card and state).
 */
package com.seuic.ZFmPosInterface;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;

import standin.ObuDevice;

public class ZFmPosInterface {

    public final ObuDevice device = new ObuDevice();
    public String certNo = "ZF0000000000000001";
    private final KeyPair keyPair;
    private boolean open;

    private ZFmPosInterface() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static ZFmPosInterface getInstance(String btAddress) {
        return new ZFmPosInterface();
    }

    /** 0 with the reply (data + SW) in out and its length (2 bytes, big-endian) in outLen. */
    public int ZFmPosReadOrWriteCard(byte[] apdu, byte[] out, byte[] outLen) {
        byte[] reply = open ? device.apdu(0, apdu) : null;
        if (reply == null) {
            return 1;
        }
        System.arraycopy(reply, 0, out, 0, reply.length);
        outLen[0] = (byte) (reply.length >> 8);
        outLen[1] = (byte) reply.length;
        return 0;
    }

    /** 0: a card, 1: no card. */
    public int ZFmPosOpenCardReader() {
        open = device.card != null;
        return open ? 0 : 1;
    }

    public int ZFmPosCloseCardReader() {
        open = false;
        return 0;
    }

    public int ZFmPosGetCardReaderStatus() {
        return 0;
    }

    public int MPOS_PrivKeySign(int hashType, byte[] data, int len, byte[] sign, byte[] signLen) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keyPair.getPrivate());
            signer.update(data, 0, len);
            byte[] out = signer.sign();
            System.arraycopy(out, 0, sign, 0, out.length);
            signLen[0] = (byte) (out.length >> 8);
            signLen[1] = (byte) out.length;
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    public int MPOS_PrivKeyDecData(byte[] in, int len, byte[] out, byte[] outLen) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] plain = cipher.doFinal(in, 0, len);
            System.arraycopy(plain, 0, out, 0, plain.length);
            outLen[0] = (byte) (plain.length >> 8);
            outLen[1] = (byte) plain.length;
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    public int ZFMPOS_ReadSerialNumber(byte[] out, byte[] outLen) {
        byte[] serial = device.serial.getBytes();
        System.arraycopy(serial, 0, out, 0, serial.length);
        outLen[1] = (byte) serial.length;
        return 0;
    }

    public int MPOS_ExtAuthDev(byte[] data, int len) {
        return device.authenticate(Arrays.toString(data), "");
    }

    /** File 32: the certificate number (19 ASCII characters). */
    public int MPOS_ReadFile(int fileId, int len, byte[] out, byte[] outLen) {
        byte[] text = Arrays.copyOf(certNo.getBytes(), len);
        System.arraycopy(text, 0, out, 0, len);
        outLen[1] = (byte) len;
        return 0;
    }
}
