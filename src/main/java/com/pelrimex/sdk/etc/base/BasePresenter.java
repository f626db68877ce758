package com.pelrimex.sdk.etc.base;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.pelrimex.sdk.common.arch.mvp.MvpPresenter;
import com.pelrimex.sdk.common.arch.mvp.MvpView;

import java.lang.ref.WeakReference;

/**
 * Holds the view and context only weakly, so the presenter never keeps a destroyed screen alive.
 */
public class BasePresenter<V extends MvpView> implements MvpPresenter<V> {

    private WeakReference<V> mViewRef;
    private WeakReference<Context> mContextRef;

    @UiThread
    @Override
    public void attachView(V view, Context context) {
        mViewRef = new WeakReference<V>(view);
        mContextRef = new WeakReference<>(context);
    }

    /**
     * Get the attached view. You should always call {@link #isViewAttached()} to check if the view
     * is attached to avoid NullPointerExceptions.
     */
    @Nullable
    @UiThread
    public V getView() {
        // Can return null even without detachView() once the view has been garbage collected.
        return mViewRef == null ? null : mViewRef.get();
    }

    /**
     * Get the attached context. You should always call {@link #isViewAttached()} to check if the view
     * is attached to avoid NullPointerExceptions.
     */
    @Nullable
    @UiThread
    public Context getContext() {
        return mContextRef == null ? null : mContextRef.get();
    }

    @UiThread
    public boolean isViewAttached() {
        return mViewRef != null && mViewRef.get() != null;
    }

    @UiThread
    @Override
    public void detachView() {
        // If the referent was already collected, the reference is left in place. isViewAttached()
        // still reports false.
        if (isViewAttached()) {
            mViewRef.clear();
            mViewRef = null;
        }
        if (mContextRef != null && mContextRef.get() != null) {
            mContextRef.clear();
            mContextRef = null;
        }
    }

}
