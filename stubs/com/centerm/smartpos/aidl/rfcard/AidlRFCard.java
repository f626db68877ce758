/*
 * Stand-in for the Centerm SmartPOS contactless reader service (AIDL AidlRFCard), a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card, ESAM and state).
 */
package com.centerm.smartpos.aidl.rfcard;

import android.os.RemoteException;

import standin.ObuDevice;

public interface AidlRFCard {

    byte[] send(byte[] apdu) throws RemoteException;

    void open() throws RemoteException;

    void reset() throws RemoteException;

    void halt() throws RemoteException;

    /** 1 while a card is active. */
    byte status() throws RemoteException;

    /** The reader service as the host app gets it bound, over a reader holding a card. */
    static AidlRFCard bind(ObuDevice reader) {
        return new AidlRFCard() {
            private boolean active;

            @Override
            public byte[] send(byte[] apdu) {
                return active ? reader.apdu(0, apdu) : null;
            }

            @Override
            public void open() {
            }

            @Override
            public void reset() {
                active = reader.card != null;
            }

            @Override
            public void halt() {
                active = false;
            }

            @Override
            public byte status() {
                return (byte) (active && reader.card != null ? 1 : 0);
            }
        };
    }
}
