/*
 * Stand-in for the ACS USB smart card reader SDK (Reader), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card and state).
 */
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import standin.EtcCard;
import standin.ObuDevice;

/** Slot 0 holds the reader's card; a card put in or taken out is reported to the listener. */
public class Reader {

    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_SWALLOWED = 3;
    public static final int CARD_POWERED = 4;
    public static final int CARD_NEGOTIABLE = 5;
    public static final int CARD_SPECIFIC = 6;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    public final ObuDevice device = new ObuDevice();
    private boolean opened;
    private int state;
    private OnStateChangeListener listener;

    public Reader(UsbManager manager) {
    }

    public void open(UsbDevice usbDevice) {
        opened = true;
        state = device.card != null ? CARD_PRESENT : CARD_ABSENT;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isSupported(UsbDevice usbDevice) {
        return true;
    }

    /** action 2: warm reset; 0: power down. */
    public byte[] power(int slot, int action) throws ReaderException {
        if (device.card == null) {
            throw new ReaderException("no card");
        }
        state = action == 0 ? CARD_PRESENT : CARD_NEGOTIABLE;
        return EtcCard.hex("3B6800000073C84013009000");
    }

    public int setProtocol(int slot, int preferred) {
        if (state == CARD_NEGOTIABLE) {
            state = CARD_SPECIFIC;
        }
        return preferred;
    }

    public int getState(int slot) {
        return state;
    }

    /** The reply (data + SW) is written into recv; returns its length. */
    public int transmit(int slot, byte[] send, int sendLen, byte[] recv, int recvLen) throws ReaderException {
        if (state != CARD_SPECIFIC && state != CARD_NEGOTIABLE) {
            throw new ReaderException("card not powered");
        }
        byte[] reply = device.apdu(0, Arrays.copyOf(send, sendLen));
        System.arraycopy(reply, 0, recv, 0, reply.length);
        return reply.length;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /** Puts a card in (or, with null, takes it out) and tells the listener. */
    public void insertCard(EtcCard card) {
        int prev = state;
        device.card = card;
        state = card != null ? CARD_PRESENT : CARD_ABSENT;
        if (listener != null) {
            listener.onStateChange(0, prev, state);
        }
    }
}
