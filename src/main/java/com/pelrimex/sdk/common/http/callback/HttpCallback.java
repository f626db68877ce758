package com.pelrimex.sdk.common.http.callback;

public abstract class HttpCallback<T> {

    /**
     * Http请求成功
     * @param result
     */
    public abstract void onResponse(T result);

    /**
     * Http请求失败
     * @param throwable
     */
    public abstract void onError(Throwable throwable);
}
