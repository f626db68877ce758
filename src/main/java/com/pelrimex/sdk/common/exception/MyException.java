package com.pelrimex.sdk.common.exception;

/**
 * A device or connection step of the app that failed.
 */
public class MyException extends Exception {

    public MyException(String message) {
        super(message);
    }
}
