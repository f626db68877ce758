/*
 * Sends the terminal's card, order and OBU requests to the server and turns each reply into a
 * result for the caller. Every public method builds a JSON request, posts it through the
 * MyHttpClient singleton, reads the reply's "code" field and returns a Response string, a map or a
 * thrown MyException, with "000000" mapped to success. Older per-path calls need the static
 * pub_key, which checkUpdate refreshes and hands to native code, and some of them encrypt through
 * buildMsgWithCertEncrypt and decrypt through parseDecryptRespMsg. Calls to SDK_API_URL pick their
 * operation with a "biz_id" field and pass mPubkey, which only getPubKeySync fills, so that call
 * must succeed first. Merchant number, sign key and the current device Tag are kept in fields of
 * the one shared instance, so one call's results feed later ones.
 */
package com.soldavan.cardsdk.biz;

import android.text.TextUtils;
import android.util.Log;

import com.soldavan.cardsdk.CardManager;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Iso7816;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.bean.CardBean;
import com.soldavan.cardsdk.config.SDKResultCode;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.config.SysTestParams;
import com.soldavan.cardsdk.http.MyHttpClient;
import com.soldavan.cardsdk.utils.RandomUtil;
import com.soldavan.cardsdk.utils.SharedPrefUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK api封装
 */
public class SDKBussinessApi implements SysTestParams, SysConstant, SDKResultCode {

    /**
     * Business type codes that buildMsgWithCertEncrypt and parseDecryptRespMsg switch on. Values 0
     * to 2 go through the native Jni cipher routines, 3 goes through the device Tag held by
     * CardManager, and any other value falls back to the Jni path.
     */
    private static final int BIZ_ONLINE_QUERY = 0;
    private static final int BIZ_SUBMIT_ORDER = 1;
    private static final int BIZ_PRECHARGE = 2;  // 预充值 通知
    private static final int BIZ_CARD_LOAD = 3;
    /**
     * Both paths are appended straight onto CardSDK's server url with nothing inserted between
     * them, so any separating '/' has to be at the end of the configured server url already.
     */
    private static final String SDK_PUB_KEY_URL = "xl-api/etc/sdk/api/pubkey";
    private static final String SDK_API_URL = "xl-api/etc/sdk/api";

    /**
     * Per-class logger. submitOrder, notifyPayToRecharge and checkRechargeOrder change its tag
     * name, and that tag stays in place for any later log lines from this shared instance.
     */
    private Logger logger = Logger.getLogger(SDKBussinessApi.class);
    /**
     * Created eagerly when the class loads; with the constructor private, every caller of
     * instance() gets this same object and its fields.
     */
    private static SDKBussinessApi mBizApi = new SDKBussinessApi();
    /**
     * Merchant number returned as partner_id by submitOrder and querySingleOrderSync; a successful
     * checkUpdate replaces it with the reply's paymerno field.
     */
    private String mMerchantNo = "YOUR_MERCHANT_NO";
    /**
     * Sign key handed back to callers as signKey next to the merchant number; a successful
     * checkUpdate replaces it with the reply's paykey field.
     */
    private String mSignKey = "YOUR_PAY_SIGN_KEY";
    /**
     * Static key string for the older endpoints: initPubKey and checkUpdate pass it to
     * Jni.setServModulus, checkUpdate overwrites it from the reply, and onLineQuery, submitOrder,
     * notifyPayToRecharge and checkRechargeOrder refuse to run while it is null or empty.
     */
    private static String pub_key = "cd090c9305b6eb8ea61c66da63e02bf5f42c182f926c518a40f7e5c188500894d8d578c1a45aae7361c73b8f102fe5cdeff2147850df7e50562f8e14743ce45b4b3fb3a3be5f54fca84092b1f71a026d21f850c86472e36811dd2e1e3549ab4d99d354df84dd3b7624c0d021f6a6ea254c0d307ce130e6279e5e6f266ae18935";
    /**
     * The Tag used for BIZ_CARD_LOAD: buildMsgWithCertEncrypt stores it here before encrypting and
     * parseDecryptRespMsg reads it back to decrypt, so the same Tag serves both halves of an
     * exchange and the encrypt step must come first.
     */
    private Iso7816.Tag mTechTag = null;
    RSAPrivateKey priKey;
    /**
     * Key for the SDK_API_URL calls, set only by getPubKeySync and cleared to "" when the server
     * reports APP_PUBKEY_INVALID. cardLoadApply, cardLoadValidation and getDeviceAuth check it
     * before posting; the other calls pass it to the client as it is.
     */
    private static String mPubkey = "";


    // 初始化服务器公钥
    public void initPubKey() {
        // Re-sends the current static pub_key to native code; calling this after checkUpdate
        // pushes the refreshed key.
        Jni.setServModulus(pub_key);
    }

    /**
     * Private so that the static mBizApi is the only instance.
     */
    private SDKBussinessApi() {
    }

    /**
     * Builds the identity fields shared by requests (cardreaderno, username, posid) from the
     * CardSDK singleton; bizType does not change the output. A JSONException is only printed, so
     * the caller gets whatever fields were put before the failure; with the Android org.json put,
     * a null value removes the key instead of storing it.
     */
    private JSONObject baseReqJsonObjBuilder(int bizType) {
        JSONObject reqJson = new JSONObject();

        String termID = CardSDK.instance().getTermID();
        String userName3rd = CardSDK.instance().getUserName3rd();

        try {
            reqJson.put("cardreaderno", termID);
            reqJson.put("username", userName3rd);
            reqJson.put("posid", CardSDK.instance().getEtcPosId());
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return reqJson;
    }

    /**
     * Returns the eagerly built singleton; there is no lazy creation or locking.
     */
    public static SDKBussinessApi instance() {
        return mBizApi;
    }

    /**
     * Encrypts a plain JSON request with the cipher chosen by bizType. For example
     * BIZ_SUBMIT_ORDER (1) goes to Jni.EncryptNetReq, while BIZ_CARD_LOAD (3) needs a Tag from
     * CardManager. A missing Tag, or a null or empty ciphertext, ends in MyException, so callers
     * never receive an empty request body.
     */
    private String buildMsgWithCertEncrypt(int bizType, String plainJson) throws MyException, Exception {
        logger.i(">>> http请求JSON:%s", plainJson);
        String resultJson = "";
        // The tag id is read only to go into the log line below.
        int tagid = CardManager.getTagID();
        logger.i(">>>加密tagid:%d, bizid:%d", tagid, bizType);
        switch (bizType) {
            case BIZ_ONLINE_QUERY:
            case BIZ_SUBMIT_ORDER:
            case BIZ_PRECHARGE:
                logger.i("use the default cert...");
                // The length handed to native code is String.length(), the count of UTF-16 chars,
                // not a byte count of any encoding.
                resultJson = Jni.EncryptNetReq(plainJson, plainJson.length());
                break;
            case BIZ_CARD_LOAD:
                logger.i("use the tech tag cert...");
                // Kept in the field rather than a local because parseDecryptRespMsg needs the same
                // Tag to decrypt the reply to this request.
                mTechTag = CardManager.getTag();
                if (mTechTag == null) {
                    throw new MyException("加密未设置底层设备Tag");
                }
                resultJson = mTechTag.enCryptData((byte) 0, plainJson);
                break;
            default:
                logger.i("use the default cert(unknow)...");
                resultJson = Jni.EncryptNetReq(plainJson, plainJson.length());
                break;
        }

        // Both null and "" are refused here, so an empty encrypt result from either cipher path
        // surfaces as MyException rather than as an empty body sent to the server.
        if (resultJson == null || resultJson.equals("")) {
            throw new MyException("加密请求参数失败");
        }

        return resultJson;
    }

    /**
     * Normalises an unencrypted server reply into a {code, errmsg, plaindata} JSON string. The
     * server's "message" becomes errmsg, and the "data" value is parsed as an object. optString
     * returns a nested object as its text, so data may come either as an object or as a JSON
     * string. Local codes: "000903" when the body is not JSON and "000904" when data is not an
     * object. bizType does not change the result.
     */
    private String parseRespMsg(int bizType, String respMsg) throws MyException, Exception {
        JSONObject tmpJson = new JSONObject();
        JSONObject plaindataJson = null;
        String code = "";
        String errmsg = "";
        JSONObject recvRespJson = null;
        try {
            // On a body that is not JSON, recvRespJson stays null and the preset "000903" code and
            // message are what the output carries.
            recvRespJson = new JSONObject(respMsg);
        } catch (JSONException e) {
            e.printStackTrace();
            code = "000903";
            errmsg = "解析http返回值JSON异常";
        }

        if (recvRespJson != null) {
            logger.i("<<< http Resp");
            code = recvRespJson.optString("code");
            errmsg = recvRespJson.optString("message");
            // Only the success code leads to parsing data. Example:
            // {"code":"000000","message":"ok","data":"{\"a\":1}"} gives
            // {"code":"000000","errmsg":"ok","plaindata":{"a":1}}. Any other code keeps plaindata
            // null, and because the Android put with a null value removes the key, the output then
            // has no plaindata at all.
            if (code.equals("000000")) {
                String plaindataStr = recvRespJson.optString("data");
                try {
                    plaindataJson = new JSONObject(plaindataStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    errmsg = "解析JSON失败:" + plaindataStr;
                    code = "000904";
                }
            }
        }

        try {
            tmpJson.put("code", code);
            tmpJson.put("errmsg", errmsg);
            // Callers read plaindata with getJSONObject or optJSONObject, so its absence shows up
            // there rather than here.
            tmpJson.put("plaindata", plaindataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tmpJson.toString();
    }

    /**
     * Like parseRespMsg, but the reply's message is read from "errmsg" and the payload comes as
     * ciphertext in "cipher", decrypted with the cipher matching bizType before parsing. Local
     * codes "000903" (body not JSON) and "000904" (plaintext not an object) match parseRespMsg. A
     * decrypt that yields nothing throws instead of returning.
     */
    private String parseDecryptRespMsg(int bizType, String respMsg) throws MyException, Exception {
        JSONObject tmpJson = new JSONObject();
        JSONObject plaindataJson = null;
        String code = "";
        String errmsg = "";
        String cipher;
        String clearRespJsonStr;
        JSONObject recvRespJson = null;
        try {
            recvRespJson = new JSONObject(respMsg);
        } catch (JSONException e) {
            e.printStackTrace();
            code = "000903";
            errmsg = "解析http返回值JSON异常";
        }

        if (recvRespJson != null) {
            logger.i("<<< http Resp");
            code = recvRespJson.optString("code");
            errmsg = recvRespJson.optString("errmsg");
            // Decryption is tried only on the success code; any other code keeps the server's code
            // and errmsg with no plaindata.
            if (code.equals("000000")) {
                cipher = recvRespJson.optString("cipher");
                // 无密文时不解密, plaindata为空
                if (null != cipher && !cipher.equals("")) {
                    switch (bizType) {
                        case BIZ_ONLINE_QUERY:
                        case BIZ_SUBMIT_ORDER:
                        case BIZ_PRECHARGE:
                            logger.i("use the default cert...");
                            // Same Jni path, and same char-count length argument, as the encrypt
                            // side of these business types.
                            clearRespJsonStr = Jni.DecryptNetResp(cipher, cipher.length());
                            break;
                        case BIZ_CARD_LOAD:
                            logger.i("use the tech tag cert...");

                            logger.i("<<<解密tagid:%d", CardManager.getTagID());
                            // Relies on buildMsgWithCertEncrypt having stored the Tag for this
                            // exchange; with no earlier BIZ_CARD_LOAD encryption the field is null
                            // and decryption is refused.
                            if (mTechTag != null) {
                                clearRespJsonStr = mTechTag.deCryptData((byte) 0, cipher);
                            } else {
                                // This is a plain Exception, not MyException, so callers that
                                // catch the two separately handle it in their generic branch.
                                throw new Exception("解密未设置底层设备Tag");
                            }
                            break;
                        default:
                            logger.i("use the default cert(unknown)...");
                            clearRespJsonStr = Jni.DecryptNetResp(cipher, cipher.length());
                            break;
                    }

                    // The business type is appended to the message, so for submit order it ends in
                    // "1" and callers that show e.getMessage() reveal which path failed.
                    if (clearRespJsonStr == null || clearRespJsonStr.equals("")) {
                        throw new MyException("解密数据失败" + bizType);
                    }

                    try {
                        // A plaintext that is not a JSON object does not throw; it becomes code
                        // "000904" with the plaintext copied into errmsg.
                        plaindataJson = new JSONObject(clearRespJsonStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errmsg = "解析JSON失败:" + clearRespJsonStr;
                        code = "000904";
                    }
                }
            }
        }

        try {
            tmpJson.put("code", code);
            tmpJson.put("errmsg", errmsg);
            tmpJson.put("plaindata", plaindataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tmpJson.toString();
    }

    /**
     * 检查更新
     *
     * @param version 当前版本
     * @param os      系统类型
     * @return Response.toString
     */
    public String checkUpdate(int version, int os) {
        // Posts version and os as plain JSON to "ltkbusiness/appstart". On "000000" it stores
        // pubkey, paymerno and paykey into this instance's state and passes the new key to native
        // code, so the older encrypted calls depend on it having run. Result is 0 on success, 16
        // on a server error code and -1 on every local failure, with the reply JSON attached only
        // on success.
        logger.i(">>> checkUpdate E:%d, %d", version, os);
        String api_name = "ltkbusiness/appstart";
        String url = new StringBuffer(CardSDK.instance().getServerUrl()).append(api_name).toString();
        String desc = "";
        Response sdkResp = new Response();
        int result = -1;

        // An empty server url skips the network entirely and returns -1 with the empty-address
        // description.
        if (CardSDK.instance().getServerUrl().equals("")) {
            desc = "服务器地址为空";
        } else {
            String dec_resp;
            JSONObject reqJson = new JSONObject();

            try {
                reqJson.put("version", version);
                reqJson.put("os", os);
            } catch (JSONException e) {
                e.printStackTrace();
                logger.e("build req json obj exception:%s", e.getMessage());
                desc = "build req json obj exception";
                sdkResp.setResult(result);
                sdkResp.setDesc(desc);
                logger.i("<<< checkUpdate X:result:%d, Response:%s", result, sdkResp.toString());
                return sdkResp.toString();
            }

            try {
                // The request body goes out unencrypted; only the HTTP client's own handling
                // applies to it.
                dec_resp = MyHttpClient.instance().doSDKSafePost(url, reqJson.toString());
                JSONObject clearRespJson = new JSONObject(dec_resp);
                // Defaults cover a reply without these keys: such a reply takes the error branch
                // with desc "err999:deault".
                String code = clearRespJson.optString("code", "err999");
                String errmsg = clearRespJson.optString("errmsg", "deault");
                if (code.equals("000000")) {
                    result = 0;
                    desc = "OK";
                    // Overwritten from the reply even when the field is absent, in which case
                    // optString gives "" and later calls that check pub_key refuse to run until a
                    // new checkUpdate succeeds.
                    pub_key = clearRespJson.optString("pubkey");
                    sdkResp.setJsonData(clearRespJson);
                    mMerchantNo = clearRespJson.optString("paymerno");
                    mSignKey = clearRespJson.optString("paykey");
                    logger.i("pubkey:%s, merchant_id:%s", pub_key, mMerchantNo);
                    // Pushes the new key to native code at once, so later Jni.EncryptNetReq and
                    // DecryptNetResp calls use it.
                    Jni.setServModulus(pub_key);
                } else {
                    result = 16;
                    desc = new StringBuilder().append(code).append(":").append(errmsg).toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                desc = "检查更新网络异常";
            } catch (JSONException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                desc = "检查更新解析结果异常";
            } catch (Exception e) {
                e.printStackTrace();
                logger.e("doSDKSafePost Exception:%s", e.getMessage());
                desc = "检查更新异常";
            }
        }

        // Exceptions above change only desc, so those paths finish with result still -1.
        sdkResp.setResult(result);
        sdkResp.setDesc(desc);
        logger.i("<<< checkUpdate X:result:%d, Response:%s", result, sdkResp.toString());
        return sdkResp.toString();
    }

    public String login(String userName, String password) {
        // Posts username and password as plain JSON to "vcsoft/vcuserlogin". Nothing from a
        // successful reply is stored; success only sets result 0, desc "" and no JSON data. A
        // server error gives 16 with "code:errmsg"; local failures give -1.
        logger.i(">>> login E:%s", userName);
        String api_name = "vcsoft/vcuserlogin";
        String url = new StringBuffer(CardSDK.instance().getServerUrl()).append(api_name).toString();
        String desc = "";
        Response sdkResp = new Response();
        int result = -1;

        // Checked after the url was already built from the same getter; an empty url returns -1
        // without posting.
        if (CardSDK.instance().getServerUrl().equals("")) {
            desc = "服务器地址为空";
        } else {
            String dec_resp;
            JSONObject reqJson = new JSONObject();

            try {
                reqJson.put("username", userName);
                reqJson.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
                logger.e("build req json obj exception:%s", e.getMessage());
                desc = "build req json obj exception";
                sdkResp.setResult(result);
                sdkResp.setDesc(desc);
                logger.i("<<< login X:result:%d, Response:%s", result, sdkResp.toString());
                return sdkResp.toString();
            }

            try {
                dec_resp = MyHttpClient.instance().doSDKSafePost(url, reqJson.toString());
                logger.i("dev key resp:%s", dec_resp);
                JSONObject clearRespJson = new JSONObject(dec_resp);
                String code = clearRespJson.optString("code", "err999");
                String errmsg = clearRespJson.optString("errmsg", "deault");
                // Only the code field is inspected on success; the rest of the reply is dropped.
                if (code.equals("000000")) {
                    result = 0;
                } else {
                    result = 16;
                    desc = new StringBuilder().append(code).append(":").append(errmsg).toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                desc = "登录网络异常";
                result = -1;
            } catch (JSONException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                desc = "登录结果异常";
                result = -1;
            } catch (Exception e) {
                e.printStackTrace();
                logger.e("doSDKSafePost Exception:%s", e.getMessage());
                desc = "登录异常";
                result = -1;
            }
        }

        sdkResp.setResult(result);
        sdkResp.setDesc(desc);
        logger.i("<<< login X:result:%d, Response:%s", result, sdkResp.toString());
        return sdkResp.toString();
    }

    /**
     * @param userName 用户名
     * @param posId    终端号
     * @return
     */
    public String getDeviceKey(String devId, String userName, String posId, String sign, String datatime) {
        // Sends device id, user name, POS id, sign and datetime to "ios/devAuthen". On success
        // desc carries data.mac and the Response's random carries data.authendata. A success reply
        // without a data object gives -5, a server error gives 16, and local failures give -1.
        logger.i(">>> getDeviceKey E:%s", devId);
        String api_name = "ios/devAuthen";
        String url = new StringBuffer(CardSDK.instance().getServerUrl()).append(api_name).toString();
        String desc = "";
        Response sdkResp = new Response();
        int result = -1;

        if (CardSDK.instance().getServerUrl().equals("")) {
            desc = "服务器地址为空";
        } else {
            String dec_resp;
            JSONObject reqJson = new JSONObject();

            try {
                // The key is "devid" here, while getDeviceAuth sends the similar value as
                // "device_sn" to the other endpoint.
                reqJson.put("devid", devId);
                reqJson.put("username", userName);
                reqJson.put("posid", posId);
                reqJson.put("sign", sign);
                // The caller's datatime argument is sent under the key "datetime".
                reqJson.put("datetime", datatime);
            } catch (JSONException e) {
                e.printStackTrace();
                logger.e("build req json obj exception:%s", e.getMessage());
                desc = "build req json obj exception";
                sdkResp.setResult(result);
                sdkResp.setDesc(desc);
                logger.i("<<< getDeviceKey X:result:%d, Response:%s", result, sdkResp.toString());
                return sdkResp.toString();
            }

            try {
                dec_resp = MyHttpClient.instance().doSDKSafePost(url, reqJson.toString());
                logger.i("dec_resp", dec_resp);
                JSONObject clearRespJson = new JSONObject(dec_resp);
                String code = clearRespJson.optString("code", "err999");
                String errmsg = clearRespJson.optString("errmsg", "deault");
                if (code.equals("000000")) {
                    result = 0;
                    // optJSONObject returns null both when data is missing and when it is a plain
                    // string, and either case leads to the -5 branch.
                    JSONObject data = clearRespJson.optJSONObject("data");
                    if (data != null) {
                        // On success desc is reused to carry the mac value instead of a text such
                        // as "OK", so callers read the mac from the description.
                        desc = data.optString("mac");
                        Log.e("authendata", data.optString("authendata"));
                        sdkResp.setRandom(data.optString("authendata"));
                        Log.e("response", sdkResp.toString());

                    } else {
                        result = -5;
                        desc = "校验设备失败1";
                    }
                } else {
                    result = 16;
                    desc = new StringBuilder().append(code).append(":").append(errmsg).toString();
                }

            } catch (IOException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                desc = "验证设备网络异常";
            } catch (JSONException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                desc = "验证设备解析结果异常";
            } catch (Exception e) {
                e.printStackTrace();
                logger.e("doSDKSafePost Exception:%s", e.getMessage());
                desc = "验证设备异常";
            }
        }

        sdkResp.setResult(result);
        sdkResp.setDesc(desc);
        logger.i("<<< getDeviceKey X:result:%d, Response:%s", result, sdkResp.toString());
        return sdkResp.toString();
    }

    /**
     * 联机查询余额
     *
     * @return Response.toString ,Response.json => [code、errmsg、storemoney、adjustmoney、vlp、username]
     * @Param fullCardNo 卡号
     */
    public String onLineQuery(String fullCardNo) {
        // Asks "ltkbusiness/cardmessage" for the card's online balance. Guard pub_key, build the
        // request, encrypt with BIZ_ONLINE_QUERY, post, decrypt and normalise, then copy the
        // fields out. Each failing stage returns at once with its own ERR_ constant and an empty
        // respData. On success respData holds code, errmsg, storemoney, adjustmoney, vlp and
        // username.
        logger.i(">>> onLineQuery E:%s", fullCardNo);
        int result = -1;
        String desc = "";
        // The balance sent is always "0", formatted through Util.parseStr; the caller cannot
        // supply a card balance to this query.
        String balance = String.valueOf(0);
        JSONObject respData = new JSONObject();

        String pubKey = pub_key;
        // Guards on the static pub_key that checkUpdate sets, not on mPubkey from getPubKeySync.
        if (null == pubKey || pubKey.equals("")) {
            result = ERR_PUBKEY_NULL;
            desc = "服务器公钥为空，无法联机查询，请先获取服务器公钥";
        } else {
            String api_name = "ltkbusiness/cardmessage";
            String url = new StringBuffer(CardSDK.instance().getServerUrl()).append(api_name).toString();

            // The argument is ignored by baseReqJsonObjBuilder; the request starts with
            // cardreaderno, username and posid taken as they are, unlike submitOrder, which first
            // formats the terminal id with Util.parseStr.
            JSONObject clrReqJson = baseReqJsonObjBuilder(1);
            String encReqJsonStr;

            try {
                clrReqJson.put("cardno", fullCardNo);
                String fmtBalance = Util.parseStr(balance, 10, "0", true, true);
                clrReqJson.put("balance", fmtBalance);
                // The card type is fixed to "01" for every query.
                clrReqJson.put("cardtype", "01");
            } catch (JSONException e1) {
                e1.printStackTrace();
                result = ERR_JSON_EXCEPTION;
                desc = "查询参数异常";
                Response sdkResp = new Response();
                sdkResp.setResult(result);
                sdkResp.setDesc(desc);
                sdkResp.setJsonData(respData);
                logger.i("<<< onLineQuery X:%s", sdkResp.toString());
                return sdkResp.toString();
            }

            try {
                // Encryption uses the native default cipher, so no device Tag is needed for this
                // query.
                encReqJsonStr = buildMsgWithCertEncrypt(BIZ_ONLINE_QUERY, clrReqJson.toString());
            } catch (MyException e1) {
                e1.printStackTrace();
                desc = "加密查询参数异常:" + e1.getMessage();
                result = ERR_ENCRYPT_REQ_PARAMS;
                Response sdkResp = new Response();
                sdkResp.setResult(result);
                sdkResp.setDesc(desc);
                sdkResp.setJsonData(respData);
                logger.i("<<< onLineQuery X:%s", sdkResp.toString());
                return sdkResp.toString();
            } catch (Exception e) {
                e.printStackTrace();
                desc = "加密查询参数异常";
                result = ERR_ENCRYPT_REQ_PARAMS;
                Response sdkResp = new Response();
                sdkResp.setResult(result);
                sdkResp.setDesc(desc);
                sdkResp.setJsonData(respData);
                logger.i("<<< onLineQuery X:%s", sdkResp.toString());
                return sdkResp.toString();
            }

            String dec_resp;
            try {
                // IOException is told apart from other failures so network trouble reports
                // ERR_COMN_NET_EXP rather than ERR_ONLINE_QUERY_EXP.
                dec_resp = MyHttpClient.instance().doSDKSafePost(url, encReqJsonStr);
            } catch (IOException e) {
                e.printStackTrace();
                result = ERR_COMN_NET_EXP;
                desc = "联机查询网络异常";
                Response sdkResp = new Response();
                sdkResp.setResult(result);
                sdkResp.setDesc(desc);
                sdkResp.setJsonData(respData);
                logger.i("<<< onLineQuery X:%s", sdkResp.toString());
                return sdkResp.toString();
            } catch (Exception e) {
                e.printStackTrace();
                desc = "联机查询接口异常";
                result = ERR_ONLINE_QUERY_EXP;
                Response sdkResp = new Response();
                sdkResp.setResult(result);
                sdkResp.setDesc(desc);
                sdkResp.setJsonData(respData);
                logger.i("<<< onLineQuery X:%s", sdkResp.toString());
                return sdkResp.toString();
            }

            String clearRespJson;
            try {
                // Returns the normalised {code, errmsg, plaindata} text; a MyException here means
                // decryption gave nothing, and its message is passed to the caller unchanged.
                clearRespJson = parseDecryptRespMsg(BIZ_ONLINE_QUERY, dec_resp);
            } catch (MyException e) {
                e.printStackTrace();
                desc = e.getMessage();
                result = ERR_ONLINE_QUERY_EXP;
                Response sdkResp = new Response();
                sdkResp.setResult(result);
                sdkResp.setDesc(desc);
                sdkResp.setJsonData(respData);
                logger.i("<<< onLineQuery X:%s", sdkResp.toString());
                return sdkResp.toString();
            } catch (Exception e) {
                e.printStackTrace();
                desc = "解析返回数据失败";
                result = ERR_ONLINE_QUERY_EXP;
                Response sdkResp = new Response();
                sdkResp.setResult(result);
                sdkResp.setDesc(desc);
                sdkResp.setJsonData(respData);
                logger.i("<<< onLineQuery X:%s", sdkResp.toString());
                return sdkResp.toString();
            }
            logger.i("onLineQuery clearRespJson:%s", clearRespJson);

            JSONObject clearRespJsonObj;
            try {
                // The normalised string is parsed again here. "err999" and "deault" only appear if
                // parseDecryptRespMsg produced no code or errmsg.
                clearRespJsonObj = new JSONObject(clearRespJson);
                String code = clearRespJsonObj.optString("code", "err999");
                // code and errmsg are copied into respData before branching, so they reach the
                // caller on success and on server error alike.
                respData.put("code", code);
                String errmsg = clearRespJsonObj.optString("errmsg", "deault");
                respData.put("errmsg", errmsg);

                if (code.equals("000000")) {
                    // getJSONObject throws when plaindata is missing, as it is when the server
                    // sent success with an empty cipher; that lands in the JSONException branch
                    // below as ERR_JSON_EXCEPTION.
                    JSONObject plaindataJson = clearRespJsonObj.getJSONObject("plaindata");
                    respData.put("storemoney", plaindataJson.optString("storemoney"));
                    respData.put("adjustmoney", plaindataJson.optString("adjustmoney"));
                    String vlp = plaindataJson.optString("vlp").trim();
                    try {
                        // The vlp field is URL-decoded as GBK and username as UTF-8, so '%XX'
                        // sequences and '+' become characters in those charsets; both values are
                        // trimmed before and after decoding.
                        respData.put("vlp", URLDecoder.decode(vlp, "GBK").trim());
                        respData.put("username",
                                URLDecoder.decode(plaindataJson.optString("username").trim(), "UTF-8").trim());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    result = 0;
                    desc = "OK";
                } else {
                    // The server's numeric code becomes the result, for example "000905" parses to
                    // 905, and desc joins code and message as "000905:…".
                    result = Integer.parseInt(code);
                    desc = new StringBuilder().append(code).append(":").append(errmsg).toString();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                result = ERR_JSON_EXCEPTION;
                desc = "解析查询结果异常";
            }
        }

        Response sdkResp = new Response();
        sdkResp.setResult(result);
        sdkResp.setDesc(desc);
        sdkResp.setJsonData(respData);
        logger.i("<<< onLineQuery X:%s", sdkResp.toString());
        return sdkResp.toString();
    }


    // 卡片发起圈存
    public String cardLoadApply(CardBean cardBean) throws MyException {
        // Starts a card load at SDK_API_URL with biz_id "etc.bcard.store.apply", sending the card
        // bean's device, token, order, card number, amount, random, online serial, MAC1 and
        // balance. Unlike most calls here, every failure is thrown as MyException. Success returns
        // parseRespMsg's normalised text, whose code the caller must still check.
        logger.i(">>> cardLoadApply E:%s", cardBean.toPrintString());

        String pubKey = mPubkey;
        // Requires the key fetched by getPubKeySync; without it nothing is posted.
        if (null == pubKey || pubKey.equals("")) {
            throw new MyException("服务器公钥为空，无法 发起圈存，请先获取服务器公钥");
        }
        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        // The outer map holds biz_id, waste_sn and the nested params object; it is wrapped in a
        // JSONObject just before posting.
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.bcard.store.apply");
            // waste_sn is the current time in milliseconds as text, so two requests built in the
            // same millisecond get the same value.
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("device_sn", cardBean.getDevice_sn());
            data.put("token", cardBean.getToken());
            data.put("order_sn", cardBean.getAppWasteSN());
            data.put("user_id", cardBean.getUser_id());
            data.put("card_no", cardBean.getCardNo());
            data.put("store_money", cardBean.getLoadAmount());
            data.put("random", cardBean.getCardRandom());
            data.put("online_sn", cardBean.getonlineSN());
            data.put("mac1", cardBean.getMAC1());
            data.put("balance", cardBean.getCardBalance());
            header.put("params", data);
        } catch (JSONException e1) {
            throw new MyException("圈存申请参数异常:" + e1.getMessage());
        }

        String response;
        try {
            JSONObject paramJson = new JSONObject(header);
            Log.e("http params", url);
            // Encryption with mPubkey happens inside doSDKSafePostHeaderData;
            // buildMsgWithCertEncrypt is not used on this path.
            response = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new MyException("圈存请求网络异常");
        } catch (Exception e) {
            e.printStackTrace();
            throw new MyException("圈存请求异常," + e.getMessage());
        }

        try {
            // BIZ_CARD_LOAD is passed, but parseRespMsg does not decrypt, so no device Tag is
            // needed to read this reply.
            return parseRespMsg(BIZ_CARD_LOAD, response);
        } catch (MyException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new MyException("获取圈存请求结果异常," + e.getMessage());
        }
    }

    /**
     * Confirms a finished card load with biz_id "etc.bcard.store.confirm", sending the order and
     * system serials, flag, amounts, online serial, TAC and load time. A status word of 5000
     * returns "" at once with nothing logged or posted. Other values need mPubkey. Failures are
     * thrown as MyException, and success returns parseRespMsg's normalised text.
     */
    public String cardLoadValidation(int sw, CardBean cardBean) throws MyException {
        if (sw == 5000) {
            return "";
        }
        logger.i(">>> cardLoadValidation E:%s", cardBean.toPrintString());

        String pubKey = mPubkey;
        if (null == pubKey || pubKey.equals("")) {
            throw new MyException("服务器公钥为空，无法 发起圈存，请先获取服务器公钥");
        }
        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.bcard.store.confirm");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            // These params match what saveLoadRequest stores, so a stored entry can later be
            // re-sent unchanged through cardLoadValidationRepeat.
            data.put("order_sn", cardBean.getAppWasteSN());
            data.put("store_sn", cardBean.getSysWasteSN());
            data.put("flag", cardBean.getFlag());
            data.put("device_sn", cardBean.getDevice_sn());
            data.put("card_no", cardBean.getCardNo());
            data.put("store_money", cardBean.getLoadAmount());
            data.put("balance", cardBean.getCardBalance());
            data.put("online_sn", cardBean.getonlineSN());
            data.put("tac", cardBean.getTAC());
            data.put("gmt_store", cardBean.getLoadTime());
            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            throw new MyException("圈存确认参数格式异常");
        }

        String response;
        try {
            JSONObject paramJson = new JSONObject(header);
            // MyException is caught ahead of the generic branch so its message is kept in the
            // rethrown text; other failures, network ones included, get the fixed message.
            response = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
        } catch (MyException e1) {
            e1.printStackTrace();
            throw new MyException("加密圈存确认参数异常:" + e1.getMessage());
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new MyException("加密圈存确认参数异常");
        }

        try {
            // parseRespMsg turns JSON errors into codes inside its own result, so failures here
            // are mostly unexpected runtime errors, reported with the fixed "圈存确认异常1" message.
            return parseRespMsg(BIZ_CARD_LOAD, response);
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new MyException("圈存确认网络异常");
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new MyException("圈存确认异常1");
        }
    }

    /**
     * Stores a load confirmation for later re-sending: builds the same params object as
     * cardLoadValidation and appends its JSON text to the list kept by SharedPrefUtil. Nothing is
     * posted. The header map is filled but only the params text is saved.
     */
    public void saveLoadRequest(CardBean cardBean) throws MyException {
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            data.put("order_sn", cardBean.getAppWasteSN());
            data.put("store_sn", cardBean.getSysWasteSN());
            data.put("flag", cardBean.getFlag());
            data.put("device_sn", cardBean.getDevice_sn());
            data.put("card_no", cardBean.getCardNo());
            data.put("store_money", cardBean.getLoadAmount());
            data.put("balance", cardBean.getCardBalance());
            data.put("online_sn", cardBean.getonlineSN());
            data.put("tac", cardBean.getTAC());
            data.put("gmt_store", cardBean.getLoadTime());
            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            throw new MyException("圈存确认参数格式异常");
        }

        // Read, append, write: the whole stored list is copied, extended by one entry and saved
        // back. Entries are not de-duplicated, so saving the same bean twice keeps two copies.
        List<String> data2 = new ArrayList<String>();
        data2.addAll(SharedPrefUtil.getListData());
        data2.add(data.toString());
        SharedPrefUtil.saveArray(data2);
    }

    /**
     * Re-sends a stored confirmation: params is the JSON text saved by saveLoadRequest, parsed
     * back and wrapped with a fresh waste_sn and biz_id "etc.bcard.store.confirm". There is no
     * mPubkey check here, and text that is not a JSON object fails in the generic branch. Success
     * returns parseRespMsg's normalised text.
     */
    public String cardLoadValidationRepeat(String params) throws MyException {
        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        String response;
        try {
            header.put("params", new JSONObject(params));
            // A new waste_sn is made on every retry, so the server sees a different request serial
            // each time while params stay unchanged.
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));
            header.put("biz_id", "etc.bcard.store.confirm");
            JSONObject paramJson = new JSONObject(header);
            response = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
        } catch (MyException e1) {
            e1.printStackTrace();
            throw new MyException("加密圈存确认参数异常:" + e1.getMessage());
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new MyException("加密圈存确认参数异常");
        }

        try {
            return parseRespMsg(BIZ_CARD_LOAD, response);
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new MyException("圈存确认网络异常");
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new MyException("圈存确认异常1");
        }
    }

    /**
     * 提交订单 预充值
     *
     * @param msg 订单参数JSON, PayMoney小于10000时返回-5032
     * @return HashMap<String, Object>
     */
    public Map<String, Object> submitOrder(String msg) throws MyException {
        // This default description covers the amount check, whose failure path sets only the
        // result code.
        String desc = "预充值金额不合法";
        // Changes the shared logger's tag for this and every later log line from the instance.
        logger.setTagName("ORDER");
        logger.i(">>> submitOrder E:%s", msg);
        int result = -1;
        String orderID = "";
        String offline_notify_url = "";
        Map<String, Object> submitOrderResp = new LinkedHashMap<String, Object>();

        String apiOrder = "upmporder/getnumber";
        String url = new StringBuffer(CardSDK.instance().getServerUrl()).append(apiOrder).toString();
        JSONObject reqJson = null;
        boolean paramOk = false;

        String pubKey = pub_key;
        // Checks the static pub_key and records the error in CardSDK's errno before throwing, so
        // callers can read the reason either way.
        if (null == pubKey || pubKey.equals("")) {
            result = ERR_PUBKEY_NULL;
            CardSDK.instance().setErrno(result);
            throw new MyException("服务器公钥为空，请先获取服务器公钥");
        }

        try {
            // The caller's msg must be a JSON object; the terminal and user fields are added to
            // it, overwriting any keys of the same name it already holds.
            reqJson = new JSONObject(msg);
            String termID = CardSDK.instance().getTermID();
            String userName3rd = CardSDK.instance().getUserName3rd();

            // Empty terminal id or user name sets a specific code and desc but leaves paramOk
            // false, so the order is returned unsent rather than thrown.
            if (termID == null || termID.equals("")) {
                result = ERR_READERNO_NULL;
                desc = "提交订单终端号为空";
            } else if (userName3rd == null || userName3rd.equals("")) {
                result = ERR_USERNAME_NULL;
                desc = "提交订单用户名为空";
            } else {
                // The terminal id is passed through Util.parseStr with 12 and "0" before sending,
                // whereas onLineQuery sends it unformatted.
                String cardreaderno = Util.parseStr(termID, 12, "0", true, true);
                reqJson.put("cardreaderno", cardreaderno);
                reqJson.put("username", userName3rd);
                reqJson.put("posid", CardSDK.instance().getEtcPosId());
                String payMoney = reqJson.optString("PayMoney");
                // Preset so any amount failure keeps this code. Examples: PayMoney "9999" throws
                // the forced NumberFormatException, and "" or a missing key fails
                // Integer.parseInt; both leave paramOk false and the "预充值金额不合法" desc. "10000" and
                // above pass.
                result = ERR_RECHARGE_AMOUNT;
                try {
                    if (Integer.parseInt(payMoney) < 10000) {
                        throw new NumberFormatException("预充值金额不合法");
                    }
                    paramOk = true;
                } catch (NumberFormatException ne) {
                    paramOk = false;
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            result = ERR_JSON_EXCEPTION;
            desc = "提交订单参数异常";
            paramOk = false;
        }

        if (paramOk) {
            String enReqJsonStr;
            try {
                // Encryption failures are thrown after CardSDK errno is set, so they never reach
                // the result map.
                enReqJsonStr = buildMsgWithCertEncrypt(BIZ_SUBMIT_ORDER, reqJson.toString());
            } catch (MyException e) {
                e.printStackTrace();
                desc = "加密支付参数异常:" + e.getMessage();
                CardSDK.instance().setErrno(ERR_ENCRYPT_REQ_PARAMS);
                throw new MyException(desc);
            } catch (Exception e) {
                e.printStackTrace();
                desc = "加密支付参数异常";
                CardSDK.instance().setErrno(ERR_ENCRYPT_REQ_PARAMS);
                throw new MyException(desc);
            }

            try {
                // Post and decrypt are done in one expression; a decrypt that yields nothing
                // arrives as MyException and becomes ERR_SUBMIT_ORDER_EXP with its message.
                String clr_resp = parseDecryptRespMsg(BIZ_SUBMIT_ORDER,
                        MyHttpClient.instance().doSDKSafePost(url, enReqJsonStr));
                logger.i("orderPay res:%s", clr_resp);
                JSONObject clrRspJson = new JSONObject(clr_resp);
                String code = clrRspJson.optString("code", "err999");
                String errmsg = clrRspJson.optString("errmsg", "deault");
                if (code.equals("000000")) {
                    // optJSONObject returns null when the success reply had no cipher, and calling
                    // optString on that null lands in the generic catch as ERR_SUBMIT_ORDER_EXP.
                    offline_notify_url = clrRspJson.optJSONObject("plaindata").optString("urlonlypay");
                    orderID = clrRspJson.optJSONObject("plaindata").optString("orderno");
                    desc = "OK";
                    result = 0;
                } else {
                    desc = new StringBuilder().append(code).append(":").append(errmsg).toString();
                    result = 16;
                }
            } catch (MyException e) {
                e.printStackTrace();
                desc = e.getMessage();
                result = ERR_SUBMIT_ORDER_EXP;
            } catch (IOException e) {
                e.printStackTrace();
                result = ERR_COMN_NET_EXP;
                desc = "提交订单网络异常";
            } catch (Exception e) {
                e.printStackTrace();
                desc = "提交订单异常";
                result = ERR_SUBMIT_ORDER_EXP;
            }
        }

        // The map is built in insertion order, and partner_id and signKey are present even when
        // the order failed, holding whatever checkUpdate last stored.
        submitOrderResp.put("result", result);
        submitOrderResp.put("desc", desc);
        submitOrderResp.put("log_partner_id", "");
        submitOrderResp.put("partner_id", mMerchantNo);
        submitOrderResp.put("partner_name", "");
        submitOrderResp.put("signKey", mSignKey);
        submitOrderResp.put("offline_notify_url", offline_notify_url);
        submitOrderResp.put("order_id", orderID);

        logger.i("<<< orderPay X:result:%d, Response:%s", result, submitOrderResp.toString());
        return submitOrderResp;
    }

    /**
     * 通知 充值
     */
    public Map<String, Object> notifyPayToRecharge(String msg) throws MyException {
        // Tells "selfpos/selposordersub" that a pre-recharge payment was made: same guards and
        // identity fields as submitOrder but no amount check, encrypted with BIZ_PRECHARGE.
        // Returns a map with only result and desc. Missing pub_key or an encryption failure is
        // thrown after CardSDK errno is set.
        logger.setTagName("ORDER_RECHARGE");
        logger.i(">>> notifyPayToRecharge E:%s", msg);
        int result = -1;
        String desc = "";
        Map<String, Object> notifyRechargeResp = new LinkedHashMap<String, Object>();

        String apiOrder = "selfpos/selposordersub";
        String url = new StringBuffer(CardSDK.instance().getServerUrl()).append(apiOrder).toString();
        logger.i("recharge url:%s", url);
        String clr_resp;
        JSONObject reqJson = null;
        JSONObject clrRspJson;
        boolean paramOk = false;

        // The static pub_key, not mPubkey, decides whether the call can go ahead.
        String pubKey = pub_key;
        if (null == pubKey || pubKey.equals("")) {
            result = ERR_PUBKEY_NULL;
            CardSDK.instance().setErrno(result);
            throw new MyException("服务器公钥为空，请先获取服务器公钥");
        }

        try {
            reqJson = new JSONObject(msg);
            String termID = CardSDK.instance().getTermID();
            String userName3rd = CardSDK.instance().getUserName3rd();

            if (termID == null || termID.equals("")) {
                result = ERR_READERNO_NULL;
                desc = "预充值终端号为空";
            } else if (userName3rd == null || userName3rd.equals("")) {
                result = ERR_USERNAME_NULL;
                desc = "预充值用户名为空";
            } else {
                String cardreaderno = Util.parseStr(termID, 12, "0", true, true);
                reqJson.put("cardreaderno", cardreaderno);
                reqJson.put("username", userName3rd);
                reqJson.put("posid", CardSDK.instance().getEtcPosId());
                // Only reached with both identity values present; empty ones leave result and desc
                // set and skip the post.
                paramOk = true;
            }
        } catch (JSONException je) {
            je.printStackTrace();
            result = ERR_JSON_EXCEPTION;
            desc = "预充值参数异常";
            paramOk = false;
        }

        if (paramOk) {
            String enReqJsonStr;
            try {
                enReqJsonStr = buildMsgWithCertEncrypt(BIZ_PRECHARGE, reqJson.toString());
            } catch (MyException e) {
                e.printStackTrace();
                desc = "加密预充值参数异常:" + e.getMessage();
                CardSDK.instance().setErrno(ERR_ENCRYPT_REQ_PARAMS);
                throw new MyException(desc);
            } catch (Exception e) {
                e.printStackTrace();
                desc = "加密预充值参数异常";
                CardSDK.instance().setErrno(ERR_ENCRYPT_REQ_PARAMS);
                throw new MyException(desc);
            }

            try {
                String dec_resp = MyHttpClient.instance().doSDKSafePost(url, enReqJsonStr);
                // Decrypted with the native default cipher; success here carries no payload the
                // method uses, only the code.
                clr_resp = parseDecryptRespMsg(BIZ_PRECHARGE, dec_resp);
                logger.i("submitOrderToRecharge res:%s", clr_resp);
                clrRspJson = new JSONObject(clr_resp);
                String code = clrRspJson.optString("code", "err999");
                String errmsg = clrRspJson.optString("errmsg", "deault");
                if (code.equals("000000")) {
                    result = 0;
                    desc = "OK";
                } else {
                    result = 16;
                    desc = new StringBuilder().append(code).append(":").append(errmsg).toString();
                }
            } catch (MyException e) {
                e.printStackTrace();
                result = ERR_SUBMIT_ORDER_EXP;
                desc = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                result = ERR_COMN_NET_EXP;
                desc = "预充值网络异常";
            } catch (Exception e) {
                e.printStackTrace();
                result = ERR_SUBMIT_ORDER_EXP;
                desc = "预充值异常";
            }
        }

        notifyRechargeResp.put("result", result);
        notifyRechargeResp.put("desc", desc);

        logger.i("<<< notifyPayToRecharge X:result:%d, Response:%s", result, notifyRechargeResp.toString());
        return notifyRechargeResp;
    }

    /**
     * 校验预充值的圈存订单
     *
     * @param msg
     * @return HashMap<String, Object>
     */
    public Map<String, Object> checkRechargeOrder(String msg) throws MyException {
        // Checks a pre-recharge order at "selfpos/selposorderchk". Unlike submitOrder, the request
        // goes out as plain JSON and the reply is read directly, without the decrypt step. On
        // success the map carries order number, trade state, card number, reload amount and card
        // balance. Those values stay null, or "" for the order number and state, when the check
        // fails.
        logger.setTagName("ORDER_CHECK");
        logger.i(">>> checkRechargeOrder E:%s", msg);
        int result = -1;
        String desc = "";
        Map<String, Object> checkOrderResp = new LinkedHashMap<String, Object>();
        String tradeState = "";
        String cardNumber = null;
        String reloadAmt = null;
        String cardBal = null;

        String orderno = "";
        String apiOrder = "selfpos/selposorderchk";
        String url = new StringBuffer(CardSDK.instance().getServerUrl()).append(apiOrder).toString();
        logger.i("check url:%s", url);
        JSONObject reqJson = null;
        JSONObject orderJson;
        boolean paramOk = false;

        // pub_key is still required even though this request is not encrypted with it.
        String pubKey = pub_key;
        if (null == pubKey || pubKey.equals("")) {
            result = ERR_PUBKEY_NULL;
            CardSDK.instance().setErrno(result);
            throw new MyException("服务器公钥为空，请先获取服务器公钥");
        }

        try {
            reqJson = new JSONObject(msg);
            String termID = CardSDK.instance().getTermID();
            String userName3rd = CardSDK.instance().getUserName3rd();

            if (termID == null || termID.equals("")) {
                result = ERR_READERNO_NULL;
                desc = "核实订单终端号为空";
            } else if (userName3rd == null || userName3rd.equals("")) {
                result = ERR_USERNAME_NULL;
                desc = "核实订单用户名为空";
            } else {
                String cardreaderno = Util.parseStr(termID, 12, "0", true, true);
                reqJson.put("cardreaderno", cardreaderno);
                reqJson.put("username", userName3rd);
                reqJson.put("posid", CardSDK.instance().getEtcPosId());
                paramOk = true;
            }
        } catch (JSONException je) {
            je.printStackTrace();
            result = ERR_JSON_EXCEPTION;
            desc = "核实预充值订单参数异常";
            paramOk = false;
        }

        if (paramOk) {
            try {
                // The reply fields are read from the top level of the response, not from a data or
                // plaindata object.
                String dec_resp = MyHttpClient.instance().doSDKSafePost(url, reqJson.toString());
                logger.i("CheckorderPay res:%s", dec_resp);
                orderJson = new JSONObject(dec_resp);
                String code = orderJson.optString("code", "err999");
                String errmsg = orderJson.optString("errmsg", "deault");
                if (code.equals("000000")) {
                    orderno = orderJson.optString("orderno");
                    tradeState = orderJson.optString("tradestate");
                    cardNumber = orderJson.optString("cardnumber");
                    reloadAmt = orderJson.optString("reloadamt");
                    cardBal = orderJson.optString("cardbal");
                    desc = "OK";
                    result = 0;
                } else {
                    desc = new StringBuilder().append(code).append(":").append(errmsg).toString();
                    result = 16;
                }
            } catch (MyException e) {
                e.printStackTrace();
                desc = e.getMessage();
                result = ERR_SUBMIT_ORDER_EXP;
            } catch (IOException e) {
                e.printStackTrace();
                result = ERR_COMN_NET_EXP;
                desc = "核实订单网络异常";
            } catch (Exception e) {
                e.printStackTrace();
                desc = "核实订单未知异常";
                result = ERR_SUBMIT_ORDER_EXP;
            }
        }

        // LinkedHashMap keeps this key order when the map is printed or iterated.
        checkOrderResp.put("result", result);
        checkOrderResp.put("desc", desc);
        checkOrderResp.put("tradestate", tradeState);
        checkOrderResp.put("cardnumber", cardNumber);
        checkOrderResp.put("reloadamt", reloadAmt);
        checkOrderResp.put("cardbal", cardBal);
        checkOrderResp.put("order_no", orderno);

        logger.i("<<< checkRechargeOrder X:result:%d, Response:%s", result, checkOrderResp.toString());
        return checkOrderResp;
    }

    // 金融交易流水查询(单笔)
    public String querySingleOrderSync(String msg) {
        // Looks up one payment record at "ltkbusiness/PaySysQry" by the caller's serial number
        // msg, sent as plain JSON with user name and POS id. On success the reply JSON is returned
        // with partner_id and signKey from this instance added to it. Empty msg gives -5 and an
        // empty user name gives ERR_USERNAME_NULL, both without posting.
        logger.i(">>> querySingleOrder E:%s", msg);
        int result = -1;
        String desc = "";
        Response sdkResp = new Response();

        String apiOrder = "ltkbusiness/PaySysQry";
        String url = new StringBuffer(CardSDK.instance().getServerUrl()).append(apiOrder).toString();
        String resp;
        JSONObject reqJson;

        if (null == msg || msg.equals("")) {
            result = -5;
            desc = "第三方流水号不合法";
        } else {
            try {
                reqJson = new JSONObject();
                String userName3rd = CardSDK.instance().getUserName3rd();
                if (userName3rd == null || userName3rd.equals("")) {
                    result = ERR_USERNAME_NULL;
                    desc = "第三方用户名为空";
                    sdkResp.setResult(result);
                    sdkResp.setDesc(desc);
                    logger.i("<<< querySingleOrder X:result:%d, Response:%s", result, sdkResp.toString());
                    return sdkResp.toString();
                }
                reqJson.put("username", userName3rd);
                reqJson.put("posid", CardSDK.instance().getEtcPosId());
                reqJson.put("wastesn", msg);
            } catch (JSONException e1) {
                e1.printStackTrace();
                logger.e("build req json obj exception:%s", e1.getMessage());
                desc = "build req json obj exception";
                result = ERR_JSON_EXCEPTION;
                sdkResp.setResult(result);
                sdkResp.setDesc(desc);
                logger.i("<<< querySingleOrder X:result:%d, Response:%s", result, sdkResp.toString());
                return sdkResp.toString();
            }

            try {
                logger.e("订单查询参数:%s", reqJson.toString());
                resp = MyHttpClient.instance().doSDKSafePost(url, reqJson.toString());
                JSONObject clearRespJson = new JSONObject(resp);
                String code = clearRespJson.optString("code", "err999");
                String errmsg = clearRespJson.optString("errmsg", "deault");
                if (code.equals("000000")) {
                    result = 0;
                    // The merchant number and sign key are added into the server's own JSON object
                    // before it is attached, so they appear next to the server's fields.
                    clearRespJson.put("partner_id", mMerchantNo);
                    clearRespJson.put("signKey", mSignKey);
                    sdkResp.setJsonData(clearRespJson);
                    logger.i("querySingleOrder res:%s", resp);
                    desc = "OK";
                } else {
                    result = 16;
                    desc = new StringBuilder().append(code).append(":").append(errmsg).toString();
                }

            } catch (IOException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                desc = "网络异常";
                result = ERR_COMN_NET_EXP;
            } catch (JSONException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                desc = "解析订单查询结果异常";
                result = ERR_JSON_EXCEPTION;
            } catch (Exception e) {
                // The generic branch leaves result at -1, unlike the network and JSON branches,
                // which set their own codes.
                e.printStackTrace();
                logger.e("doSDKSafePost Exception:%s", e.getMessage());
                desc = "查询异常";
            }
        }

        sdkResp.setResult(result);
        sdkResp.setDesc(desc);
        logger.i("<<< querySingleOrder X:result:%d, Response:%s", result, sdkResp.toString());
        return sdkResp.toString();
    }

    /**
     * 圈存冲正
     * @param fullCardNo 20位卡号
     * @param fmtBalance 10位余额
     * @param onlineSn 10位计数器
     * @return
     */
    public String LoadReverse(String fullCardNo, String fmtBalance, String onlineSn) {
        // Asks "ltkbusiness/storeback" to reverse a card load. Lengths are checked first: card
        // number exactly 20 chars (-5), balance 10 (-6), online serial 10 (-7). For example a
        // 19-char card number returns -5 at once. Then user name and terminal id must be set. On
        // success desc holds the reply's "cipher" text as it came, with no decryption here.
        logger.i(">>> LoadReverse E:fullCardNo=%s, fmtBalance=%s, onlineSn=%s", fullCardNo, fmtBalance, onlineSn);
        int result = -1;
        String desc = "";
        Response sdkResp = new Response();
        if (fullCardNo == null || fullCardNo.equals("") || fullCardNo.length() != 20) {
            result = -5;
            desc = "卡号不正确";

        } else if (fmtBalance == null || fmtBalance.equals("") || fmtBalance.length() != 10) {
            result = -6;
            desc = "余额不正确";

        } else if (onlineSn == null || onlineSn.equals("") || onlineSn.length() != 10) {
            result = -7;
            desc = "计数器不正确";
        } else {

            String apiOrder = "ltkbusiness/storeback";
            String url = new StringBuffer(CardSDK.instance().getServerUrl()).append(apiOrder).toString();

            String resp = "";
            JSONObject reqJson = new JSONObject();

            try {
                String userName3rd = CardSDK.instance().getUserName3rd();
                // TextUtils.isEmpty treats both null and "" as empty.
                if (TextUtils.isEmpty(userName3rd)) {
                    desc = "用户名为空";
                    result = ERR_USERNAME_NULL;
                    sdkResp.setResult(result);
                    sdkResp.setDesc(desc);
                    logger.i("<<< LoadReverse X:result:%d, Response:%s", result, sdkResp.toString());
                    return sdkResp.toString();
                }

                String termID = CardSDK.instance().getTermID();
                if (TextUtils.isEmpty(termID)) {
                    desc = "终端号为空";
                    // An empty terminal id reports ERR_USERNAME_NULL, the same code as an empty
                    // user name; only desc tells the two apart.
                    result = ERR_USERNAME_NULL;
                    sdkResp.setResult(result);
                    sdkResp.setDesc(desc);
                    logger.i("<<< LoadReverse X:result:%d, Response:%s", result, sdkResp.toString());
                    return sdkResp.toString();
                }
                reqJson.put("cardreaderno", termID);
                reqJson.put("username", userName3rd);
                reqJson.put("posid", CardSDK.instance().getEtcPosId());
                reqJson.put("balance", fmtBalance);
                reqJson.put("cardno", fullCardNo);
                reqJson.put("onlinesn", onlineSn);
            } catch (JSONException e) {
                e.printStackTrace();
                logger.e("build req json obj exception:%s", e.getMessage());
                desc = "参数异常；";
                result = ERR_JSON_EXCEPTION;
                sdkResp.setResult(result);
                sdkResp.setDesc(desc);
                logger.i("<<< LoadReverse X:result:%d, Response:%s", result, sdkResp.toString());
                return sdkResp.toString();
            }

            try {
                logger.e("圈存冲正参数:%s", reqJson.toString());
                // Sent as plain JSON; the balance and serial are taken exactly as the caller
                // formatted them.
                resp = MyHttpClient.instance().doSDKSafePost(url, reqJson.toString());
                JSONObject clearRespJson = new JSONObject(resp);
                String code = clearRespJson.optString("code", "err999");
                String errmsg = clearRespJson.optString("errmsg", "deault");
                if (code.equals("000000")) {
                    result = 0;
                    // The cipher text is handed back raw through desc for the caller to use.
                    desc = clearRespJson.optString("cipher");
                    logger.i("LoadReverse res:%s", desc);
                } else {
                    result = 16;
                    desc = new StringBuilder().append(code).append(":").append(errmsg).toString();
                }

            } catch (IOException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                desc = "网络异常";
                result = ERR_COMN_NET_EXP;
            } catch (JSONException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                result = ERR_JSON_EXCEPTION;
                desc = "解析冲正结果异常";
            } catch (Exception e) {
                e.printStackTrace();
                logger.e("doSDKSafePost Exception:%s", e.getMessage());
                desc = "冲正异常";
            }
        }

        sdkResp.setResult(result);
        sdkResp.setDesc(desc);
        logger.i("<<< LoadReverse X:result:%d, Response:%s", result, sdkResp.toString());
        return sdkResp.toString();
    }

    //获取POS参数(同步方式)
    public String getPosParamSync(String msg) {
        // Fetches POS parameters from "selfpos/getparm" for the device number msg, posting through
        // doSDKSafePostData rather than doSDKSafePost. The user name is fixed to "000000" whatever
        // the configured user. On success the whole reply JSON is attached; empty msg gives -5
        // without posting.
        logger.i(">>> getPosParamSync E:%s", msg);
        int result = -1;
        String desc = "";
        Response sdkResp = new Response();

        String apiGet = "selfpos/getparm";
        String url = new StringBuffer(CardSDK.instance().getServerUrl()).append(apiGet).toString();
        String resp;
        JSONObject reqJson;

        if (null == msg || msg.equals("")) {
            result = -5;
            desc = "设备编号不合法";
        } else {
            try {
                reqJson = new JSONObject();
                reqJson.put("cardreaderno", msg);
                // A fixed user name is sent, so this call works before any user name is configured
                // in CardSDK.
                reqJson.put("username", "000000");
                reqJson.put("posid", CardSDK.instance().getEtcPosId());
            } catch (JSONException e1) {
                e1.printStackTrace();
                logger.e("build req json obj exception:%s", e1.getMessage());
                desc = "build req json obj exception";
                result = ERR_JSON_EXCEPTION;
                sdkResp.setResult(result);
                sdkResp.setDesc(desc);
                logger.i("<<< getPosParamSync X:result:%d, Response:%s", result, sdkResp.toString());
                return sdkResp.toString();
            }

            try {
                logger.e("获取POS参数:%s", reqJson.toString());
                resp = MyHttpClient.instance().doSDKSafePostData(url, reqJson.toString());
                JSONObject clearRespJson = new JSONObject(resp);
                String code = clearRespJson.optString("code", "err999");
                String errmsg = clearRespJson.optString("errmsg", "deault");
                if (code.equals("000000")) {
                    result = 0;
                    sdkResp.setJsonData(clearRespJson);
                    logger.i("getPosParamSync res:%s", resp);
                    desc = "OK";
                } else {
                    result = 16;
                    desc = new StringBuilder().append(code).append(":").append(errmsg).toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                desc = "网络异常";
                result = ERR_COMN_NET_EXP;
            } catch (JSONException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                desc = "解析POS参数结果异常";
                result = ERR_JSON_EXCEPTION;
            } catch (Exception e) {
                e.printStackTrace();
                logger.e("doSDKSafePost Exception:%s", e.getMessage());
                desc = "查询异常";
            }
        }

        sdkResp.setResult(result);
        sdkResp.setDesc(desc);
        logger.i("<<< getPosParamSync X:result:%d, Response:%s", result, sdkResp.toString());
        return sdkResp.toString();
    }

    /**
     * 获取公钥
     * @return
     */
    public String getPubKeySync() {
        // Fetches the key for SDK_API_URL calls with doSDKSafeGetPubKey and stores data.pubkey
        // into mPubkey on success. The key itself is not returned, only result and desc, so
        // callers check result 0 before making the biz_id calls. The sentinel reply
        // "APP_PUBKEY_INVALID" gives 1015 and clears any earlier key.
        String msg = "";
        Response sdkResp = new Response();
        String resp = "";
        int result;
        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_PUB_KEY_URL).toString();
        try {
            resp = MyHttpClient.instance().doSDKSafeGetPubKey(url);
            // The sentinel is compared before JSON parsing because that reply is not JSON.
            if (resp.equals("APP_PUBKEY_INVALID")) {
                result = 1015;
                mPubkey = "";
            } else {
                JSONObject respJson = new JSONObject(resp);
                String code = respJson.optString("code");
                String message = respJson.optString("message");

                if (code.equals("000000")) {
                    // data is read as text and parsed again, which accepts both a nested object
                    // and a JSON string.
                    JSONObject data = new JSONObject(respJson.optString("data"));
                    mPubkey = data.optString("pubkey");
                    msg = "OK";
                    result = 0;
                } else {
                    // A non-success code becomes the numeric result, for example "000401" gives
                    // 401; mPubkey keeps its old value in that case.
                    result = Integer.parseInt(code);
                    msg = code + ":" + message;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = ERR_JSON_EXCEPTION;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            result = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            logger.e("doSDKSafePost Exception:%s", e.toString());
            msg = "查询异常";
            result = ERR_ONLINE_QUERY_EXP;
        }

        sdkResp.setResult(result);
        sdkResp.setDesc(msg);
        return sdkResp.toString();
    }

    /**
     * 获取认证随机数
     * @param deviceSn  设备SN
     * @return
     */
    private String getAuthRandom(String deviceSn) {
        // Makes the random used for device checks and pushes it into the current Tag. The length
        // depends on the stored "randomType" and on the device serial: type "8" with a serial
        // shorter than 16 chars gives 16, type "8" with 16 or more gives 8, and any other type
        // gives 16. Example: type "8" and serial "ABC123" give a 16-char random.
        String random = "";
        String randomType = SharedPrefUtil.getString("randomType");
        String devId = deviceSn;
        // The device serial length matters only when randomType is "8".
        if (randomType.equals("8")) {
            if (devId.length() < 16) {
                random = RandomUtil.getFixLenthRandom(16);
            } else {
                random = RandomUtil.getFixLenthRandom(8);
            }
        } else {
            random = RandomUtil.getFixLenthRandom(16);
        }
        Iso7816.Tag tag = CardManager.getTag();
        // with no device tag set yet there is nothing to hand the random to
        if (tag != null) {
            tag.setRandom(random);
        }
        return random;
    }

    /**
     * 获取认证信息
     * @param devType
     * @param deviceSn
     */
    public String getDeviceAuth(String devType, String deviceSn) {
        // Requests device authentication with biz_id "etc.bcard.device.auth", sending dev type,
        // serial and a fresh random from getAuthRandom. For dev type "2" the Tag's sign is added
        // and must not be empty. Codes "000000" and "000002" both count as success, giving result
        // 0 or 2 with the random and data attached. Without mPubkey the result stays
        // ERR_JSON_EXCEPTION with "获取公钥失败!".
        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        JSONObject data = new JSONObject();
        Response sdkResp = new Response();
        // The random is made and set on the Tag before the request is built, even if the call
        // later stops for a missing sign or key.
        String random = getAuthRandom(deviceSn);
        Map<String, Object> header = new HashMap<String, Object>();
        // Starts as ERR_JSON_EXCEPTION, which is also the code left after a JSONException below,
        // since that branch does not reset it.
        int code = ERR_JSON_EXCEPTION;
        String msg;
        try {
            header.put("biz_id", "etc.bcard.device.auth");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));
            data.put("dev_type", devType);
            data.put("device_sn", deviceSn);
            data.put("nonce_str", random);
            if (devType.equals("2")) {
                Iso7816.Tag tag = CardManager.getTag();
                // getAuthRandom has already given the Tag the new random, and the sign is read
                // from the Tag after that; a missing Tag counts as an empty sign.
                String sign = tag == null ? null : tag.getSign();
                Log.e("signdata", String.valueOf(sign));
                // An empty sign returns at once without posting, with ERR_JSON_EXCEPTION as the
                // code.
                if (TextUtils.isEmpty(sign)) {
                    sdkResp.setResult(code);
                    sdkResp.setDesc("签名数据失败");
                    return sdkResp.toString();
                }
                data.put("sign_data", sign);
            }

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            sdkResp.setResult(code);
            sdkResp.setDesc("build req json obj exception");
            return sdkResp.toString();
        }

        if (mPubkey != null && !mPubkey.equals("")) {
            try {
                JSONObject paramJson = new JSONObject(header);
                String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
                JSONObject respJson = new JSONObject(resp);
                String result = respJson.optString("code");

                msg = respJson.optString("message");

                if (result.equals("000000") || result.equals("000002")) {
                    // Integer.parseInt keeps the numeric value, so "000002" reaches the caller as
                    // result 2, not 0, while desc still says OK.
                    code = Integer.parseInt(result);
                    sdkResp.setRandom(random);
                    sdkResp.setJsonData(respJson.optString("data"));
                    msg = "OK";
                } else {
                    code = Integer.parseInt(result);
                    msg = result + ":" + msg;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.toString());
                msg = "解析POS参数结果异常";
            } catch (java.util.concurrent.TimeoutException e) {
                e.printStackTrace();
                code = ERR_COMN_NET_EXP;
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                msg = "网络请求超时,请检查网络!";
            } catch (Exception e) {
                e.printStackTrace();
                code = ERR_ONLINE_QUERY_EXP;
                logger.e("doSDKSafePost Exception:%s", e.toString());
                msg = "查询异常";
            }
        } else {
            msg = "获取公钥失败!";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * 查询B卡信息
     * @param cardNum
     * @param balance
     * @return
     */
    public String getBCardQuery(String cardNum, String balance) {
        // Queries B-card information with biz_id "etc.bcard.info.query", sending card number and
        // balance. mPubkey is passed without the empty check the load calls make. Success gives 0
        // with data as text; a server code is parsed to its number with "code:message" in desc. A
        // reply with no code field fails Integer.parseInt("") and ends in the generic branch as
        // ERR_ONLINE_QUERY_EXP.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.bcard.info.query");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("card_no", cardNum);
            data.put("balance", balance);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                // data is handed on as text via optString, so the caller receives it as a JSON
                // string whether the server sent an object or a string.
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
                msg = resulte + ":" + msg;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * obu设备检测时调用接口
     * @param orderId
     * @param plateNo
     * @param plateColor
     * @param mobile
     * @param obuId
     * @return
     */
    public String obuCheck(String orderId, String plateNo, String plateColor, String mobile, String obuId) {
        // Checks an OBU with biz_id "etc.sdk.obu.check", sending order id, plate, colour, mobile,
        // OBU id and a random made by getAuthRandom from the OBU id, which also sets that random
        // on the current Tag. Like getDeviceAuth, "000000" and "000002" both count as success,
        // returning 0 or 2 with the random and data attached. Other server codes keep the bare
        // server message.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        // Made before the request is built, so the Tag's random changes on every call even if
        // building or posting fails.
        String random = getAuthRandom(obuId);
        try {
            header.put("biz_id", "etc.sdk.obu.check");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("order_id", orderId);
            data.put("plate_no", plateNo);
            data.put("random", random);
            data.put("plate_color", plateColor);
            data.put("mobile", mobile);
            data.put("obu_id", obuId);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            logger.i("<<< getPosParamSync X:result:%d, Response:%s", code, sdkResp.toString());
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            logger.e("dec_resp===", resp);
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000") || resulte.equals("000002")) {
                code = Integer.parseInt(resulte);
                msg = "OK";
                sdkResp.setRandom(random);
                sdkResp.setJsonData(respJson.optString("data"));
            } else {
                // Unlike getBCardQuery, desc is not prefixed with the code here; it stays the
                // server's own message.
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);
        logger.i("<<< getPosParamSync X:result:%d, Response:%s", code, sdkResp.toString());
        return sdkResp.toString();
    }

    /**
     * obu设备申请时调用
     * @param orderId
     * @param obuId
     * @param obuMac
     * @param random
     * @return
     */
    public String obuApply(String orderId, String obuId, String obuMac, String random) {
        // Starts OBU issuing with biz_id "etc.obu.issue.apply", sending order id, OBU id, OBU MAC
        // and a random supplied by the caller rather than made here. "000000" gives 0 with data;
        // "000002" gives 102 with a fixed text and no data; other codes give their numeric value
        // with the server message.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.obu.issue.apply");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("order_id", orderId);
            data.put("obu_id", obuId);
            data.put("obu_mac", obuMac);
            data.put("random", random);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            logger.e("build req json obj json:%s", paramJson.toString());
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            // Code "000002" is not treated as failure: it maps to 102, so a caller can tell it
            // apart from a fresh issue (0) and from errors.
            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else if (resulte.equals("000002")) {
                msg = "OBU设备已经发行成功!";
                code = 102;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * obu设备发行完成时调用
     * @param orderId
     * @param writeFlag
     * @return
     */
    public String obuNotice(String orderId, String writeFlag) {
        // Reports the end of OBU issuing with biz_id "etc.obu.issue.notice", sending order id and
        // write flag. Success gives 0 with data attached; a server code gives its numeric value
        // with the server message; a timeout gives ERR_COMN_NET_EXP and other failures give
        // ERR_ONLINE_QUERY_EXP.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.obu.issue.notice");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("order_id", orderId);
            data.put("write_flag", writeFlag);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * obu设备写入日期时调用
     * @param obuId
     * @param random
     * @param orderId
     * @return
     */
    public String obuDate(String obuId, String random, String orderId) {
        // Asks for the OBU date-writing step with biz_id "etc.obu.issue.date", sending OBU id, a
        // caller-supplied random and order id. The code mapping is the same as obuNotice: 0 with
        // data, numeric server code, ERR_JSON_EXCEPTION for bad JSON, ERR_COMN_NET_EXP on timeout,
        // ERR_ONLINE_QUERY_EXP otherwise.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.obu.issue.date");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("obu_id", obuId);
            data.put("random", random);
            data.put("order_id", orderId);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * obu设备开通领用信息
     * @param orderId
     * @param obuId
     * @param random
     * @return
     */
    public String obuActivate(String orderId, String obuId, String random) {
        // Requests OBU activation with biz_id "etc.sdk.obu.activate", sending order id, OBU id and
        // a caller-supplied random. On "000000" the data text is attached for the caller; other
        // codes come back as numbers with the server's message.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.sdk.obu.activate");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("order_id", orderId);
            data.put("obu_id", obuId);
            data.put("random", random);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * obu二次激活时调用
     * @param obuId
     * @param random
     * @param requestId
     * @return
     */
    public String obuSecondActivate(String obuId, String random, String requestId) {
        // First step of a second OBU activation with biz_id "etc.obu.again.active", sending
        // request id, OBU id and random. The result is reported later through obuSecondCommit with
        // the same request id. Success gives 0 with data; server codes come back as numbers.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.obu.again.active");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            // The request id sent here is the key that obuSecondCommit sends again as request_id.
            data.put("request_id", requestId);
            data.put("obu_id", obuId);
            data.put("random", random);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * obu快速二次激活时调用
     * @param obuId
     * @param random
     * @return
     */
    public String obuSecondActivateFast(String obuId, String random) {
        // Short form of the second activation with biz_id "etc.obu.again.active.fast", sending
        // only OBU id and random, with no request id. Code mapping matches obuSecondActivate.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.obu.again.active.fast");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("obu_id", obuId);
            data.put("random", random);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * obu二次激活结果提交时调用
     * @param requestId
     * @param obuId
     * @param status
     * @param statusDesc
     * @return
     */
    public String obuSecondCommit(String requestId, String obuId, String status, String statusDesc) {
        // Reports the outcome of a second activation with biz_id "etc.obu.again.notice", sending
        // request id, OBU id, status and status text. Success gives 0 but, unlike the activation
        // calls, attaches no data from the reply.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.obu.again.notice");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("request_id", requestId);
            data.put("obu_id", obuId);
            data.put("status", status);
            data.put("status_desc", statusDesc);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * obu预激活时调用
     * @param orderId
     * @param obuId
     * @param random
     * @return
     */
    public String obuPreActivate(String orderId, String obuId, String random) {
        // Requests OBU pre-activation with biz_id "etc.sdk.obu.preactivate". The failure codes
        // differ from the calls above: a timeout gives ERR_ONLINE_QUERY_EXP and any other
        // exception gives -1, while bad JSON still gives ERR_JSON_EXCEPTION. Success attaches
        // data.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.sdk.obu.preactivate");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("order_id", orderId);
            data.put("obu_id", obuId);
            data.put("random", random);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * 开通门架时验证车辆
     * @param obuSn
     * @param secretInfo
     * @param plateNo
     * @param plateColor
     * @param cardId
     * @return
     */
    public String checkETC(String obuSn, String secretInfo, String plateNo, String plateColor, String cardId) {
        // Verifies the vehicle when opening the gantry service, with biz_id
        // "etc.obu.vehicle.verify", sending OBU serial, secret info, plate, colour and card id. A
        // timeout gives ERR_ONLINE_QUERY_EXP and other exceptions give -1; success attaches data.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.obu.vehicle.verify");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("obu_sn", obuSn);
            data.put("secret_info", secretInfo);
            data.put("plate_no", plateNo);
            data.put("plate_color", plateColor);
            data.put("card_id", cardId);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * 二次检测时验证车辆
     * @param obuSn
     * @param secretInfo
     * @param plateNo
     * @param plateColor
     * @param cardId
     * @return
     */
    public String checkETCOnline(String obuSn, String secretInfo, String plateNo, String plateColor, String cardId) {
        // Same request fields as checkETC but sent with biz_id "etc.obu.vehicle.verify.v2", used
        // for the second check. Result codes follow checkETC: 0 with data, numeric server code,
        // ERR_ONLINE_QUERY_EXP on timeout, -1 on other exceptions.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.obu.vehicle.verify.v2");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("obu_sn", obuSn);
            data.put("secret_info", secretInfo);
            data.put("plate_no", plateNo);
            data.put("plate_color", plateColor);
            data.put("card_id", cardId);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * 校对车辆信息时调用
     * @param obuSn
     * @param secretInfo
     * @return
     */
    public String vehicleInfoCheck(String obuSn, String secretInfo) {
        // Checks vehicle information with biz_id "etc.obu.vehicle.info", sending OBU serial and
        // secret info, and returns a Response string. vehicleInfoCheck1 sends the same request but
        // returns the raw reply instead.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.obu.vehicle.info");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("obu_sn", obuSn);
            data.put("secret_info", secretInfo);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * Same request as vehicleInfoCheck, but on "000000" the server's raw reply text is returned
     * unchanged. Every other outcome builds a {code, data:"", message} object with string codes:
     * the preset "-5008" stays for timeouts and other exceptions, a JSON failure sets "-5007", a
     * server error keeps the server's own code string, and a build failure sets "".
     */
    public String vehicleInfoCheck1(String obuSn, String secretInfo) {
        // The code is kept as a string in this method, so server codes keep their leading zeros,
        // for example "000905" rather than 905.
        String code = "-5008";
        String msg = "";
        Response sdkResp = new Response();
        JSONObject result = new JSONObject();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        boolean paramOk = true;
        try {
            header.put("biz_id", "etc.obu.vehicle.info");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("obu_sn", obuSn);
            data.put("secret_info", secretInfo);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            // Building the request failed, so code is set to "" and paramOk false, which skips the
            // post and goes straight to the fallback object.
            code = "";
            paramOk = false;
        }

        if (paramOk) {
            try {
                JSONObject paramJson = new JSONObject(header);
                String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
                JSONObject respJson = new JSONObject(resp);
                String resulte = respJson.optString("code");

                msg = respJson.optString("message");

                if (resulte.equals("000000")) {
                    // The early return hands back the unparsed reply, so callers get the server's
                    // own code, message and data fields.
                    return resp;
                } else {
                    code = resulte;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                code = "-5007";
                msg = "解析参数结果异常";
            } catch (java.util.concurrent.TimeoutException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                msg = "网络请求超时,请检查网络!";
            } catch (Exception e) {
                e.printStackTrace();
                logger.e("doSDKSafePost Exception:%s", e.getMessage());
                msg = "查询异常";
            }
        }

        // Fallback reply shaped like a server reply, with an empty data string, so callers can
        // parse both kinds of return the same way.
        try {
            result.put("code", code);
            result.put("data", "");
            result.put("message", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * 卡片PSAM消费
     * @param maincardrand
     * @param mainnum
     * @param txamnt
     * @param type
     * @param transdate
     * @param deposit
     * @param keyalgor
     * @param transno
     * @param closecard
     * @return
     */
    public String cardConsume(String maincardrand, String mainnum, int txamnt, String type,
                              String transdate, int deposit, int keyalgor, String transno,
                              String closecard) {
        // Requests a PSAM consume calculation with biz_id "etc.card.psam.consume", sending card
        // random, serial, amount, type, date, key type and algorithm, app serial and bank flag. On
        // "000000" the raw reply is returned. Otherwise a {code, data:"", message} object follows:
        // the preset "-5007" stays on JSON or build failure, "-5008" is set on timeout and other
        // exceptions, and server codes are kept as strings.
        String code = "-5007";
        String msg = "";
        Response sdkResp = new Response();
        JSONObject result = new JSONObject();
        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        boolean paramOk = true;
        try {
            header.put("biz_id", "etc.card.psam.consume");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("card_rand", maincardrand);
            data.put("card_serial_num", mainnum);
            // Amount, key type and algorithm go out as JSON numbers, while every other field is
            // sent as the caller's string.
            data.put("tans_amount", txamnt);
            data.put("tans_type", type);
            data.put("terminal_tans_date", transdate);
            // The same transdate value is sent as both the terminal date and the terminal time.
            data.put("terminal_tans_time", transdate);
            data.put("key_type", deposit);
            data.put("key_alg", keyalgor);
            data.put("app_serial_num", transno);
            data.put("bank_flag", closecard);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            paramOk = false;
        }

        if (paramOk) {
            try {
                JSONObject paramJson = new JSONObject(header);
                String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
                JSONObject respJson = new JSONObject(resp);
                String resulte = respJson.optString("code");

                msg = respJson.optString("message");

                if (resulte.equals("000000")) {
                    return resp;
                } else {
                    code = resulte;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                msg = "解析参数结果异常";
            } catch (java.util.concurrent.TimeoutException e) {
                e.printStackTrace();
                logger.e("doSDKSafePost IOException:%s", e.getMessage());
                msg = "网络请求超时,请检查网络!";
                code = "-5008";
            } catch (Exception e) {
                e.printStackTrace();
                logger.e("doSDKSafePost Exception:%s", e.getMessage());
                msg = "查询异常";
                code = "-5008";
            }
        }

        try {
            result.put("code", code);
            result.put("data", "");
            result.put("message", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * 申请延期
     * @param cardId
     * @param cardSN
     * @return
     */
    public String cardPostPone(String cardId, String cardSN) {
        // Applies for card validity extension with biz_id "etc.acard.postpone", sending card
        // number and the cardSN argument under the key "random". Success attaches data; timeouts
        // give ERR_COMN_NET_EXP and other failures give ERR_ONLINE_QUERY_EXP.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.acard.postpone");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("card_no", cardId);
            // The second argument is sent under the key "random", not as a serial number field.
            data.put("random", cardSN);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            logger.e("build req json obj json:%s", paramJson.toString());
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            Log.e("dec_resp", resp);
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * 延期确认
     * @param oriWaste
     * @param oriList
     * @param flag
     * @param cardNo
     * @return
     */
    public String cardPostPoneConfirm(String oriWaste, String oriList, String flag, String cardNo) {
        // Confirms an extension with biz_id "etc.acard.postpone.confirm", sending card number, the
        // original serial and list from the extension step, and a flag. Success gives 0 with no
        // data attached.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.acard.postpone.confirm");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("card_no", cardNo);
            data.put("ori_waste", oriWaste);
            data.put("ori_list", oriList);
            data.put("flag", flag);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            logger.e("build req json obj json:%s", paramJson.toString());
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            Log.e("dec_resp", resp);
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * obu设备激活通知
     * @param orderId
     * @param obuId
     * @param status
     * @param statusDesc
     * @return
     */
    public String obuActivateNotice(String orderId, String obuId, String status, String statusDesc) {
        // Reports the OBU activation result with biz_id "etc.sdk.obu.activate.notice", sending
        // order id, OBU id, status and status text. Success gives 0 without data; a timeout gives
        // ERR_ONLINE_QUERY_EXP and other exceptions give -1.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.sdk.obu.activate.notice");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("order_id", orderId);
            data.put("obu_id", obuId);
            data.put("status", status);
            data.put("status_desc", statusDesc);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            logger.e("dec_resp:%s", resp);
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * 用户卡的申请
     * @param orderId
     * @param cardNo
     * @param random
     * @return
     */
    public String aCardApply(String orderId, String cardNo, String random) {
        // Requests user-card issuing with biz_id "etc.acard.issue.apply", sending order id, card
        // number and random. "000000" gives 0 with data and "000002" gives 102 with a fixed text.
        // Any other server code becomes 16, not the parsed code, with the server message kept.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.acard.issue.apply");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("order_id", orderId);
            data.put("card_no", cardNo);
            data.put("random", random);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else if (resulte.equals("000002")) {
                msg = "卡片发行成功,请进行下一步操作!";
                code = 102;
            } else {
                // Mapping to 16 here means a reply without a code field does not reach
                // Integer.parseInt; it is reported as 16 rather than as an exception.
                code = 16;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * 订单注册
     * @param orderId
     * @return
     */
    public String orderRegist(String orderId) {
        // Registers an order with biz_id "etc.issue.order.register". The code starts at
        // ERR_ONLINE_QUERY_EXP, and the timeout and generic branches leave it there, so both
        // report that code with different messages. Success gives 0 without data.
        int code = ERR_ONLINE_QUERY_EXP;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.issue.order.register");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));
            data.put("order_id", orderId);
            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            // A build failure reports ERR_JSON_EXCEPTION directly, since the preset code here is
            // ERR_ONLINE_QUERY_EXP.
            sdkResp.setResult(ERR_JSON_EXCEPTION);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * 校验车辆信息
     * @param orderId
     * @return
     */
    public String vehicleVerify(String orderId) {
        // Asks the server to verify the order's vehicle with biz_id "etc.issue.vehicle.verify",
        // sending only the order id. The mapping matches orderRegist: 0 on success without data,
        // numeric server codes, ERR_ONLINE_QUERY_EXP left in place for timeouts and other
        // exceptions.
        int code = ERR_ONLINE_QUERY_EXP;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.issue.vehicle.verify");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));
            data.put("order_id", orderId);
            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(ERR_JSON_EXCEPTION);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * 判断是否采集成功
     * @param orderId
     * @return
     */
    public String aCardCollect(String orderId) {
        // Asks whether vehicle information for the order has been collected, with biz_id
        // "etc.vehicle.info.collect" and the order id as its only field. Result 0 means collected;
        // server codes come back as numbers; the preset ERR_ONLINE_QUERY_EXP stays on timeouts and
        // other exceptions.
        int code = ERR_ONLINE_QUERY_EXP;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.vehicle.info.collect");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));
            data.put("order_id", orderId);
            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(ERR_JSON_EXCEPTION);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * 非首次申请
     * @param orderId
     * @param cardNo
     * @param random
     * @return
     */
    public String aCardApply2(String orderId, String cardNo, String random) {
        // Card issuing for a repeat application, with biz_id "etc.acard.issue.apply2". It differs
        // from aCardApply in that other server codes come back as their parsed number, not 16, and
        // the preset ERR_ONLINE_QUERY_EXP stays for timeouts and other exceptions. "000002" still
        // maps to 102.
        int code = ERR_ONLINE_QUERY_EXP;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.acard.issue.apply2");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("order_id", orderId);
            data.put("card_no", cardNo);
            data.put("random", random);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(ERR_JSON_EXCEPTION);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else if (resulte.equals("000002")) {
                msg = "卡片发行成功,请进行下一步操作!";
                code = 102;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * 判断卡是否申请成功
     * @param orderId
     * @param cardNo
     * @param issueSn
     * @param issueResult
     * @param gmtIssue
     * @return
     */
    public String aCardConfirm(String orderId, String cardNo, String issueSn, String issueResult, String gmtIssue) {
        // Confirms the card-issue outcome with biz_id "etc.acard.issue.confirm", sending order id,
        // card number, issue serial, issue result and issue time. Success gives 0 with data
        // attached; failure codes follow aCardApply2.
        int code = ERR_ONLINE_QUERY_EXP;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.acard.issue.confirm");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("order_id", orderId);
            // An empty or null issue serial is replaced by the literal "123" so the field is
            // always present in the request.
            if (TextUtils.isEmpty(issueSn)) {
                data.put("issue_sn", "123");
            } else {
                data.put("issue_sn", issueSn);
            }
            data.put("card_no", cardNo);
            data.put("issue_result", issueResult);
            data.put("gmt_issue", gmtIssue);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(ERR_JSON_EXCEPTION);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * PIN 解锁
     * @param cardNo
     * @param random
     * @return
     */
    public String cardUnLock(String cardNo, String random) {
        // Asks for PIN unlock data with biz_id "etc.ltk.pin.unlock", sending card number and
        // random. Success attaches data for the caller; timeouts give ERR_COMN_NET_EXP and other
        // failures give ERR_ONLINE_QUERY_EXP.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.ltk.pin.unlock");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("card_no", cardNo);
            data.put("random", random);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            Log.e("dec_resp", resp);
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * 挂失
     * @param cardNo
     * @param changeType
     * @return
     */
    public String cardLose(String cardNo, String changeType) {
        // Sends a card loss or unloss request with biz_id "etc.ltk.lose.back", with card number
        // and change type as given by the caller. Success gives 0 and attaches no data.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.ltk.lose.back");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("card_no", cardNo);
            data.put("change_type", changeType);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     *  卡有效期更新(第一步)
     * @param enableDate
     * @param expireDate
     * @param cardId
     * @param cardSn
     * @return
     */
    public String cardValidChange(String enableDate, String expireDate, String cardId, String cardSn) {
        // First step of updating card validity, with biz_id "etc.card.valid.change", sending card
        // id, the cardSn argument under "random", and start and end dates. The data returned on
        // success feeds cardValidChangeConfirm.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.card.valid.change");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("card_id", cardId);
            data.put("random", cardSn);
            data.put("enable_date", enableDate);
            data.put("expire_date", expireDate);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            logger.e("build req json obj json:%s", paramJson.toString());
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            Log.e("dec_resp", resp);
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * 卡有效期更新(第二步)
     * @param enableDate
     * @param expireDate
     * @param cardId
     * @param requestId
     * @param writeFlag
     * @param writeTime
     * @return
     */
    public String cardValidChangeConfirm(String enableDate, String expireDate, String cardId, String requestId, String writeFlag, String writeTime) {
        // Second step of the validity update, with biz_id "etc.card.valid.change.confirm", sending
        // card id, dates, write flag and write time. The requestId argument is sent under the key
        // "list_no". Success attaches data; failures map as in cardValidChange.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.card.valid.change.confirm");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            data.put("card_id", cardId);
            // The first-step request id travels under the key "list_no", so the value from
            // cardValidChange has to be passed in here as requestId.
            data.put("list_no", requestId);
            data.put("enable_date", enableDate);
            data.put("expire_date", expireDate);
            data.put("write_flag", writeFlag);
            data.put("write_time", writeTime);

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            logger.e("build req json obj json:%s", paramJson.toString());
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            Log.e("dec_resp", resp);
            JSONObject respJson = new JSONObject(resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                msg = "OK";
                sdkResp.setJsonData(respJson.optString("data"));
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }

    /**
     * 订单查询
     * @param orderId
     * @return
     */
    public String orderQuery(String orderId) {
        // Queries an order with biz_id "etc.order.query", always sending user_id "22" and type "0"
        // along with the order id. On success data is parsed again and order_list is walked.
        int code = ERR_JSON_EXCEPTION;
        String msg = "";
        Response sdkResp = new Response();

        String url = new StringBuffer(CardSDK.getInstance().getServerUrl())
                .append(SDK_API_URL).toString();
        Map<String, Object> header = new HashMap<String, Object>();
        JSONObject data = new JSONObject();
        try {
            header.put("biz_id", "etc.order.query");
            header.put("waste_sn", String.valueOf(System.currentTimeMillis()));

            // These two values are fixed literals; the caller supplies only the order id.
            data.put("user_id", "22");
            data.put("order_id", orderId);
            data.put("type", "0");

            header.put("params", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            logger.e("build req json obj exception:%s", e1.getMessage());
            msg = "build req json obj exception";
            sdkResp.setResult(code);
            sdkResp.setDesc(msg);
            return sdkResp.toString();
        }

        try {
            JSONObject paramJson = new JSONObject(header);
            String resp = MyHttpClient.instance().doSDKSafePostHeaderData(url, mPubkey, paramJson.toString());
            JSONObject respJson = new JSONObject(resp);
            Log.e("ssss", resp);
            String resulte = respJson.optString("code");

            msg = respJson.optString("message");

            if (resulte.equals("000000")) {
                // data and order_list are both read as text and parsed again, so they may come
                // either as nested JSON or as JSON strings.
                JSONObject data1 = new JSONObject(respJson.optString("data"));
                JSONArray orderList = new JSONArray(data1.optString("order_list"));
                if (orderList.length() != 0) {
                    // Each pass overwrites the Response's JSON data, so only the last order in the
                    // list is returned. Example: a list of three orders returns the third; an
                    // empty list returns no data but still gives result 0.
                    for (int i = 0; i < orderList.length(); i++) {
                        JSONObject order = orderList.getJSONObject(i);
                        sdkResp.setJsonData(order.toString());
                    }
                }
                msg = "OK";
                code = 0;
            } else {
                code = Integer.parseInt(resulte);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "解析POS参数结果异常";
            code = ERR_JSON_EXCEPTION;
        } catch (java.util.concurrent.TimeoutException e) {
            e.printStackTrace();
            code = ERR_COMN_NET_EXP;
            logger.e("doSDKSafePost IOException:%s", e.getMessage());
            msg = "网络请求超时,请检查网络!";
        } catch (Exception e) {
            e.printStackTrace();
            code = ERR_ONLINE_QUERY_EXP;
            logger.e("doSDKSafePost Exception:%s", e.getMessage());
            msg = "查询异常";
        }

        sdkResp.setResult(code);
        sdkResp.setDesc(msg);

        return sdkResp.toString();
    }
}
