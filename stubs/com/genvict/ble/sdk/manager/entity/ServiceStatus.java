/*
 * Stand-in for the Genvict QZ OBU SDK's status, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.genvict.ble.sdk.manager.entity;

public class ServiceStatus {

    private final int code;
    private final String message;
    private final Object data;

    public ServiceStatus(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
