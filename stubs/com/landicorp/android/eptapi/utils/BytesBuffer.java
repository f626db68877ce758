/*
 * Stand-in for the Landi SmartPOS SDK's byte buffer, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card and state).
 */
package com.landicorp.android.eptapi.utils;

public class BytesBuffer {

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
