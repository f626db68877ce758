/*
 * Defines the MVP contract for connecting to an OBU over Bluetooth before a recharge. The View
 * receives connect and token-check outcomes, each split into fail, error with a message, and
 * success, and it also shows a progress indicator, loading text and messages. The Presenter is
 * bound to that View through BasePresenter. It starts a connect from a Context and a
 * BluetoothDevice, checks the token, cancels, disconnects, and is torn down with onDestroy.
 */
package com.pelrimex.sdk.etc.activity.contract;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.pelrimex.sdk.common.arch.mvp.MvpView;
import com.pelrimex.sdk.etc.base.BasePresenter;
import com.pelrimex.sdk.etc.device.DeviceInfoBean;

public interface OBURechargeConnectConstract {
    interface View extends MvpView {
        /**
         * 连接OBU失败
         */
        void connectFail();

        /**
         * 连接OBU错误
         * @param msg
         */
        void connectError(String msg);

        /**
         * 连接OBU成功
         * @param device
         */
        void connectSuccess(DeviceInfoBean device);


        /**
         * 验证token失败
         */
        void checkTokenFail();

        /**
         * 验证token错误
         * @param msg
         */
        void checkTokenError(String msg);

        /**
         * 验证token成功
         */
        void checkTokenSuccess();


        /**
         * 显示/隐藏转圈
         * @param show
         */
        void showIndicator(boolean show);

        /**
         * 显示加载信息
         * @param msg
         */
        void showLoadingMessage(String msg);

        /**
         * 显示一般提示
         * @param msg
         * @param isError
         */
        void showMessge(String msg, boolean isError);

    }

    abstract class Presenter extends BasePresenter<OBURechargeConnectConstract.View> {

        public abstract void checkToken();

        public abstract void obuConnect(Context app, BluetoothDevice device);

        /**
         * The message is handed to the connected device's own cancel call by the implementation.
         */
        public abstract void cancel(String msg);

        public abstract void disConnectOBU();

        public abstract void onDestroy();
    }
}
