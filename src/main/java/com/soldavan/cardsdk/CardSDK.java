/*
 * Serves as the process-wide entry point for ETC card and OBU work. One lazily created instance
 * holds the server address, the terminal id, NFC dispatch state and the latest background task.
 * Card actions started by the async methods, or by an NFC intent, run in DoActionTask, which calls
 * CardManager off the main thread. Their JSON outcome goes to a per-call handler, or otherwise to
 * the registered IActionCallback. Synchronous online calls go through SDKBussinessApi, most of
 * them only after getPubKey finds the app id and key that initContext stored. StartInitMonitor
 * runs a retrying update-and-certificate check on a pool thread until it succeeds or
 * StopInitMonitor is called.
 */
package com.soldavan.cardsdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.nfc.NfcAdapter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.acs.smartcard.Reader;
import com.centerm.smartpos.aidl.rfcard.AidlRFCard;
import com.landicorp.android.eptapi.utils.SystemInfomation;
import com.aldaria.etcble.service2.WJBleAPIQL;
import com.soldavan.cardsdk.bean.EtcCardBean;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.biz.SDKBussinessApi;
import com.soldavan.cardsdk.config.SDKResultCode;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.config.SysTestParams;
import com.soldavan.cardsdk.utils.RandomUtil;
import com.soldavan.cardsdk.utils.SharedPrefUtil;
import com.soldavan.cardsdk.utils.StringTools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three constant interfaces so that result codes such as ERR_JSON_EXCEPTION,
 * ERR_GET_CERT and ERR_READ_CARD_EXCEPTION can be used here without qualification.
 */
public final class CardSDK implements SysConstant, SysTestParams, SDKResultCode {
    /**
     * Each action id travels as the first string of a DoActionTask parameter array and selects a
     * branch of its switch. NFC_ACTION_CARD_READ and NFC_ACTION_CARD_LOAD are also matched against
     * the ACTION_ID extra in onNewIntent. NFC_ACTION_CARD_DONOTHING has no branch, so it falls to
     * the empty default.
     */
    public static final int NFC_ACTION_CARD_READ = 1001;
    public static final int NFC_ACTION_CARD_LOAD = 1002;
    /**
     * This id is private, so only submitOrderAsync can start it; its branch only logs, which
     * leaves the task result empty.
     */
    private static final int NFC_ACTION_PRECHARGE = 1003;
    public static final int NFC_ACTION_OBU_APPLY = 1004;
    public static final int NFC_ACTION_OBU_PRE_APPLY = 1005;
    public static final int NFC_ACTION_OBU_ACTIVE = 1006;
    public static final int NFC_ACTION_ETC_CHECK = 1007;
    public static final int NFC_ACTION_ACARD_POSTPONE = 1008;
    public static final int NFC_ACTION_CARD_DONOTHING = 1009;
    public static final int NFC_ACTION_CARD_UNLOCK = 1010;
    public static final int NFC_ACTION_CARD_VALID_CHANGE = 1011;
    public static final int NFC_ACTION_VEHICLE_INFO = 1012;
    public static final int NFC_ACTION_OBU_ACTIVE1 = 1013;

    private static final String TAG = "CardSDK";
    private static final String TEST_SERV_URL = "http://203.0.113.1:8082/sdhwmcfe/";
    private static final String PROD_SERV_URL = "http://203.0.113.2:8081/sdhwmcfe/";
    /**
     * This is the sole instance, created on the first call to instance() or getInstance(). Both
     * methods are synchronized on the class, so concurrent first calls still create a single
     * object.
     */
    private static CardSDK mXLPaySDK;
    /**
     * This static flag is set at the start of every doInBackground and cleared in onPostExecute or
     * onCancelled. Only onNewIntent consults it: a tag read is dropped while any task runs, but
     * the public async methods start new tasks regardless of it.
     */
    private static boolean action_is_running = false;
    /**
     * The path, host and port are filled only by setServerUrl, and are read by XLCheckCertSync and
     * XLNetRequestEx when they build native requests.
     */
    private String baseWorkspace, host;
    private int port;
    /**
     * Holds 0 after every setReaderMode call, whatever mode is passed in.
     */
    private int mRDMode = 0;
    private IActionCallback mActionCB = null;
    private PendingIntent mPendingIntent;
    /**
     * Holds the most recently started task; each async method replaces it with a new DoActionTask
     * and leaves the previous task alone.
     */
    private DoActionTask mActionTask = null;
    private Logger logger = Logger.getLogger(CardSDK.class);
    /**
     * The Sync order methods copy this code into their result map when SDKBussinessApi throws;
     * only setErrno changes it.
     */
    private int errno_ = 0;
    public static final String ACTION_ID_KEY = "ACTION_ID";
    public static final String ACTION_PARAMS_KEY = "ACTION_PARAMS";
    private Intent mNewIntent;
    private Parcelable mParcel;
    private NfcAdapter mNFCAdapter;
    /**
     * Volatile because the init runnable reads termID on a pool thread, while setTermID,
     * XLCheckCertSync or StartInitMonitor may write it from the caller's thread.
     */
    private volatile String termID = "";
    private volatile String userName3rd = "";
    /**
     * Starts at the test server; setServerUrl and StartInitMonitor can switch it to another
     * address.
     */
    private String serverUrl = TEST_SERV_URL;
    private Context appContext = null;
    /**
     * Sent as posid in the certificate request.
     */
    private String etcPosId = "95174000";
    private ExecutorService executorService;
    private String manufacturerName;
    /**
     * Volatile so that the init loop on the pool thread sees the write made by StopInitMonitor at
     * its next loop test.
     */
    private volatile Boolean stop = false;
    private IRoyalNewApi mEtcNewApi;

    /**
     * Private so that callers must go through getInstance. Calling setServerUrl here derives the
     * path, host and port from the default URL, so native requests work before any explicit
     * setServerUrl call.
     */
    private CardSDK() {
        // the native requests' path, host and port start from the default server too
        setServerUrl(serverUrl);
    }


    /**
     * Behaves exactly like getInstance and returns the same shared object.
     */
    @Deprecated
    public static final synchronized CardSDK instance() {
        if (null == mXLPaySDK) {
            mXLPaySDK = new CardSDK();
        }
        return mXLPaySDK;
    }

    public static final synchronized CardSDK getInstance() {
        if (null == mXLPaySDK) {
            mXLPaySDK = new CardSDK();
        }
        return mXLPaySDK;
    }

    /**
     * Must run before getPubKey and the other calls that read SharedPrefUtil. It initialises the
     * preference store first, because getAppId writes into it, and then copies the app id and key
     * from the manifest. Only the application context is kept, so an Activity passed in is not
     * held by the singleton.
     */
    public final void initContext(Context ctx) {
        appContext = ctx.getApplicationContext();
        SharedPrefUtil.init(this.appContext);
        getAppId();
        new VerifyApp(appContext);
    }

    /**
     * Reads the manifest meta-data of this package. If the lookup throws, for example because the
     * meta-data block is absent, the exception is only logged and nothing is stored, so getPubKey
     * later returns -2.
     */
    private void getAppId() {
        try {
            ApplicationInfo appInfo = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Log.e("getPackageName:", appContext.getPackageName());
            SharedPrefUtil.putString("cardSdkId", appInfo.metaData.getString("com.soldavan.card.appid"));
            SharedPrefUtil.putString("cardSdkKey", appInfo.metaData.getString("com.soldavan.card.appkey"));
        } catch (Exception e) {
            Log.e("cardSdk error:", e.toString());
            e.printStackTrace();
        }
    }

    public final String getEtcPosId() {
        return etcPosId;
    }

    @SuppressWarnings("all")
    public final Context getAppContext() {
        return this.appContext;
    }

    /**
     * The mode argument is overwritten at once, so both the stored mode and the return value are
     * always 0.
     */
    private final int setReaderMode(int mode) {
        this.mRDMode = mode;
        // 读卡模式固定为 0
        this.mRDMode = 0;
        return 0;
    }

    public final void logEnable(boolean enable) {
        Jni.logEnable(enable ? 1 : 0);
    }

    /**
     * Makes the URL end with '/' and then splits it: the path becomes baseWorkspace and the host
     * is kept. A missing port becomes 443 for https and 80 for any other scheme. For example,
     * https with no port and path /svc gives port 443 and baseWorkspace /svc/. Always returns 0; a
     * null url throws at endsWith.
     */
    public final int setServerUrl(String url) {
        serverUrl = url;
        if (!serverUrl.endsWith("/")) {
            serverUrl += "/";
        }
        // the native requests (certificate check, XLNetRequestEx) go to the same server
        Uri uri = Uri.parse(serverUrl);
        baseWorkspace = uri.getPath();
        host = uri.getHost();
        port = uri.getPort() != -1 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
        return 0;
    }

    public final String getServerUrl() {
        return serverUrl;
    }

    /**
     * Builds the version from a fixed prefix followed by the version string reported by the native
     * library.
     */
    public final String getSDKVersion() {
        return "V2.8.4." + Jni.getVersion();
    }

    public final void setLocalUri(String local_uri) {
        Jni.setLocalUri(local_uri);
    }

    public final String getPackageName() {
        if (appContext == null) return "";
        return appContext.getPackageName();
    }

    @SuppressWarnings("all")
    public final String getTermID() {
        // Falls back to the stored LOAD_TERM_ID, then to a fixed 12-character default. That
        // default is returned without being cached, so the preference is read again on each call
        // until an id is set.
        if (TextUtils.isEmpty(this.termID)) {
            this.termID = SharedPrefUtil.getString("LOAD_TERM_ID");
            if (TextUtils.isEmpty(this.termID)) {
                return "123456789011";
            }
        }
        return this.termID;
    }

    /**
     * Persists the id, so getTermID can restore it after the process restarts.
     */
    public final void setTermID(String inTermID) {
        this.termID = inTermID;
        SharedPrefUtil.putString("LOAD_TERM_ID", termID);
    }

    @SuppressWarnings("all")
    public final String getUserName3rd() {
        return this.userName3rd;
    }

    /**
     * Builds a PendingIntent that reopens this same activity class with SINGLE_TOP, so
     * foreground-dispatched tags arrive through onNewIntent instead of in a new instance. On API
     * 31 and later it must be FLAG_MUTABLE, because the system adds the tag extras to it. The
     * launching intent is then processed in case it already carries a tag. Call this before
     * enableDispatch, which needs both fields it sets.
     */
    public final void onNFCInit(Context ctx, Intent intent) {
        mNFCAdapter = NfcAdapter.getDefaultAdapter(ctx);
        Intent targetIntent = new Intent(ctx, ctx.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mPendingIntent = PendingIntent.getActivity(ctx, 0, targetIntent,
                Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        onNewIntent(intent);
    }

    /**
     * Looks up a local adapter rather than using the field, so it works before onNFCInit. Returns
     * -1 when the device has no NFC, 0 when NFC is disabled and 1 when it is enabled.
     */
    public final int getNFCStatus(Context context) {
        NfcAdapter mNFCAdapter = NfcAdapter.getDefaultAdapter(context);
        int result = -1;
        if (mNFCAdapter != null) {
            if (mNFCAdapter.isEnabled()) {
                result = 1;
            } else {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Intents without an NFC tag extra are ignored entirely. With a tag, the tag always goes to
     * CardManager, but only an ACTION_ID of NFC_ACTION_CARD_READ starts a task. A load id is left
     * to the cardLoad methods, and any other id, including the default 0, is only logged.
     */
    public final void onNewIntent(Intent newIntent) {
        mNewIntent = newIntent;
        Parcelable parcel = mNewIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (parcel != null) {
            mParcel = parcel;
            // CardManager receives the newest tag before any action is chosen, so it holds that
            // tag even when this intent starts nothing.
            CardManager.setNFCTagOnNewIntent(mParcel);

            int actionId = mNewIntent.getIntExtra(ACTION_ID_KEY, 0);
            String actionParams = mNewIntent.getStringExtra(ACTION_PARAMS_KEY);
            if (actionId == NFC_ACTION_CARD_READ) {
                // Drops this read rather than queueing it while another task is running.
                if (action_is_running) {
                    logger.i("The DoActionTask is running, please wait");
                    return;
                }
                logger.i("There is no DoActionTask is running, just do it now!");
                // Built without a handler, so the read result is delivered to mActionCB.
                mActionTask = new DoActionTask();
                logger.i("the ActonTask begin...");
                // The third slot stays null; doInBackground reads only the first two.
                String[] params = new String[3];
                params[0] = String.valueOf(actionId);
                params[1] = (actionParams == null) ? "" : actionParams;
                logger.i("DoActionTask params:%s,%s", params[0], params[1]);
                mActionTask.execute(params);
            } else if (actionId == NFC_ACTION_CARD_LOAD) {
                // 圈存不在此处处理
            } else {
                logger.e("NFC do nothing...");
            }
        }
    }

    /**
     * This legacy callback receives results only from tasks created without a handler.
     */
    public final void registerActionCallBack(IActionCallback cb) {
        this.mActionCB = cb;
    }

    /**
     * 卸载action回调
     */
    public final void unrgisterActionCallBack() {
        this.mActionCB = null;
    }

    /**
     * Does nothing until onNFCInit has set mNFCAdapter. Foreground dispatch must be enabled while
     * the activity is in the foreground and paired with disableDispatch.
     */
    public final void enableDispatch(Activity ac) {
        if (mNFCAdapter != null) {
            mNFCAdapter.enableForegroundDispatch(ac, mPendingIntent, CardManager.FILTERS, CardManager.TECHLISTS);
        }
    }

    public final void disableDispatch(Activity ac) {
        if (mNFCAdapter != null) {
            mNFCAdapter.disableForegroundDispatch(ac);
        }
    }

    public boolean isConnected() {
        return CardManager.isConnected();
    }

    /**
     * 检查本地业务配置是否更新
     *
     * @param check_type   更新配置类型
     * @param current_page 起始页
     * @return result  json数据
     */
    public String checkUpdate(int check_type, int current_page) {
        // Passes the request straight to SDKBussinessApi; the init runnable calls this with type 1
        // and page 1 as its first phase.
        return SDKBussinessApi.instance().checkUpdate(check_type, current_page);

    }

    /**
     * 同步检查证书
     *
     * @param inTermID
     * @param inUserName3rd
     * @param local_uri     [可选]
     * @return JSON{result:RET_VAL, desc:RET_DESC}
     */
    public final String XLCheckCertSync(String inTermID, String inUserName3rd, String local_uri) {
        // The result starts as ERR_JSON_EXCEPTION, which is the code both JSON failure paths below
        // report.
        int result = ERR_JSON_EXCEPTION;
        String desc = "";
        int err = 0;
        Response response = new Response();
        try {
            logger.i(">>> XLCheckCertSync E:inTermID:%s, inUserName3rd:%s, local_uri:%s", inTermID, inUserName3rd, local_uri);
            // An empty terminal id or user name fails at once with ERR_SDK_IN_PARAMS and makes no
            // network call.
            if (TextUtils.isEmpty(inTermID)) {
                err = ERR_SDK_IN_PARAMS;
                desc = "终端号为空";
                result = err;
            } else if (TextUtils.isEmpty(inUserName3rd)) {
                err = ERR_SDK_IN_PARAMS;
                desc = "用户名为空";
                result = err;
            } else {
                // Normalises the terminal id to at most 12 characters before formatting. For
                // example, "AB:CD:EF:01:23:45:67" loses its colons to become 14 characters and is
                // then cut to "ABCDEF012345".
                if (inTermID.contains(":")) {
                    inTermID = inTermID.replace(":", "");
                }
                if (inTermID.length() > 12) {
                    inTermID = inTermID.substring(0, 12);
                }
                // The formatted id replaces the instance termID that getTermID and the init
                // runnable use, with a fixed fallback if the formatter returns empty.
                this.termID = Util.parseStr(inTermID, 12, "0", true, true);
                if (TextUtils.isEmpty(this.termID)) {
                    this.termID = "A99999999999";
                }
                this.userName3rd = inUserName3rd;
                StringBuffer sBuf = new StringBuffer(baseWorkspace).append("ltkuser/boxverify");
                String inParams;
                JSONObject inParamObj = new JSONObject();
                try {
                    inParamObj.put("cardreaderno", termID);
                    inParamObj.put("username", userName3rd);
                    inParamObj.put("posid", etcPosId);

                } catch (JSONException e) {
                    e.printStackTrace();
                    desc = "请求数据异常";
                    response.setResult(result);
                    response.setDesc(desc);
                    logger.i("<<< XLCheckCertSync X:result:%d, Response:%s", result, response.toString());
                    return response.toString();
                }
                // The public key in SDKBussinessApi is set up before the native certificate
                // request is sent.
                SDKBussinessApi.instance().initPubKey();
                inParams = inParamObj.toString();
                // Makes a blocking native request to the configured host and port on the path
                // baseWorkspace plus ltkuser/boxverify. The length passed is the body's character
                // count.
                String resStr = Jni.XLGetOnLineCert(host, port, sBuf.toString(), inParams, inParams.length());
                JSONObject resJson;
                try {
                    resJson = new JSONObject(resStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    desc = "解析响应数据异常";
                    response.setResult(result);
                    response.setDesc(desc);
                    logger.i("<<< XLCheckCertSync X:result:%d, Response:%s", result, response.toString());
                    return response.toString();
                }
                // A response that lacks result reads as -9, and one that lacks desc gets a fixed
                // placeholder text.
                result = resJson.optInt("result", -9);
                desc = resJson.optString("desc", "defult");
            }
        } catch (Exception e) {
            e.printStackTrace();
            err = ERR_GET_CERT;
            desc = e.getMessage();
            result = err;
        }
        response.setResult(result);
        response.setDesc(desc);

        logger.i("<<< XLCheckCertSync X:result:%d, Response:%s", result, response.toString());
        return response.toString();
    }

    /**
     * Sends a generic native request on the path baseWorkspace plus opType, using the host and
     * port set by setServerUrl. inParam must be non-null, because its length is taken.
     */
    public final String XLNetRequestEx(int type, String opType, String inParam) {
        StringBuffer sBuf = new StringBuffer(baseWorkspace).append(opType);
        return Jni.XLNetRequestEx(type, this.host, this.port, sBuf.toString(), inParam, inParam.length());
    }

    /**
     * 联机查询
     *
     * @param cardNo 卡号
     * @return JSON 查询结果
     */
    public String onLineQuery(String cardNo) {
        return SDKBussinessApi.instance().onLineQuery(cardNo);
    }

    /**
     * 联机查询可圈存金额
     *
     * @param res 卡片信息，查询成功时写入可圈存金额
     * @return 查询结果码，0 表示成功
     */
    public int queryLoadAmount(EtcCardBean res) {
        // When result is 0, stores the sum of storemoney and adjustmoney into res, in fen as the
        // log shows; for example "5000" and "-200" give loadAmount "4800". A non-zero result
        // copies desc into the remark. The return value is the server's result, or -1 when the
        // response is not JSON.
        String ret = SDKBussinessApi.instance().onLineQuery(res.getCardNo());
        Log.i(TAG, String.format("卡号：%s 联机查询返回：%s", res.getCardNo(), ret));
        int result = -1;
        try {
            JSONObject object = new JSONObject(ret);
            result = object.optInt("result", -2);


            if (result == 0) {
                JSONObject data = object.getJSONObject("data");
                String storeMoney = data.getString("storemoney");
                String adjustmoney = data.getString("adjustmoney");
                int electAmount = Integer.parseInt(storeMoney) + Integer.parseInt(adjustmoney);

                Log.i(TAG, String.format("卡片： %s，车辆: %s, 可圈存金额: %d 分", res.getCardNo(), res.getVlp(), electAmount));

                // 保存结果
                res.setLoadAmount(String.valueOf(electAmount));
            } else {
                // 查询失败
                String desc = object.getString("desc");
                String err = String.format("查询可圈存金额失败: %s(%d)", desc, result);
                res.setRemark(desc);
                Log.e(TAG, err);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "查询可圈存金额异常：" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "查询可圈存金额异常：" + e.getMessage());
        }

        return result;
    }

    /**
     * 异步圈存, 老的重载
     *
     * @param data
     * @return 0：操作成功<0：传入参数异常
     */
    @Deprecated
    public int cardLoad(String data) {
        // On this deprecated path the task has no handler, so doInBackground refuses the load with
        // result -3 and reports the failure to mActionCB.
        this.mActionTask = new DoActionTask();
        logger.i("the cardLoad ActonTask begin...");
        String[] params = new String[2];
        params[0] = String.valueOf(NFC_ACTION_CARD_LOAD);
        // Parses only to validate the input; malformed JSON returns -3 before any task starts.
        try {
            JSONObject object = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return -3;
        }
        params[1] = data;
        logger.i("DoActionTask cardLoad params:%s,%s", params[0], params[1]);
        this.mActionTask.execute(params);
        return 0;
    }

    /**
     * 异步圈存 新增重载
     *
     * @param data
     * @return 0：操作成功<0：传入参数异常
     */
    public int cardLoad(String data, int seekCardTime, CardSDKAsyncResponseHandler callback) {
        // The seek time is stored in CardManager before the task starts, so the load uses it while
        // searching for a card. Returns 0 once the task is queued; the outcome arrives on
        // callback.
        this.mActionTask = new DoActionTask(callback);
        CardManager.setSeekCardTime(seekCardTime);
        logger.i("the cardLoad ActonTask begin...");
        String[] params = new String[2];
        params[0] = String.valueOf(NFC_ACTION_CARD_LOAD);
        try {
            JSONObject object = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return -3;
        }
        params[1] = data;
        logger.i("DoActionTask new cardLoad params:%s,%s", params[0], params[1]);
        this.mActionTask.execute(params);
        return 0;
    }

    /**
     * Builds the load request from the bean, using its card number, its amount and a newly
     * generated serial number.
     */
    public int cardLoad(EtcCardBean etcBean, int seekCardTime, CardSDKAsyncResponseHandler callback) {
        this.mActionTask = new DoActionTask(callback);
        CardManager.setSeekCardTime(seekCardTime);
        logger.i("the cardLoad ActonTask begin...");
        String[] params = new String[2];
        params[0] = String.valueOf(NFC_ACTION_CARD_LOAD);

        JSONObject inParams = new JSONObject();
        String data = "";
        try {
            inParams.put("cardno", etcBean.getCardNo());
            inParams.put("loadamount", etcBean.getLoadAmount());
            // The serial is the current time in milliseconds followed by a value from 100000 to
            // 999999, since (d*9+1)*100000 spans [100000, 1000000) for d in [0,1). The
            // concatenation, typically 19 digits, goes to StringTools.parseStr with width 20 and
            // fill "0".
            double d = Math.random();
            int randomResult = (int) ((d * 9 + 1) * 100000);
            String wasteSn = String.format(Locale.CHINA, "%d%d", System.currentTimeMillis(), randomResult);
            inParams.put("wastesn", String.format(Locale.CHINA, "%s", StringTools.parseStr(wasteSn, 20, "0", true, true)));
            data = inParams.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return -3;
        }
        Log.i(TAG, "圈存参数:" + data);
        params[1] = data;
        logger.i("DoActionTask new cardLoad params:%s,%s", params[0], params[1]);
        this.mActionTask.execute(params);
        return 0;
    }

    /**
     * 异步obu发行校验
     *
     * @param data
     * @return 0：操作成功<0：传入参数异常
     */
    public int obuActive(String data, int seekCardTime, CardSDKAsyncResponseHandler callback) {
        // Follows the same pattern as the card load: validate the JSON, store the seek time, then
        // run NFC_ACTION_OBU_APPLY, which calls CardManager.obuApply with the handler.
        this.mActionTask = new DoActionTask(callback);
        CardManager.setSeekCardTime(seekCardTime);
        logger.i("the cardLoad ActonTask begin...");
        String[] params = new String[2];
        params[0] = String.valueOf(NFC_ACTION_OBU_APPLY);
        try {
            JSONObject object = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return -3;
        }
        params[1] = data;
        logger.i("DoActionTask new cardLoad params:%s,%s", params[0], params[1]);
        this.mActionTask.execute(params);
        return 0;
    }

    /**
     * 异步obu预发行
     *
     * @param data
     * @return 0：操作成功<0：传入参数异常
     */
    public int obuPreActive(String data, int seekCardTime, CardSDKAsyncResponseHandler callback) {
        // Runs NFC_ACTION_OBU_PRE_APPLY, which doInBackground sends to
        // CardManager.obuApplyPreActive.
        this.mActionTask = new DoActionTask(callback);
        CardManager.setSeekCardTime(seekCardTime);
        logger.i("the cardLoad ActonTask begin...");
        String[] params = new String[2];
        params[0] = String.valueOf(NFC_ACTION_OBU_PRE_APPLY);
        try {
            JSONObject object = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return -3;
        }
        params[1] = data;
        logger.i("DoActionTask new cardLoad params:%s,%s", params[0], params[1]);
        this.mActionTask.execute(params);
        return 0;
    }

    /**
     * obu二次激活
     *
     * @param data
     * @return 0：操作成功<0：传入参数异常
     */
    public int obuSecondActive(String data, int seekCardTime, CardSDKAsyncResponseHandler callback) {
        // Runs NFC_ACTION_OBU_ACTIVE, which doInBackground sends to CardManager.obuSecondActive.
        this.mActionTask = new DoActionTask(callback);
        CardManager.setSeekCardTime(seekCardTime);
        logger.i("the cardLoad ActonTask begin...");
        String[] params = new String[2];
        params[0] = String.valueOf(NFC_ACTION_OBU_ACTIVE);
        try {
            JSONObject object = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return -3;
        }
        params[1] = data;
        logger.i("DoActionTask new cardLoad params:%s,%s", params[0], params[1]);
        this.mActionTask.execute(params);
        return 0;
    }

    /**
     * obu二次激活（快速）
     *
     * @param data         JSON 参数
     * @param seekCardTime
     * @param callback
     * @return 0：操作成功<0：传入参数异常
     */
    public int obuSecondActiveFast(String data, int seekCardTime, CardSDKAsyncResponseHandler callback) {
        // Runs NFC_ACTION_OBU_ACTIVE1, which doInBackground sends to
        // CardManager.obuSecondActiveFast.
        this.mActionTask = new DoActionTask(callback);
        CardManager.setSeekCardTime(seekCardTime);
        logger.i("the cardLoad ActonTask begin...");
        String[] params = new String[2];
        params[0] = String.valueOf(NFC_ACTION_OBU_ACTIVE1);
        try {
            JSONObject object = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return -3;
        }
        params[1] = data;
        logger.i("DoActionTask new cardLoad params:%s,%s", params[0], params[1]);
        this.mActionTask.execute(params);
        return 0;
    }

    /**
     * ETC检测
     *
     * @param data
     * @param seekCardTime
     * @param callback
     * @return 0：操作成功<0：传入参数异常
     */
    public int checkETC(String data, int seekCardTime, CardSDKAsyncResponseHandler callback) {
        // Runs NFC_ACTION_ETC_CHECK, which doInBackground sends to CardManager.checkETC.
        this.mActionTask = new DoActionTask(callback);
        CardManager.setSeekCardTime(seekCardTime);
        logger.i("the cardLoad ActonTask begin...");
        String[] params = new String[2];
        params[0] = String.valueOf(NFC_ACTION_ETC_CHECK);
        try {
            JSONObject object = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return -3;
        }
        params[1] = data;
        logger.i("DoActionTask new cardLoad params:%s,%s", params[0], params[1]);
        this.mActionTask.execute(params);
        return 0;
    }

    /**
     * 检测车辆信息一致性
     *
     * @param data         JSON 参数
     * @param seekCardTime
     * @param callback
     * @return 0：操作成功<0：传入参数异常
     */
    public int checkVehicleInfo(String data, int seekCardTime, CardSDKAsyncResponseHandler callback) {
        // Runs NFC_ACTION_VEHICLE_INFO, which doInBackground sends to
        // CardManager.checkVehicleInfo.
        this.mActionTask = new DoActionTask(callback);
        CardManager.setSeekCardTime(seekCardTime);
        logger.i("the cardLoad ActonTask begin...");
        String[] params = new String[2];
        params[0] = String.valueOf(NFC_ACTION_VEHICLE_INFO);
        try {
            JSONObject object = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return -3;
        }
        params[1] = data;
        logger.i("DoActionTask new cardLoad params:%s,%s", params[0], params[1]);
        this.mActionTask.execute(params);
        return 0;
    }

    /**
     * 卡片延期
     *
     * @param seekCardTime
     * @param callback
     * @return 0：操作成功
     */
    public int cardPostPone(int seekCardTime, CardSDKAsyncResponseHandler callback) {
        // Takes no JSON input: params[1] stays null, and the postpone branch never reads it.
        this.mActionTask = new DoActionTask(callback);
        CardManager.setSeekCardTime(seekCardTime);
        logger.i("the cardPostPone ActonTask begin...");
        String[] params = new String[2];
        params[0] = String.valueOf(NFC_ACTION_ACARD_POSTPONE);
        this.mActionTask.execute(params);
        return 0;
    }

    /**
     * 卡片解锁
     *
     * @param seekCardTime
     * @param callback
     * @return 0：操作成功
     */
    public int cardUnLock(int seekCardTime, CardSDKAsyncResponseHandler callback) {
        // Also leaves params[1] null; the unlock branch passes only the handler to
        // CardManager.cardUnLock.
        this.mActionTask = new DoActionTask(callback);
        CardManager.setSeekCardTime(seekCardTime);
        logger.i("the cardPostPone ActonTask begin...");
        String[] params = new String[2];
        params[0] = String.valueOf(NFC_ACTION_CARD_UNLOCK);
        this.mActionTask.execute(params);
        return 0;
    }

    /**
     * Runs NFC_ACTION_CARD_VALID_CHANGE, which doInBackground sends to CardManager.cardValidChange
     * after the same JSON check.
     */
    public int cardValidChange(String data, int seekCardTime, CardSDKAsyncResponseHandler callback) {
        this.mActionTask = new DoActionTask(callback);
        CardManager.setSeekCardTime(seekCardTime);
        logger.i("the cardLoad ActonTask begin...");
        String[] params = new String[2];
        params[0] = String.valueOf(NFC_ACTION_CARD_VALID_CHANGE);
        try {
            JSONObject object = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return -3;
        }
        params[1] = data;
        logger.i("DoActionTask new cardLoad params:%s,%s", params[0], params[1]);
        this.mActionTask.execute(params);
        return 0;
    }

    /**
     * 异步订单支付
     *
     * @param data
     * @return 0：操作成功<0：传入参数异常
     */
    public int submitOrderAsync(String data) {
        // Starts the private precharge action, whose branch only logs. The empty result is then
        // reported through parseResult as a failure to mActionCB.
        mActionTask = new DoActionTask();
        logger.i("the orderPay ActonTask begin...");
        String[] params = new String[2];
        params[0] = String.valueOf(NFC_ACTION_PRECHARGE);
        try {
            JSONObject object = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return -3;
        }
        params[1] = data;
        logger.i("DoActionTask orderPay params:%s,%s", params[0], params[1]);
        this.mActionTask.execute(params);
        return 0;
    }

    /**
     * 同步订单支付
     *
     * @param req
     * @return 结果集，失败时含 result 与 desc
     */
    public Map<String, Object> submitOrderSync(String req) {
        // If MyException is thrown, the map is still the empty map created here and is filled with
        // errno_ and the exception message; otherwise the caller gets the map returned by
        // SDKBussinessApi.
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            map = SDKBussinessApi.instance().submitOrder(req);
        } catch (MyException e1) {
            e1.printStackTrace();
            map.put("result", this.errno_);
            map.put("desc", e1.getMessage());
        }
        return map;
    }

    /**
     * 提交圈存支付
     *
     * @param data
     * @return 结果集，失败时含 result、order_no 与 desc
     */
    public Map<String, Object> toRechargeSync(String data) {
        // The failure map also carries an empty order_no, so callers can read that key whether or
        // not the call succeeded.
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            map = SDKBussinessApi.instance().notifyPayToRecharge(data);
        } catch (MyException e1) {
            e1.printStackTrace();
            map.put("result", this.errno_);
            map.put("order_no", "");
            map.put("desc", e1.getMessage());
        }
        return map;
    }

    /**
     * 充值订单查询
     *
     * @param data
     * @return 结果集，失败时含 result 与 desc
     */
    public Map<String, Object> CheckRechargeStatusSync(String data) {
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            map = SDKBussinessApi.instance().checkRechargeOrder(data);
        } catch (MyException e1) {
            e1.printStackTrace();
            map.put("result", this.errno_);
            map.put("desc", e1.getMessage());
        }
        return map;
    }

    /**
     * 订单查询
     *
     * @param data
     * @return JSON 查询结果
     */
    public String querySingleOrderSync(String data) {
        return SDKBussinessApi.instance().querySingleOrderSync(data);
    }

    /**
     * 返回 errno
     */
    public int getErrno() {
        return this.errno_;
    }

    /**
     * Sets the code that the Sync methods report when SDKBussinessApi throws.
     */
    public void setErrno(int errno) {
        synchronized (this) {
            this.errno_ = errno;
        }
    }


    @SuppressWarnings("unchecked")
    protected class DoActionTask extends AsyncTask<String, Integer, String> {
        private int action_id = 0;
        private String action_params = "";
        private XLResponseHandlerInterface mRespHandler = null;

        public DoActionTask() {
            this.mRespHandler = null;
        }

        public DoActionTask(XLResponseHandlerInterface callback) {
            this.mRespHandler = callback;
        }

        /**
         * Runs on the main thread before the background work, so the handler's start message comes
         * before any CardManager call.
         */
        @Override
        protected void onPreExecute() {
            if (this.mRespHandler != null) {
                this.mRespHandler.sendStartMessage();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Marks the SDK busy before any card work, so onNewIntent drops reads that arrive
            // meanwhile.
            action_is_running = true;
            // params[0] must be a numeric string; every caller builds it with String.valueOf of an
            // action id.
            this.action_id = Integer.parseInt(params[0]);
            String res = "";
            switch (this.action_id) {
                case NFC_ACTION_CARD_READ: {
                    try {
                        res = CardManager.offLineRead();
                    } catch (MyException e) {
                        e.printStackTrace();
                        Response response = new Response();
                        response.setResult(-2);
                        response.setDesc(e.getMessage());
                        return response.toString();
                    }
                    break;
                }
                case NFC_ACTION_CARD_LOAD: {
                    try {
                        // Every branch except read and precharge needs a handler, because
                        // CardManager receives it. Without one the branch fails with -3 and its
                        // own message.
                        if (this.mRespHandler == null) {
                            throw new MyException("请使用新的圈存接口进行圈存");
                        }
                        res = CardManager.load(params[1], this.mRespHandler);
                    } catch (MyException e) {
                        e.printStackTrace();
                        Response response = new Response();
                        response.setResult(-3);
                        response.setDesc(e.getMessage());
                        return response.toString();
                    }
                    break;

                }
                case NFC_ACTION_PRECHARGE: {
                    logger.e("this func is deprecated");
                    break;
                }
                case NFC_ACTION_OBU_APPLY: {
                    try {
                        if (this.mRespHandler == null) {
                            throw new MyException("obu二发异常");
                        }
                        res = CardManager.obuApply(params[1], this.mRespHandler);
                    } catch (MyException e) {
                        e.printStackTrace();
                        Response response = new Response();
                        response.setResult(-3);
                        response.setDesc(e.getMessage());
                        return response.toString();
                    }
                    break;

                }
                case NFC_ACTION_OBU_PRE_APPLY: {
                    try {
                        if (this.mRespHandler == null) {
                            throw new MyException("obu二发异常");
                        }
                        res = CardManager.obuApplyPreActive(params[1], this.mRespHandler);
                    } catch (MyException e) {
                        e.printStackTrace();
                        Response response = new Response();
                        response.setResult(-3);
                        response.setDesc(e.getMessage());
                        return response.toString();
                    }
                    break;

                }
                case NFC_ACTION_OBU_ACTIVE: {
                    try {
                        if (this.mRespHandler == null) {
                            throw new MyException("obu二次激活异常");
                        }
                        res = CardManager.obuSecondActive(params[1], this.mRespHandler);
                    } catch (MyException e) {
                        e.printStackTrace();
                        Response response = new Response();
                        response.setResult(-3);
                        response.setDesc(e.getMessage());
                        return response.toString();
                    }
                    break;

                }

                case NFC_ACTION_ETC_CHECK: {
                    try {
                        if (this.mRespHandler == null) {
                            throw new MyException("ETC检测异常");
                        }
                        res = CardManager.checkETC(params[1], this.mRespHandler);
                    } catch (MyException e) {
                        e.printStackTrace();
                        Response response = new Response();
                        response.setResult(-3);
                        response.setDesc(e.getMessage());
                        return response.toString();
                    }
                    break;

                }
                case NFC_ACTION_ACARD_POSTPONE: {
                    try {
                        if (this.mRespHandler == null) {
                            throw new MyException("卡片延期异常");
                        }
                        res = CardManager.cardPostPone(this.mRespHandler);
                    } catch (MyException e) {
                        e.printStackTrace();
                        Response response = new Response();
                        response.setResult(-3);
                        response.setDesc(e.getMessage());
                        return response.toString();
                    }
                    break;

                }
                case NFC_ACTION_CARD_UNLOCK: {
                    try {
                        if (this.mRespHandler == null) {
                            throw new MyException("卡片解锁异常");
                        }
                        res = CardManager.cardUnLock(this.mRespHandler);
                    } catch (MyException e) {
                        e.printStackTrace();
                        Response response = new Response();
                        response.setResult(-3);
                        response.setDesc(e.getMessage());
                        return response.toString();
                    }
                    break;

                }
                case NFC_ACTION_CARD_VALID_CHANGE: {
                    try {
                        if (this.mRespHandler == null) {
                            throw new MyException("卡片有效期变更异常");
                        }
                        res = CardManager.cardValidChange(params[1], this.mRespHandler);
                    } catch (MyException e) {
                        e.printStackTrace();
                        Response response = new Response();
                        response.setResult(-3);
                        response.setDesc(e.getMessage());
                        return response.toString();
                    }
                    break;

                }
                case NFC_ACTION_VEHICLE_INFO: {
                    try {
                        if (this.mRespHandler == null) {
                            throw new MyException("ETC检测异常");
                        }
                        res = CardManager.checkVehicleInfo(params[1], this.mRespHandler);
                    } catch (MyException e) {
                        e.printStackTrace();
                        Response response = new Response();
                        response.setResult(-3);
                        response.setDesc(e.getMessage());
                        return response.toString();
                    }
                    break;

                }

                case NFC_ACTION_OBU_ACTIVE1: {
                    try {
                        if (this.mRespHandler == null) {
                            throw new MyException("obu二次激活异常");
                        }
                        res = CardManager.obuSecondActiveFast(params[1], this.mRespHandler);
                    } catch (MyException e) {
                        e.printStackTrace();
                        Response response = new Response();
                        response.setResult(-3);
                        response.setDesc(e.getMessage());
                        return response.toString();
                    }
                    break;

                }
                // Unknown ids, such as NFC_ACTION_CARD_DONOTHING, leave the result empty.
                default:
                    break;
            }
            // The result is empty when no branch set it, and parseResult treats that as a failure.
            return res;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            action_is_running = false;
        }

        /**
         * The busy flag is cleared here only after the result has been dispatched.
         */
        @Override
        protected void onPostExecute(String s) {

            if (!this.isCancelled()) {
                logger.e("Task execute res:%s", s);
                parseResult(s);
                action_is_running = false;
                logger.i("the ActonTask execute end...");
            } else {
                if (this.mRespHandler != null) {
                    logger.i("调用新的回调函数处理...");
                    this.mRespHandler.sendFailureMessage("{\"result\":-1,\"desc\":'Task is Canceled',\"data\":''}");
                } else {
                    if (mActionCB != null) {
                        mActionCB.onFailed(this.action_id, "{\"result\":-1,\"desc\":'Task is Canceled',\"data\":''}");
                    }
                }
            }

        }

        /**
         * An empty or null result goes to failure unchanged, a non-zero result goes to failure and
         * result 0 goes to success. optInt without a default yields 0, so a JSON object that lacks
         * result is reported as success. Unparsable text sends a fixed failure JSON to the handler
         * but an empty string to mActionCB.
         */
        private void parseResult(String jsonRes) {
            if (jsonRes == null || jsonRes.equals("")) {
                if (this.mRespHandler != null) {
                    logger.i("调用新的回调函数处理...");
                    this.mRespHandler.sendFailureMessage(jsonRes);
                } else {
                    if (mActionCB != null) {
                        mActionCB.onFailed(this.action_id, jsonRes);
                    }
                }
                return;
            }
            try {
                JSONObject rep_json = new JSONObject(jsonRes);
                int result = rep_json.optInt("result");
                if (result != 0) {
                    if (this.mRespHandler != null) {
                        logger.i("调用新的回调函数处理...");
                        this.mRespHandler.sendFailureMessage(jsonRes);
                    } else {
                        if (mActionCB != null) {
                            mActionCB.onFailed(this.action_id, jsonRes);
                        } else {
                            logger.e("mActionCB is null");
                        }
                    }
                } else {
                    if (this.mRespHandler != null) {
                        logger.i("调用新的回调函数处理...");
                        this.mRespHandler.sendSuccessMessage(jsonRes);
                    } else {
                        if (mActionCB != null) {
                            mActionCB.onSuccess(this.action_id, jsonRes);
                        } else {
                            logger.e("onSuccess mActionCB is null");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                logger.e("解析返回结果JSON异常:%s", jsonRes);
                if (this.mRespHandler != null) {
                    logger.i("调用新的回调函数处理...");
                    this.mRespHandler.sendFailureMessage("{\"result\":-1,\"desc\":'解析结果异常',\"data\":''}");
                } else {
                    if (mActionCB != null) {
                        mActionCB.onFailed(this.action_id, "");
                    }
                }
            }
        }

    }

    public String getPosParams(String params) {
        return SDKBussinessApi.instance().getPosParamSync(params);
    }

    /**
     * Needs the app id and key that initContext stored; without them it returns -2 and sends no
     * request. When the first answer is 1015, it asks once more. Returns the last parsed result,
     * or -1 if the first response is not JSON.
     */
    public int getPubKey() {
        if (TextUtils.isEmpty(SharedPrefUtil.getString("cardSdkId"))
                || TextUtils.isEmpty(SharedPrefUtil.getString("cardSdkKey"))) {
            Log.e("cardSdk:", "请配置appid,appkey");
            return -2;
        } else {
            int result = -1;
            // 获取公钥
            String obuPubKeyRes = SDKBussinessApi.instance().getPubKeySync();
            try {
                result = new JSONObject(obuPubKeyRes).optInt("result");
                if (result == 1015) {
                    obuPubKeyRes = SDKBussinessApi.instance().getPubKeySync();
                    result = new JSONObject(obuPubKeyRes).optInt("result");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return result;
        }

    }


    /**
     * 设备认证
     *
     * @param authType
     * @param getAuthtoken
     * @return 认证结果码
     */
    public int getDeviceAuth(String authType, String getAuthtoken) {
        // 获取公钥
        int result = getPubKey();
        // Makes two attempts at the public key; if the second also fails, the method returns -2
        // before doing anything else.
        if (result != 0) {
            result = getPubKey();
            if (result != 0) return -2;
        }

        // 补交未完成的二次激活提交
        if (!TextUtils.isEmpty(SharedPrefUtil.getString("request_id"))) {
            // Replays a second-activation submission left pending in preferences. request_id is
            // cleared only when the server answers 0, so a failed replay is tried again at the
            // next authentication. This result is overwritten below when a token is given.
            String resSec = SDKBussinessApi.instance().obuSecondCommit(SharedPrefUtil.getString("request_id"), SharedPrefUtil.getString("obu_id"), SharedPrefUtil.getString("status"), SharedPrefUtil.getString("status_desc"));
            try {
                result = new JSONObject(resSec).optInt("result");
                // kept for the next authentication until the server takes it
                if (result == 0) {
                    SharedPrefUtil.putString("request_id", "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Copies the saved load validations, which are resent one by one.
        List<String> saveList = new ArrayList<>();
        saveList.addAll(SharedPrefUtil.getListData());
        // the validations that could not be resubmitted stay saved for the next authentication
        List<String> unsent = new ArrayList<>();

        if (saveList.size() != 0) {
            for (int i = 0; i < saveList.size(); i++) {
                try {
                    SDKBussinessApi.instance().cardLoadValidationRepeat(saveList.get(i).toString());
                } catch (MyException e) {
                    e.printStackTrace();
                    unsent.add(saveList.get(i));
                }
                // After the last item, the saved list is cleared and only the items that threw are
                // saved again. An empty list skips this step entirely.
                if (i == saveList.size() - 1) {
                    SharedPrefUtil.clearList(saveList);
                    SharedPrefUtil.saveArray(unsent);
                }
            }
        }

        // Without a token, the replays above still run and the method returns -9.
        if (!TextUtils.isEmpty(getAuthtoken)) {
            String resData = SDKBussinessApi.instance().getDeviceAuth(authType, getAuthtoken);
            try {
                JSONObject dataObj = new JSONObject(resData);
                result = dataObj.optInt("result");
                String desc = dataObj.optString("desc");
                // Results 0 and 2 both count as success and lead to the returned token being
                // stored under authtoken; any other result is returned unchanged.
                if (result == 0 || result == 2) {
                    String data = dataObj.optString("data");
                    JSONObject JSONObject = new JSONObject(data);
                    String authtoken = JSONObject.optString("token");
                    // 存储authtoken 用于二次接口请求
                    if (authType.equals("3") || authType.equals("2")) {
                        SharedPrefUtil.putString("authtoken", authtoken);
                    } else {
                        String mac = JSONObject.optString("mac");
                        String random = dataObj.optString("random");
                        if (TextUtils.isEmpty(mac)) return -6;
                        SharedPrefUtil.putString("authtoken", authtoken);
                        // Result 2 with a connected tag takes the tag out of verified mode.
                        // Otherwise a tag is required, and it receives the mac as its verification
                        // key plus the random value from the outer response.
                        Iso7816.Tag tag = CardManager.getTag();
                        if (result == 2 && tag != null) {
                            tag.setDevType(false);
                        } else {
                            if (tag == null || TextUtils.isEmpty(mac)) {
                                return -6;
                            }
                            tag.setDevType(true);
                            tag.setDevVerKey(mac);
                            tag.setRandom(random);
                        }
                    }
                    return result;
                } else {
                    logger.e("在线验证设备失败:%s", desc);
                    return result;
                }
            } catch (JSONException e) {
                Log.e("在线验证设备失败:%s", e.toString());
                e.printStackTrace();
                // A parse failure of either the outer JSON or the data JSON gives -2.
                return -2;
            }
        } else {
            return -9;
        }
    }

    /**
     * 扣费提交
     *
     * @return JSON 结果
     */
    public String cardConsume(String orderid, String extra, int extra2, String extra3, String cardNo, int businessType, int extra4, String plateColors, String cardName) {
        // Makes a single key attempt; on failure it returns JSON with code, data and message keys
        // instead of the result and desc shape that Response uses.
        int result = getPubKey();
        if (result != 0) {
            JSONObject cardConsume = new JSONObject();
            try {
                cardConsume.put("code", String.valueOf(result));
                cardConsume.put("data", "");
                cardConsume.put("message", "获取公钥失败");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return cardConsume.toString();
        }
        return SDKBussinessApi.instance().cardConsume(orderid, extra, extra2, extra3, cardNo, businessType, extra4, plateColors, cardName);
    }

    /**
     * 车辆信息验证
     *
     * @param vlp
     * @return
     */
    public String getVehicleInfo(String vlp, String plateColor) {
        // Uses the same single key attempt and the same code, data and message failure shape as
        // cardConsume.
        int result = getPubKey();
        if (result != 0) {
            JSONObject cardConsume = new JSONObject();
            try {
                cardConsume.put("code", String.valueOf(result));
                cardConsume.put("data", "");
                cardConsume.put("message", "获取公钥失败");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return cardConsume.toString();
        }
        return SDKBussinessApi.instance().vehicleInfoCheck1(vlp, plateColor);
    }

    /**
     * 补办ETC车牌查询
     *
     * @param cardNo
     * @param cardInfo  获取到的卡信息
     * @return
     */
    public String getBCardQuery(String cardNo, String cardInfo) {
        // 获取公钥
        int result = getPubKey();
        // Tries the key twice; after a second failure, the reported result comes from a third
        // getPubKey call.
        Response response = new Response();
        if (result != 0) {
            result = getPubKey();
            if (result != 0) {
                response.setResult(getPubKey());
                response.setDesc("获取公钥失败");
                return response.toString();
            }
        }
        return SDKBussinessApi.instance().getBCardQuery(cardNo, cardInfo);
    }

    /**
     * ETC车卡外绑/换绑
     *
     * @param qrCodeStr
     * @param cardNo    卡号
     */
    public String cardLose(String qrCodeStr, String cardNo) {
        // Uses the same two-attempt key check as getBCardQuery; note that cardNo and qrCodeStr are
        // passed to SDKBussinessApi in swapped order.
        int result = getPubKey();
        Response response = new Response();
        if (result != 0) {
            result = getPubKey();
            if (result != 0) {
                response.setResult(getPubKey());
                response.setDesc("获取公钥失败");
                return response.toString();
            }
        }
        return SDKBussinessApi.instance().cardLose(cardNo, qrCodeStr);
    }

    /**
     * OBU 校验
     * <p>
     * orderId 订单号
     * ETCCardNo   ETC卡 卡号
     * obuId  obu编号
     *
     * @return
     */
    public String obuCheck(String orderId, String ETCCardNo, String ETCType, String isPlt, String obuId) {
        // A key failure after two attempts gives -1, and an empty obuId gives -5 before any
        // request is sent.
        Response response = new Response();
        int result = getPubKey();
        if (result != 0) {
            result = getPubKey();
            if (result != 0) {
                response.setResult(-1);
                response.setDesc("获取公钥失败");
                return response.toString();
            }
        }
        if (TextUtils.isEmpty(obuId)) {
            response.setResult(-5);
            response.setDesc("obuId不能为空!");
            return response.toString();
        }

        // A confirmation saved under saveType from an earlier card issue, OBU write or OBU
        // activation is sent before the new check. An unknown saveType or an empty reply gives
        // -101, a non-zero reply -103 and unparsable JSON -102. Each of these leaves saveType set,
        // so the next call retries the confirmation.
        if (!TextUtils.isEmpty(SharedPrefUtil.getString("saveType"))) {
            String resObu = null;
            if (SharedPrefUtil.getString("saveType").equals("card")) {
                resObu = SDKBussinessApi.instance().aCardConfirm(SharedPrefUtil.getString("orderId"), SharedPrefUtil.getString("cardNo"), SharedPrefUtil.getString("issueSn"), SharedPrefUtil.getString("issueResult"), SharedPrefUtil.getString("cardDate"));
            } else {
                if (SharedPrefUtil.getString("saveType").equals("obu")) {
                    resObu = SDKBussinessApi.instance().obuNotice(SharedPrefUtil.getString("orderId"), SharedPrefUtil.getString("write_flag"));
                } else if (SharedPrefUtil.getString("saveType").equals("obuActive")) {
                    resObu = SDKBussinessApi.instance().obuActivateNotice(SharedPrefUtil.getString("orderId"), SharedPrefUtil.getString("obuId"), SharedPrefUtil.getString("status"), SharedPrefUtil.getString("statusDesc"));
                }
            }
            if (TextUtils.isEmpty(resObu)) {
                response.setResult(-101);
                response.setDesc("确认上送异常!");
                return response.toString();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(resObu);
                    result = jsonObject.optInt("result");
                    if (result != 0) {
                        response.setResult(-103);
                        response.setDesc(jsonObject.optString("desc"));
                        return response.toString();
                    } else {
                        // If the pending confirmation was an activation for this same orderId, the
                        // check is skipped with 130007. Any other confirmed entry clears saveType,
                        // and the new check goes ahead.
                        if (SharedPrefUtil.getString("orderId").equals(orderId) && SharedPrefUtil.getString("saveType").equals("obuActive")) {
                            response.setResult(130007);
                            response.setDesc("设备已激活!");
                            return response.toString();
                        } else {
                            SharedPrefUtil.putString("saveType", "");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    response.setResult(-102);
                    response.setDesc("确认上送解析异常!");
                    return response.toString();
                }
            }
        }

        // Result 0 or 2 records the returned order_id under obuOrderId and sets up the tag the
        // same way getDeviceAuth does; any other result is returned with the server's desc.
        String obuRes = SDKBussinessApi.instance().obuCheck(orderId, ETCCardNo, ETCType, isPlt, obuId);
        Log.e("obucheck", obuRes);
        try {
            JSONObject resJson = new JSONObject(obuRes);
            result = resJson.optInt("result");
            String desc = resJson.optString("desc");
            if (result == 0 || result == 2) {
                String data = resJson.optString("data");
                JSONObject JSONObject = new JSONObject(data);
                String mac = JSONObject.optString("mac");
                SharedPrefUtil.putString("obuOrderId", JSONObject.optString("order_id"));
                // random is read from the outer response, not from data.
                String random = resJson.optString("random");
                Iso7816.Tag tag = CardManager.getTag();
                if (result == 2 && tag != null) {
                    tag.setDevType(false);
                } else {
                    if (tag == null || TextUtils.isEmpty(mac)) {
                        response.setResult(-6);
                        response.setDesc("MAC为空!");
                        return response.toString();
                    }
                    tag.setDevType(true);

                    tag.setDevVerKey(mac);
                    tag.setRandom(random);
                }
                response.setResult(result);
                response.setDesc("设备认证成功!");
                return response.toString();
            } else {
                logger.e("obu验证失败:%s", desc);
                response.setResult(result);
                response.setDesc(desc);
                return response.toString();
            }
        } catch (JSONException e) {
            Log.e("obu验证失败:%s", e.toString());
            e.printStackTrace();
            response.setResult(-4);
            response.setDesc("obu认证解析异常!");
            return response.toString();
        }
    }

    /**
     * 冲正请求
     *
     * @param orderId
     * @param obuId
     * @param flag
     * @return
     */
    public String loadReverse(String orderId, String obuId, String flag) {
        // Passes the request straight to SDKBussinessApi.LoadReverse and returns its string
        // unchanged.
        return SDKBussinessApi.instance().LoadReverse(orderId, obuId, flag);
    }

    /**
     * 设置centerm厂商RF类型模块
     *
     * @param dev
     */
    public void setCentermRFCardDev(AidlRFCard dev) {
        CardManager.setCentermRFCardDev(dev);
    }


    /**
     * 离线读
     *
     * @return
     */
    public String offlineReadCard() {
        // Reads the card on the caller's thread; a MyException becomes ERR_READ_CARD_EXCEPTION
        // with the exception's message.
        try {
            return CardManager.offLineRead();
        } catch (MyException e) {
            e.printStackTrace();
            Response response = new Response();
            response.setResult(ERR_READ_CARD_EXCEPTION);
            response.setDesc(e.getMessage());
            return response.toString();
        }
    }

    /**
     * 蓝牙管道查询
     *
     * @return
     */
    public String queryPipeState() {
        // Failures here report a fixed description instead of the exception message.
        try {
            return CardManager.queryPipeState();
        } catch (MyException e) {
            e.printStackTrace();
            Response response = new Response();
            response.setResult(ERR_READ_DATA);
            response.setDesc("读取设备信息异常");
            return response.toString();
        }
    }

    /**
     * 蓝牙管道更新
     *
     * @return
     */
    public String updatePipeState() {
        try {
            // Failures report ERR_ACTIVE_DEVICE with a fixed description.
            return CardManager.updatePipeState();
        } catch (MyException e) {
            e.printStackTrace();
            Response response = new Response();
            response.setResult(ERR_ACTIVE_DEVICE);
            response.setDesc("修改设备状态异常");
            return response.toString();
        }
    }

    /**
     * 离线读交易记录
     *
     * @return
     */
    public String offlineReadTransaction() {
        try {
            return CardManager.offLineReadTransaction();
        } catch (MyException e) {
            e.printStackTrace();
            Response response = new Response();
            response.setResult(ERR_READ_CARD_EXCEPTION);
            response.setDesc(e.getMessage());
            return response.toString();
        }
    }

    /**
     * 离线读，获取卡内信息包
     *
     * @param res 接收卡片信息
     * @return 结果码，0 表示成功
     */
    public int readCard(EtcCardBean res) {
        // Returns -1 for a null bean; otherwise it returns the read's result, or 1 when result is
        // absent. It returns -2 if the JSON or any of the seven data fields is missing, and -3 if
        // the read throws. All fields are fetched before any setter runs, so res is either fully
        // updated or left untouched.
        String cardInfo;
        if (res == null) {
            return -1;
        }
        int result = 1;
        try {
            cardInfo = CardManager.offLineRead();
            Log.i(TAG, "读卡返回：" + cardInfo);

            JSONObject object = new JSONObject(cardInfo);
            result = object.optInt("result", 1);
            if (result == 0) {
                String cardNo = object.getJSONObject("data").getString("cardno");
                String cardFullNo = object.getJSONObject("data").getString("cardfullno");
                String vlp = object.getJSONObject("data").getString("vlp");
                String balance = object.getJSONObject("data").getString("balance");
                String color = object.getJSONObject("data").getString("plateColor");
                // copy 到返回结构
                String enable_date = object.getJSONObject("data").getString("enable_date");
                String expire_date = object.getJSONObject("data").getString("expire_date");
                res.setExpire_date(expire_date);
                res.setEnable_date(enable_date);
                res.setPlateColor(color);
                res.setCardNo(cardNo);
                res.setCardFullNo(cardFullNo);
                res.setVlp(vlp);
                res.setBalance(balance);
            }
        } catch (JSONException e) {
            result = -2;
        } catch (MyException e) {
            result = -3;
        }
        return result;
    }

    public void setNewEtcApi(IRoyalNewApi api) {
        mEtcNewApi = api;
    }

    public IRoyalNewApi getNewEtcApi() {
        return mEtcNewApi;
    }

    /**
     * 获取蓝牙盾唯一ID
     *
     * @return
     */
    public final String getBlDeviceId() {
        // Throws NullPointerException with a message when no device tag is connected.
        Iso7816.Tag tag = CardManager.getTag();
        if (tag == null) {
            throw new NullPointerException("请先连接设备");
        }

        return tag.getDevId();
    }

    /**
     * 设备在线认证/上传mac
     *
     * @param devud
     * @param model
     * @param sn
     * @param version
     * @param mac
     * @return
     */
    public final int verifyDevOnline(String devud, String model, String sn, String version, String mac) {
        // Returns -9 unless devud is given. The key comes back in desc: a non-zero result is
        // returned as is, an empty desc gives -6 and a missing tag gives -3. Otherwise the tag
        // receives desc as its verification key, together with the random value.
        int result = -9;
        if (!TextUtils.isEmpty(devud)) {
            String resData = SDKBussinessApi.instance().getDeviceKey(devud, model, sn, version, mac);
            try {
                JSONObject dataObj = new JSONObject(resData);
                result = dataObj.optInt("result");
                String macData = dataObj.optString("desc");
                String random = dataObj.optString("random");
                if (result != 0) {
                    logger.e("在线验证设备失败:%s", macData);
                    return result;
                }

                if (TextUtils.isEmpty(macData)) return -6;

                Iso7816.Tag tag = CardManager.getTag();
                if (tag == null || TextUtils.isEmpty(macData)) {
                    return -3;
                }

                tag.setDevVerKey(macData);
                tag.setRandom(random);

                return result;

            } catch (JSONException e) {
                e.printStackTrace();
                result = -2;
            }
        }
        return result;
    }

    /**
     * 需自行保存mac，用于内卡的圈存
     *
     * @param device
     */
    public final DeviceEtc initBluetoothDev(BluetoothDevice device) {
        // 初始化读卡秘钥类型
        SharedPrefUtil.putString("randomType", "16");

        // randomType is written before the device is bound: this overload, the USB path and the RF
        // path store "16", while the other bluetooth overload stores "8". The returned DeviceEtc
        // is flagged as needing verification.
        DeviceEtc deviceEtc = CardManager.setBluetoothDev(device);
        deviceEtc.isNeedVerify = true;
        return deviceEtc;
    }

    /**
     * WJ 蓝牙盾
     *
     * @param api
     * @return
     */
    public final DeviceEtc initBluetoothDev(WJBleAPIQL api) {
        // 初始化读卡秘钥类型
        SharedPrefUtil.putString("randomType", "8");
        DeviceEtc deviceEtc = CardManager.setWJQZTag(api);
        deviceEtc.isNeedVerify = true;
        return deviceEtc;
    }

    public final int initUsbDev(UsbDevice dev, Reader reader) {
        // 初始化读卡秘钥类型
        SharedPrefUtil.putString("randomType", "16");
        // Returns -1 when the reader or the device is null, -2 when the reader rejects the device,
        // and 0 after CardManager has taken both.
        if (reader == null || dev == null) {
            Log.e(TAG, "请先初始化设备");
            return -1;
        } else if (!reader.isSupported(dev)) {
            Log.e(TAG, "该USB设备不支持");
            return -2;
        } else {
            CardManager.initUsbDev(dev, reader);
        }
        return 0;
    }

    /**
     * 兰迪发卡器初始化
     *
     * @param mode
     * @return
     */
    public final int initLandiRFDevice(String mode) {
        // 初始化读卡秘钥类型
        SharedPrefUtil.putString("randomType", "16");
        CardManager.initLandiRFDevice(mode);
        return 0;
    }

    /**
     * icReadMode is ignored; CardManager does the seeking and supplies the result code.
     */
    public final int startICReadTask(int icReadMode, int seekTime, CardSDKAsyncResponseHandler callback) {
        return CardManager.seekCard(seekTime, callback);
    }

    public final int stopICReadTask() {
        return CardManager.stopSeekCard();
    }

    // 后台检查更新与证书，失败后随机休眠重试
    Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs in two phases, each retried until it succeeds or stop is set; the update check
            // must return result 0 before certificate checks begin. Each failure sleeps for a
            // random number of seconds from RandomUtil.getRandom(1, 5). Interruptions are
            // swallowed, so stop is seen only at the loop test after the sleep.
            Log.d(TAG, ">>>>>>>>>>>> 准备初始化 SDK");
            boolean bCheck;
            do {
                String result = checkUpdate(1, 1);
                Log.d(TAG, "SDK伪检查更新结果：" + result);
                bCheck = false;
                try {
                    JSONObject object = new JSONObject(result);
                    int ret = object.optInt("result", -1);
                    bCheck = (0 == ret);
                } catch (JSONException e) {
                    Log.d(TAG, "SDK伪检查更新异常：" + e.getMessage());
                }

                if (!bCheck) {
                    int seconds = RandomUtil.getRandom(1, 5);
                    Log.d(TAG, String.format("SDK伪检查更新失败，随机休眠%d秒后重试", seconds));
                    try {
                        Thread.sleep(seconds * 1000);
                    } catch (InterruptedException ex) {
                    }
                } else {
                    Log.d(TAG, "SDK伪检查更新成功");
                }
            } while (!bCheck && !stop);

            // A stop during the first phase skips the certificate phase.
            if (stop)
            {
                Log.d(TAG, ">>>>>>>>>>>> 初始化SDK 终止");
                return;
            }


            do {
                bCheck = false;

                // 检查证书
                Log.d(TAG, "POS序列号:" + getDevSerialNo() + ",圈存终端号:" + termID);
                // Uses the current termID with a fixed user name; XLCheckCertSync also rewrites
                // termID to its formatted form.
                String res = XLCheckCertSync(termID, "13800000000", null);
                Log.d(TAG, "检查证书结果：" + res);
                try {
                    JSONObject object = new JSONObject(res);
                    int ret = object.optInt("result");
                    bCheck = (0 == ret);
                } catch (JSONException e) {
                    Log.d(TAG, "SDK检查证书异常：" + e.getMessage());
                }

                if (!bCheck) {
                    int seconds = RandomUtil.getRandom(1, 5);
                    Log.d(TAG, String.format("检查证书失败，随机休眠%d秒后重试", seconds));
                    try {
                        Thread.sleep(seconds * 1000);
                    } catch (InterruptedException ex) {
                    }
                } else {
                    Log.d(TAG, "检查证书成功");
                }
            } while (!bCheck && !stop);

            Log.d(TAG, ">>>>>>>>>>>> 初始化SDK 结束");
        }
    };

    /**
     * A netMode of "test" or "prod" picks the server; any other value keeps the current URL. The
     * given number becomes the terminal id in memory and in preferences before the loop starts,
     * because the loop reads termID. stop is reset so that an earlier StopInitMonitor does not end
     * the new run after its first attempt.
     */
    public final void StartInitMonitor(Context ctx, String posNumberRandom, String factory, String netMode) {
        if ("test".equals(netMode)) {
            setServerUrl(CardSDK.TEST_SERV_URL);
        } else if ("prod".equals(netMode)){
            setServerUrl(CardSDK.PROD_SERV_URL);
        }

        SharedPrefUtil.init(ctx);
        SharedPrefUtil.putString("LOAD_TERM_ID", posNumberRandom);
        this.termID = posNumberRandom;

        // 初始化线程池
        initThreadPool();
        manufacturerName = factory;
        stop = false;
        // 先检查更新，成功后再检查证书
        executorService.execute(initRunnable);
    }

    /**
     * Only sets the flag; a running loop ends after its current attempt and sleep.
     */
    public final void StopInitMonitor() {
        stop = true;
    }

    /**
     * The pool is created once and later calls reuse it. Its core size equals the processor count
     * and its queue is unbounded, so extra tasks wait behind busy core threads instead of growing
     * the pool toward n*2.
     */
    private void initThreadPool() {
        if (executorService != null) return;
        // 线程池
        int n = Runtime.getRuntime().availableProcessors();

        TimeUnit unit = TimeUnit.SECONDS;
        LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(); // 队列
        executorService =  new ThreadPoolExecutor(
        n,   // 核心线程数量
        n * 2,  // 最大线程数量
        1L, // 存活时间
        unit, // 时间单位
        workQueue,
        Executors.defaultThreadFactory(),
        new ThreadPoolExecutor.DiscardPolicy() // 拒绝时直接丢弃任务
        );
    }

    /**
     * Returns a fixed default unless the manufacturer stored by StartInitMonitor equals one fixed
     * name, in which case it reads the terminal's own serial number. Here it is used only in a log
     * line.
     */
    private String getDevSerialNo() {
        String serial = "D99999999999";
        if ("LANDI".equals(manufacturerName)) {
            serial = SystemInfomation.getDeviceInfo().getSerialNo();
        }
        return serial;
    }

    /**
     * 不再使用，直接返回 0
     *
     * @return
     */
    @Deprecated
    public final int updateCert() {
        // Returns 0 without doing anything.
        return 0;
    }


}
