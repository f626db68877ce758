/*
 * Stand-in for the CG OBU SDK's APDU result, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.cgutech.blesdk.bean;

public class ApduCmdResult {

    private final int resCode;
    private final String hexData;

    public ApduCmdResult(int resCode, String hexData) {
        this.resCode = resCode;
        this.hexData = hexData;
    }

    public int getResCode() {
        return resCode;
    }

    public boolean isSuccess() {
        return resCode == 0;
    }

    public String getHexData() {
        return hexData;
    }
}
