/*
 * Fixes the callback result type to String, leaving both handlers abstract.
 */
package com.pelrimex.sdk.common.http.callback;

public abstract class HttpStringCallback extends HttpCallback<String> {
}
