/*
 * Stand-in for the Artc OBU SDK's callback ArtcSendApduCallBack, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.artc.development.mylibrary.callBack;

public interface ArtcSendApduCallBack {
    void onSendApduFinsh(String data, String sw);
}
