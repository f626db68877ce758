/*
 * Stand-in for the Artc OBU SDK's callback ArtcGetActStateCallBack, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.artc.development.mylibrary.callBack;

public interface ArtcGetActStateCallBack {
    void onGetActStateFinish(int resCode, int state);
}
