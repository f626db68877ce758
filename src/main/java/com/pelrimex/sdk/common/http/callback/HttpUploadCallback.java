package com.pelrimex.sdk.common.http.callback;

public interface HttpUploadCallback {

    /**
     * 文件上传失败
     * @param throwable
     */
    void onError(Throwable throwable);

    /**
     * 正在上传期间触发的方法
     *
     * @param total 总共值
     * @param current 当前值
     */
    void onProgress(long total, long current);

    /**
     * 文件上传完成后响应结果
     *
     * @param response 响应结果
     */
    void onResponse(String response);
}
