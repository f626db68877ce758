/*
 * Stand-in for the CG OBU SDK's activation state result, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.cgutech.blesdk.bean;

public class ActState {

    private final int resCode;
    private final int state;

    public ActState(int resCode, int state) {
        this.resCode = resCode;
        this.state = state;
    }

    public int getResCode() {
        return resCode;
    }

    public boolean isSuccess() {
        return resCode == 0;
    }

    public int getState() {
        return state;
    }
}
