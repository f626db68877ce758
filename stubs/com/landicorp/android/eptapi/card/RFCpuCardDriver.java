/*
 * Stand-in for the Landi SmartPOS SDK's CPU card driver, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card and state).
 */
package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesBuffer;

import standin.ObuDevice;

public class RFCpuCardDriver extends RFDriver {

    private final ObuDevice reader;
    private boolean halted;

    public RFCpuCardDriver(ObuDevice reader) {
        this.reader = reader;
    }

    /** 0 with the reply (data + SW) in out; 1 without a card. */
    public int exchangeApdu(byte[] cmd, BytesBuffer out) throws RequestException {
        byte[] reply = halted ? null : reader.apdu(0, cmd);
        if (reply == null) {
            return 1;
        }
        out.setData(reply);
        return 0;
    }

    public void halt() throws RequestException {
        halted = true;
    }
}
