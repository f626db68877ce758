/*
 * Drives one BLE connect to an OBU for the install screen: the device's Bluetooth name picks a
 * driver through ObuFactory, the driver is initialised and given this presenter as its net
 * service, and connectDev then reports back through a callback that updates the attached view. The
 * presenter is a process-wide singleton, so mObu and mObuStatus are shared by every screen that
 * uses it and are replaced on each connect.
 */
package com.pelrimex.sdk.etc.activity.install;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;

import com.pelrimex.sdk.common.exception.MyException;
import com.pelrimex.sdk.etc.device.BaseObu;
import com.pelrimex.sdk.etc.device.DeviceInfoBean;
import com.pelrimex.sdk.etc.device.ObuFactory;
import com.pelrimex.sdk.etc.device.ObuStatusEnum;
import com.pelrimex.sdk.etc.entity.OBUConnectBean;
import com.pelrimex.sdk.etc.utils.LogUtil;

/**
 * Connects the install screen to the OBU it picked, as OBUConnectPresenter does for the
 * first-activation screen, handing back the device as an OBUConnectBean.
 */
public class OBUConnectPresenter extends OBUConnectConstract.Presenter implements BaseObu.ObuNetService{

    /**
     * The driver of the latest connect; null before the first connect or when the factory yields
     * no driver for the model.
     */
    private BaseObu mObu = null;
    private String mAuthKey = null;
    /**
     * -1 until a connect succeeds, then the device's devStatus.
     */
    private int mObuStatus = -1;

    /**
     * The JVM builds INSTANCE when this holder class is first used, that is, on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        private static final OBUConnectPresenter INSTANCE = new OBUConnectPresenter();
    }

    private OBUConnectPresenter() {
    }


    public static OBUConnectPresenter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The model is handed to ObuFactory.init before create, so the driver that create returns
     * follows that model.
     */
    private void init(Context app, @NonNull String model){
        ObuFactory.init(model);
        mObu = ObuFactory.create();
        if(null != mObu) {
            mObu.init(app);
            // From here on the driver asks this presenter for getAuthKey and getAuthApdu.
            mObu.registerService(this);
        }
    }

    @Override
    public void cancel(String msg){
        // A MyException from the driver is printed and dropped, so the caller gets no signal that
        // cancel failed.
        try {
            mObu.cancel(msg);
        } catch (MyException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disConnectOBU(){
        if(null != mObu)
            mObu.disConnectDev();
    }

    /**
     * 连接设备
     * @param device
     */
    @Override
    public void obuConnect(Context app, BluetoothDevice device) {

        if(null != getView())
            getView().showIndicator(true);

        // Each connect builds a fresh driver from the device's name.
        init(app, device.getName());
        if (null == mObu) {
            if(null != getView()) {
                getView().showIndicator(false);
                getView().connectError("初始化失败");
            }
            return;
        }

        LogUtil.error("开始连接蓝牙...");
        mObu.connectDev(device.getName(), device.getAddress(), new BaseObu.ObuCallBack() {
            @Override
            public void onConnectSuccess(DeviceInfoBean device) {
                // All success work, storing mObuStatus included, runs only while a view is
                // attached; with no view the result is dropped.
                if(null != getView()) {
                    getView().showIndicator(false);
                    mObuStatus = device.devStatus;
                    OBUConnectBean bean = new OBUConnectBean();
                    bean.devId = device.devId;
                    bean.devName = device.devName;
                    bean.devSn = device.devSn;
                    // The status reaches the bean as decimal text, so devStatus 2 becomes "2".
                    bean.status = String.valueOf(device.devStatus);
                    getView().connectSuccess(bean);
                    LogUtil.error("%s连接成功(%d)"+device.devId+mObuStatus);
                }
            }

            @Override
            public void onError(Throwable e) {
                if(null != getView()) {
                    // The link is closed only while a view is attached, and only by the
                    // connect that opened it.
                    if (!(e instanceof BaseObu.RefusedException))
                        mObu.disConnectDev();
                    getView().showIndicator(false);
                    getView().connectError(e.getMessage());
                }
            }

            @Override
            public void onFlashLightFinished() {

            }

            @Override
            public void onObuStatus(ObuStatusEnum obuStatusEnum) {

            }
        });
    }

    @Override
    public String getAuthKey(String devId) {
        // The same key is returned whatever devId is asked for.
        return mAuthKey;
    }

    @Override
    public String getAuthApdu(String devId, String devNonce) {

        // The driver gets null here for every device and nonce.
        return null;
    }

    @Override
    public void onDestroy() {

    }
}
