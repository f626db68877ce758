/*
 * Stand-in for the Genvict card check listener, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.genvict.bluetooth.manage;

public interface OnCardCheckListener {

    /** 0: no card; otherwise a card is in. */
    void onStatusChange(int iStatus);
}
