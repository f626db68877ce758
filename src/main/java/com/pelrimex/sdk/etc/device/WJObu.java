/*
 * Drives one Bluetooth OBU through a vendor BLE API as a lazily created singleton implementing
 * BaseObu, and init must run first to store the context and API object. connectDev runs the
 * connect and the device-info query on a new thread and hands the bean or the error to ObuCallBack
 * on the main thread. activateEx chains a two-second delay, the ESAM random read, an auth APDU
 * fetched from the registered ObuNetService and its sending through activate. Each asynchronous
 * call keeps its subscription in mDisposable, which cancel disposes, and the flash and tamper
 * methods return 0 without calling the device.
 */
package com.pelrimex.sdk.etc.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;

import com.pelrimex.sdk.common.exception.MyException;
import com.pelrimex.sdk.etc.utils.LogUtil;
import com.aldaria.etcble.service2.WJBleAPIQL;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import aldaria.etc.obu.bean.DeviceInfo;
import aldaria.etc.obu.bean.ServiceStatus;

public class WJObu extends BaseObu {

    /**
     * Holds only the subscription of the latest connectDev, outCarFlashAsync or activateEx call;
     * each new call overwrites it, so cancel can stop just that one.
     */
    private Disposable mDisposable;
    private final String OBU_ID = "obuid";
    private final String OBU_SN = "obusn";
    private final String NEW_ACT_STATE = "newactstate";
    private String mObuKey;
    /**
     * Null until init; connectDevRx refuses a connect while it is null, and the other device calls
     * assume init has run.
     */
    private WJBleAPIQL mQlBleAPI;

    private String mDevId = null;

    /**
     * Starts true; getEsamMfRandom runs inAuthenticate only when it is false.
     */
    private volatile boolean isAuthed = true;
    private Context mContext = null;
    /**
     * One DeviceInfo shared by contDev and getDeviceInfo; queryObuInfo reads the serial from it
     * after getDeviceInfo succeeds.
     */
    private DeviceInfo deviceInfo = new DeviceInfo();

    private String[] commands = new String[1];
    /**
     * Written only by setPreActivateFlag.
     */
    int retFlag = -1;

    // 静态内部类单例

    private static class SingletonHolder{
        /**
         * Built on first access to the holder class, which JVM class initialisation runs once even
         * when getInstance is called concurrently.
         */
        private static final WJObu INSTANCE = new WJObu();
    }

    /**
     * Private so that getInstance is the way to obtain the instance.
     */
    private WJObu(){

    }

    public static WJObu getInstance(){
        return SingletonHolder.INSTANCE;
    }

    @Override
    public int init(Context context) {
        // Both fields are replaced on every call; connectDevRx, getEsamMfRandom and activate look
        // the API up again from mContext instead of reading mQlBleAPI.
        mQlBleAPI = WJBleAPIQL.getInstance(context);
        mContext = context;

        return 0;
    }

    @Override
    public int connectDev(String devName, String devId, ObuCallBack callBack) {
        // Returns 0 at once. The real outcome arrives through onConnectSuccess or onError, and an
        // error of a connect that reached the device also triggers disConnectDev.
        connectDevRx(devName, devId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DeviceInfoBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Overwrites any earlier subscription, making this connect the one cancel
                        // stops.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(DeviceInfoBean bean) {
                        // Runs on the main thread because of observeOn; the bean carries devName
                        // and the serial read by queryObuInfo.
                        callBack.onConnectSuccess(bean);
                    }

                    @Override
                    public void onError(Throwable e) {
                        try {
                            if (!(e instanceof RefusedException)) {
                                // disConnectDev returns at once and closes the device on its own
                                // thread, so the callback below is not held up by the close.
                                disConnectDev();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        callBack.onError(e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        return 0;
    }

    /**
     * Deferred so the checks and the blocking connect run at subscription time on the subscribeOn
     * thread, not when connectDev builds the chain.
     */
    private Observable<DeviceInfoBean> connectDevRx(final String devName, String devId) {
        return Observable
                .defer(new Callable<ObservableSource<DeviceInfoBean>>() {
                    @Override
                    public ObservableSource<DeviceInfoBean> call() throws Exception {
                        int resultCode = -1;
                        String msg = null;
                        DeviceInfoBean bean = null;
                        // set once this call has claimed the device; only then does it own
                        // mProcessing and a connection to close on failure
                        boolean claimed = false;
                        try {
                            // Order decides the error: an empty name is reported before a missing
                            // init, and busy is checked only once the API exists. For example, an
                            // empty name after init yields a RefusedException without touching
                            // mProcessing.
                            if (TextUtils.isEmpty(devName)) {
                                msg = "设备名称为空";
                            } else if (mQlBleAPI != null) {
                                bean = new DeviceInfoBean();
                                bean.devName = devName;
                                if (mProcessing) {
                                    msg = "设备正忙";
                                } else {
                                    // Set before the connect, so a second connect arriving in the
                                    // meantime sees the device busy.
                                    mProcessing = true;
                                    claimed = true;
                                    ServiceStatus result = WJBleAPIQL.getInstance(mContext).contDev(deviceInfo);
                                    resultCode = result.getServiceCode();
                                    // A connect code of 0 is not enough: resultCode becomes
                                    // queryObuInfo's code, so a failed info read also ends in an
                                    // error.
                                    if (resultCode == 0) {
                                        resultCode = queryObuInfo(bean);
                                        if (resultCode != 0) {
                                            msg = "获取设备信息失败";
                                        }
                                    } else {
                                        msg = "连接失败,重新打开设备蓝牙后重试:" + result.getServiceCode();
                                    }
                                }
                            } else {
                                msg = "设备未初始化";
                            }
                        } catch (Exception e) {
                            // Any exception, even one after claiming, becomes code -2; an
                            // exception message of timeout gives the message timeout:-2.
                            resultCode = -2;
                            e.printStackTrace();
                            msg = e.getMessage() + ":" + resultCode;
                        } finally {
                            // Cleared by the call that set it, on every path, including failures,
                            // so later connects are not blocked.
                            if (claimed) {
                                mProcessing = false;
                            }
                        }
                        // Only code 0 emits the bean. Otherwise the error message set above is
                        // delivered; a call refused before connecting closes nothing.
                        if(resultCode == 0){
                            return Observable.just(bean);
                        }
                        if (!claimed) {
                            return Observable.error(new RefusedException(msg));
                        }

                        // Reached only after claiming, so connectDev's onError also closes the
                        // device.
                        return Observable.error(new MyException(msg));
                    }
                });
    }

    @Override
    public int disConnectDev() {
        // The close runs on a fresh thread and 0 comes back before it finishes; before init it
        // does nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(mQlBleAPI != null){
                    mQlBleAPI.closeDev();
                }
            }
        }).start();

        return 0;
    }

    @Override
    public int queryPlungerStatus() {
        int flag = -1;
        // Returns 1 only when the service code is 0 and the info equals the fixed value checked
        // below; any other code or value gives -1.
        ServiceStatus serviceStatus = mQlBleAPI.getActState_LW();
        LogUtil.error("弹柱状态:" + serviceStatus.getServiceInfo().toString());
        if(serviceStatus.getServiceCode() == 0){
            LogUtil.error("弹柱状态:" + serviceStatus.getServiceInfo().toString());
            if(serviceStatus.getServiceInfo().equals("cb01")){
                flag = 1;
            }
        }

        return flag;
    }

    @Override
    public int queryObuInfo(DeviceInfoBean bean) {
        // Fills the shared deviceInfo; bean.devId takes its serial on code 0 and becomes empty
        // otherwise, and the library's code is returned unchanged.
        ServiceStatus result = mQlBleAPI.getDeviceInfo(0, deviceInfo);

        try {
            int resultCode = result.getServiceCode();

            if(result.getServiceCode() == 0){
                bean.devId = deviceInfo.getObusn();
            }else {
                bean.devId = "";
            }
            return resultCode;
        } catch (NullPointerException e) {
            e.printStackTrace();
            bean.devId = "";
            return -3;
        }
    }

    @Override
    public int inCarFlashSync(int millis) {
        return 0;
    }

    @Override
    public int outCarFlashSync(int millis) {
        return 0;
    }

    private Observable<Integer> outCarFlashRx(final int millis) {
        return Observable
                .defer(new Callable<ObservableSource<Integer>>() {
                    @Override
                    public ObservableSource<Integer> call() throws Exception {
                        // A nonzero code becomes a MyException that carries it, and 0 is emitted
                        // as the single value.
                        int resultCode = outCarFlashSync(millis);

                        if (resultCode == 0) {
                            return Observable.just(resultCode);
                        }
                        return Observable.error(new MyException("闪灯失败:" + resultCode));
                    }
                });
    }

    @Override
    public int outCarFlashAsync(int millis, final ObuCallBack callBack) {
        outCarFlashRx(millis)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Replaces any earlier subscription, so cancel now stops this flash chain.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Integer integer) {
                        // Main-thread callback; a failed flash goes to onError instead.
                        callBack.onFlashLightFinished();
                    }

                    @Override
                    public void onError(Throwable e) {
                        callBack.onError(e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });

        return 0;
    }

    @Override
    public int setObuAuthKey(DeviceInfoBean bean, String obuKey) {
        // Only stored; nothing is sent to the device here.
        mObuKey = obuKey;
        return 0;
    }

    private int inAuthenticate(){
        isAuthed = true;
            return 0;
    }

    @Override
    public String getEsamMfRandom() throws MyException {

        if (!isAuthed) {
            int authRet = inAuthenticate();
            if (authRet != 0) {
                throw new MyException("随机数设备认证失败:" + authRet);
            }
        }

        // Two fixed commands go out in order; a nonzero service code from either throws with that
        // code appended, and the reply to the second carries the random.
        ServiceStatus result =  WJBleAPIQL.getInstance(mContext).sendApdu(2, "010700A40000023F00");
            if (result.getServiceCode() != 0) {
                throw new MyException("选择主应用失败:%s" + result.getServiceCode());
            }

            result =  WJBleAPIQL.getInstance(mContext).sendApdu(2, "01050084000004");
            if (result.getServiceCode() != 0) {
                throw new MyException("取随机数失败:%s" + result.getServiceCode());
            }
            String temp = result.getServiceInfo();
            // Strips four characters from each end of the reply. A 16-character reply keeps
            // characters 4 to 11, an 8-character random; a reply shorter than 4 gives null, which
            // getEsamMfRandomRx reports as an empty random.
            if (temp.length() >= 4) {
                temp = (String) temp.subSequence(4, temp.length() - 4);
            } else {
                temp = null;
            }
            return temp;
    }

    private Observable<String> getEsamMfRandomRx() {
        return Observable.defer(new Callable<ObservableSource<String>>() {
            @Override
            public ObservableSource<String> call() throws Exception {
                // Runs at subscription time, which in activateEx comes after the delay, and any
                // exception thrown here reaches onError.
                String random = getEsamMfRandom();

                if (TextUtils.isEmpty(random)) {
                    return Observable.error(new MyException("随机数为空"));
                }
                return Observable.just(random);
            }
        });
    }

    @Override
    public int activate(String askApdu) throws MyException {
        int returnCode = 0;
        // An empty APDU returns -2 without sending anything, and activateEx turns that into an
        // activation error.
        if (TextUtils.isEmpty(askApdu)) {
            returnCode = -2;
        } else {
            // Prefixes the payload with its byte count in hex, at least two digits. For example,
            // 16 hex characters give "08", so "0108" plus the payload is sent.
            String str = String.format("%02x", askApdu.length() / 2);
            ServiceStatus result = WJBleAPIQL.getInstance(mContext).sendApdu(2, "01" + str + askApdu);
            if (result.getServiceCode() != 0) {
                throw new MyException("OBU激活失败:%s" + result.getServiceCode());
            }
        }

        return returnCode;
    }

    @Override
    public int cancel(String obuId) throws MyException {
        // Disposing suppresses the pending callbacks of the most recent asynchronous chain only; 0
        // is returned either way.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
        return 0;
    }

    @Override
    public int activateEx(String devId, final ObuCallBack callBack) {

            // After the 2000 ms delay, the random read and the network and activate steps run off
            // the main thread, and only the callbacks return to it.
            getEsamMfRandomRx()
                    .delaySubscription(2000, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.newThread())
                    .flatMap(new Function<String, ObservableSource<String>>() {
                        @Override
                        public ObservableSource<String> apply(@NonNull String random) {
                            String apdu = null;
                            try {
                                // Needs registerService to have supplied mObuNetService; the
                                // random is upper-cased before it is sent with devId.
                                apdu = mObuNetService.getAuthApdu(devId, random.toUpperCase());
                            } catch (MyException e) {
                                e.printStackTrace();
                                return Observable.error(e);
                            }
                            return Observable.just(apdu);
                        }
                    })
                    .flatMap(new Function<String, ObservableSource<Integer>>() {

                        @Override
                        public ObservableSource<Integer> apply(@NonNull String apdu) {
                            // activate throws on a device failure and returns -2 for an empty
                            // APDU; both, like any other nonzero code, end in onError.
                            int activate = -1;
                            try {
                                activate = activate(apdu);
                            } catch (MyException e) {
                                e.printStackTrace();
                                return Observable.error(e);
                            }
                            if (activate == 0) {
                                return Observable.just(activate);
                            }
                            return Observable.error(new MyException("激活失败:" + activate));
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Integer>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // As in connectDev, this chain becomes the one cancel disposes.
                            mDisposable = d;
                        }

                        @Override
                        public void onNext(Integer integer) {
                            // The chain emits only 0, so every success reports ACTIVATED.
                            if (integer == 0) {
                                callBack.onObuStatus(ObuStatusEnum.ACTIVATED);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            callBack.onError(e);
                        }

                        @Override
                        public void onComplete() {
                        }
                    });

            return 0;
        }

    @Override
    public int setPreActivateFlag(int flag) {
        // Stores and returns 0 whatever flag is passed.
        retFlag = 0;
        return retFlag;
    }

    @Override
    public int startTamperListener(ObuCallBack callBack) {
        // 不存在拆卸监听
        return 0;
    }

    @Override
    public void registerReceiver(BroadcastReceiver receiver) {
    }

    @Override
    public int stopTamperListener() {
        // 不存在拆卸监听
        return 0;
    }

    @Override
    public void unregisterReceiver() {
    }
}
