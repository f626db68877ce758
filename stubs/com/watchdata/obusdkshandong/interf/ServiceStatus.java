/*
 * Stand-in for the WQ OBU SDK's status, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.watchdata.obusdkshandong.interf;

public class ServiceStatus {

    private final int resultCode;
    private final String sw;
    private final String rvapdu;

    public ServiceStatus(int resultCode, String sw, String rvapdu) {
        this.resultCode = resultCode;
        this.sw = sw;
        this.rvapdu = rvapdu;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getSw() {
        return sw;
    }

    public String getRvapdu() {
        return rvapdu;
    }
}
