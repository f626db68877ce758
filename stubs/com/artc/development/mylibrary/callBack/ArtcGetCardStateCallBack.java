/*
 * Stand-in for the Artc OBU SDK's callback ArtcGetCardStateCallBack, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.artc.development.mylibrary.callBack;

public interface ArtcGetCardStateCallBack {
    void getCardSateCallBack(int resCode, int cardState);
}
