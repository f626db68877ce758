/*
 * Stand-in for the CG OBU SDK's command response, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.cgutech.blesdk.bean;

public class ObuCmdResponse {

    private final int resCode;
    private final String message;
    private final Object data;

    public ObuCmdResponse(int resCode, String message, Object data) {
        this.resCode = resCode;
        this.message = message;
        this.data = data;
    }

    public int getResCode() {
        return resCode;
    }

    public boolean isSuccess() {
        return resCode == 0;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
