/*
 * Marker type with no methods; MvpPresenter's view parameter is bounded by it.
 */
package com.pelrimex.sdk.common.arch.mvp;

public interface MvpView {
}
