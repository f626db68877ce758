/*
 * Stand-in for the ACS smart card reader SDK's failure, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card and state).
 */
package com.acs.smartcard;

public class ReaderException extends Exception {

    public ReaderException(String message) {
        super(message);
    }
}
