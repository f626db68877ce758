/*
 * Declares the MVP pair for the OBU connection. The abstract Presenter connects to a chosen
 * Bluetooth device, disconnects, cancels by OBU name and tears down, and View receives the
 * loading, message, success, failure and error callbacks.
 */
package com.pelrimex.sdk.etc.activity.install;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.pelrimex.sdk.common.arch.mvp.MvpView;
import com.pelrimex.sdk.etc.base.BasePresenter;
import com.pelrimex.sdk.etc.entity.OBUConnectBean;

public interface OBUConnectConstract {
    abstract class Presenter extends BasePresenter<View> {

        public abstract void obuConnect(Context mContext, BluetoothDevice bluetoothDevice);

        public abstract void disConnectOBU();

        public abstract void onDestroy();

        public abstract void cancel(String obuName);
    }

    interface View extends MvpView {


        void showIndicator(boolean show);
        void showMessge(String msg, boolean isToast);
        // 显示消息提示内容
        void showLoadingMessage(String msg);

        void connectError(String msg);

        void connectFail();


        void connectSuccess(OBUConnectBean bean);

    }

}
