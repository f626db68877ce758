/*
 * Sets up process-wide state when the app starts. onCreate hands the context and server address to
 * the card SDK, then initApp stores the instance in a static field, syncs the debug flag,
 * initialises the shared-preference helper and installs the default EventBus with a generated
 * index. The static getters return that stored instance, so they give null before onCreate runs.
 * getAppId reads an app id from the manifest meta-data, and getProcessName reads a process name
 * from /proc.
 */
package com.pelrimex.sdk.etc;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.pelrimex.sdk.common.MyEventBusIndex;
import com.pelrimex.sdk.common.utils.AppUtils;
import com.pelrimex.sdk.etc.utils.SDkSharedPrefUtil;
import com.soldavan.cardsdk.CardSDK;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class EtcApplication extends Application {
    private static final String TAG = "estation.Application";
    private static EtcApplication mApplication;
    
    //远程服务器地址
    private String serverUrl = "https://api.example:8093/";
    /**
     * Public, static and not final, so other code can reassign it at runtime.
     */
    static public String BASE_URL = "http://api-test.example/h5/sdk/activate/";


    public static final String SP_ACTIVE_ACCOUNT = "ACTIVE_ACCOUNT";//激活账号
    public static final String SP_ACTIVE_TOKEN = "ACTIVE_TOKEN";

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before initApp, so getAppContext still returns null while the card SDK is
        // being set up.
        CardSDK.getInstance().initContext(this);
        CardSDK.getInstance().setServerUrl(serverUrl);
        initApp();
    }

    private String mUserToken;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * 初始化app
     */
    private void initApp() {
        mApplication = this;
        AppUtils.syncIsDebug(getApplicationContext());
        SDkSharedPrefUtil.init(mApplication);
        try {
            // installDefaultEventBus throws EventBusException if a default bus already exists, and
            // the catch swallows that so a repeated call does not crash.
            EventBus.builder().addIndex(new MyEventBusIndex()).installDefaultEventBus();
        } catch (EventBusException e) {
            // installed once per process
        }
    }

    public static Context getAppContext() {
        return mApplication;
    }

    public static EtcApplication getInstance() {
        return mApplication;
    }

    public static String getAppId() {
        ApplicationInfo info = null;
        try {
            // GET_META_DATA is needed for metaData to be filled in; the key read below has to be
            // declared as application meta-data in the manifest.
            info = getAppContext().getPackageManager().getApplicationInfo(getAppContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appId = info.metaData.getString("com.sdgs.appid");
        return appId;
    }

    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // For pid 1234 this reads /proc/1234/cmdline. Its arguments are NUL-separated, and
            // trim also strips trailing NULs because they are at or below a space.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }
}
