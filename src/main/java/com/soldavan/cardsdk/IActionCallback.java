package com.soldavan.cardsdk;

/**
 * Receives the result of a card job started without a response handler (NFC dispatch).
 */
public interface IActionCallback {

    void onSuccess(int actionId, String json);

    void onFailed(int actionId, String json);
}
