/*
 * Stand-in for the Landi SmartPOS SDK's contactless reader (RFCardReader), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card and state).
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.exception.RequestException;

import standin.ObuDevice;

/** The listeners are called on the calling thread, before searchCard or activate returns. */
public class RFCardReader {

    private static final RFCardReader BUILT_IN = new RFCardReader();
    private static final RFCardReader EXTERNAL = new RFCardReader();

    public ObuDevice device = new ObuDevice();

    public abstract static class OnSearchListener {
        public abstract void onCrash();

        public abstract void onFail(int error);

        /** 5: a CPU card. */
        public abstract void onCardPass(int cardType);
    }

    public abstract static class OnSearchListenerEx extends OnSearchListener {
    }

    public abstract static class OnActiveListener {
        public abstract void onUnsupport(String driver);

        public abstract void onCrash();

        public abstract void onCardActivate(RFDriver driver);

        public abstract void onActivateError(int error);
    }

    public static RFCardReader getInstance() {
        return BUILT_IN;
    }

    public static RFCardReader getOtherInstance(String name) {
        return EXTERNAL;
    }

    public void searchCard(OnSearchListener listener) throws RequestException {
        if (device.card != null) {
            listener.onCardPass(5);
        } else {
            listener.onFail(1);
        }
    }

    public void stopSearch() throws RequestException {
    }

    public void activate(String driverName, OnActiveListener listener) throws RequestException {
        if (device.card == null) {
            listener.onActivateError(1);
        } else {
            listener.onCardActivate(new RFCpuCardDriver(device));
        }
    }

    public boolean exists() throws RequestException {
        return device.card != null;
    }
}
