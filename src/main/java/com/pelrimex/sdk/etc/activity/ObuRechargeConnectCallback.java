/*
 * Three outcomes of a token check: error with message, success, or failure.
 */
package com.pelrimex.sdk.etc.activity;

public interface ObuRechargeConnectCallback {
    void checkTokenError(String msg);
    void checkTokenSuccess();
    void checkTokenFail();
}
