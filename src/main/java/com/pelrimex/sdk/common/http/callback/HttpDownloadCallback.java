package com.pelrimex.sdk.common.http.callback;

public interface HttpDownloadCallback {

    /**
     * 下载失败
     * @param throwable
     */
    void onError(Throwable throwable);

    /**
     * 正在下载过程中所触发的回调
     * @param total
     * @param current
     */
    void onProgress(long total, long current);

    /**
     * 下载完成
     */
    void onDownloadComplete();
}
