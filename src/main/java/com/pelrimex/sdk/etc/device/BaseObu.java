/*
 * Defines the driver contract for an on-board unit: init, then connectDev, then queries, flashing
 * and activation, with disConnectDev to close. Methods return int codes, where WJObu uses 0 for
 * success, and asynchronous results come back through ObuCallBack. A host plugs in an
 * ObuNetService through registerService, and activateEx uses it to turn the device's ESAM random
 * into an authentication APDU for activate. mProcessing is state shared with subclasses that
 * refuses overlapping connects, and RefusedException marks those refusals.
 */
package com.pelrimex.sdk.etc.device;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.pelrimex.sdk.common.exception.MyException;

/**
 * OBU通用接口
 */
public abstract class BaseObu {

    /**
     * Null until registerService and again after unRegisterService; activateEx needs it set.
     */
    protected ObuNetService mObuNetService;
    /** APDU执行成功的状态字 */
    protected final String APDU_OK = "9000";
    /** 设备是否正在处理操作 */
    protected volatile boolean mProcessing = false;

    protected static final int ERR_NOT_INIT = -16;
    protected static final int ERR_DEV_IS_BUSY = -17;
    protected static final int ERR_FLASH_TIMEOUT = -18;
    protected static final int ERR_FLASH_NOTIFY_TIMEOUT = -19;
    protected static final int ERR_FLASH_INTERRUPTED = -20;

    public abstract int init(Context context);

    public abstract int connectDev(String devName, String devId, BaseObu.ObuCallBack callBack);

    public abstract int disConnectDev();

    public abstract int queryPlungerStatus();

    public abstract int queryObuInfo(DeviceInfoBean bean);

    public abstract int inCarFlashSync(int millis);

    public abstract int outCarFlashSync(int millis);

    public abstract int outCarFlashAsync(int millis, BaseObu.ObuCallBack callBack);

    public abstract int setObuAuthKey(DeviceInfoBean bean, String obuKey);

    /* 获取用于认证设备的随机数 */
    public abstract String getEsamMfRandom() throws MyException;

    /*  激活过程 */
    public abstract int activate(String askApdu) throws MyException;

    /*  取消当前流程 */
    public abstract int cancel(String obuId) throws MyException;

    /*  主动交互激活 */
    public abstract int activateEx(String devId, BaseObu.ObuCallBack callBack);

    public abstract int setPreActivateFlag(int flag);

    /** 开始监听OBU拆卸状态 */
    public abstract int startTamperListener(BaseObu.ObuCallBack callBack);

    public abstract int stopTamperListener();

    public abstract void registerReceiver(BroadcastReceiver receiver);

    public abstract void unregisterReceiver();

    /**
     * WJObu delivers these on the Android main thread.
     */
    public interface ObuCallBack {

        void onConnectSuccess(DeviceInfoBean infoBean);

        void onError(Throwable throwable);

        void onFlashLightFinished();

        void onObuStatus(ObuStatusEnum statusEnum);
    }
    /**
     * A connect refused before it reached the device: busy, no name or not initialised. It owns
     * no connection, so its error must close none.
     */
    public static class RefusedException extends MyException {
        public RefusedException(String message) {
            super(message);
        }
    }
    public void registerService(ObuNetService obuNetService) {
        mObuNetService = obuNetService;
    }
    public void unRegisterService() {
        mObuNetService = null;
    }

    public interface ObuNetService {
        /**
         * Given the device id and the ESAM random, returns the APDU that activate sends; a
         * MyException here fails activation.
         */
        String getAuthApdu(String devId, String esamRandom) throws MyException;

        String getAuthKey(String devId);

    }



}
