/*
 * Stand-in for the CG OBU SDK's OBU information result, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.cgutech.blesdk.bean;

public class ObuInfoResult {

    /** The OBU information. */
    public static class ObuInfo {
        private final String obuId;

        ObuInfo(String obuId) {
            this.obuId = obuId;
        }

        public String getObuId() {
            return obuId;
        }
    }

    private final int resCode;
    private final ObuInfo obuInfo;

    public ObuInfoResult(int resCode, String obuId) {
        this.resCode = resCode;
        this.obuInfo = new ObuInfo(obuId);
    }

    public int getResCode() {
        return resCode;
    }

    public boolean isSuccess() {
        return resCode == 0;
    }

    public ObuInfo getObuInfo() {
        return obuInfo;
    }
}
