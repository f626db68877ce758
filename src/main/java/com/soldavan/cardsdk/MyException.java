package com.soldavan.cardsdk;

/**
 * A card, device or server step that failed.
 */
public class MyException extends Exception {

    public MyException(String message) {
        super(message);
    }
}
