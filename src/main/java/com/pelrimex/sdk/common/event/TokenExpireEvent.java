/*
 * Immutable event holding a reply's code and message; ApiResponse posts it as a sticky event when
 * the code is "0003".
 */
package com.pelrimex.sdk.common.event;

public class TokenExpireEvent {

    public final String code;
    public final String message;

    public TokenExpireEvent(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
