package com.soldavan.cardsdk;

/**
 * Receives the progress and the result of an asynchronous card job.
 */
public interface XLResponseHandlerInterface {

    Object getTag();

    void setTag(Object tag);

    boolean getUseSynchronousMode();

    void setUseSynchronousMode(boolean useSynchronousMode);

    void sendSuccessMessage(Object result);

    void sendFailureMessage(Object result);

    void sendPrgressMessage(int code, String message);

    void sendStartMessage();

    void sendFinishMessage();
}
