/*
 * Presenter contract: a view and Context are attached, later detached, both on the UI thread.
 */
package com.pelrimex.sdk.common.arch.mvp;

import android.content.Context;

import androidx.annotation.UiThread;

public interface MvpPresenter<V extends MvpView> {
    @UiThread
    void attachView(V view, Context context);

    @UiThread
    void detachView();
}
