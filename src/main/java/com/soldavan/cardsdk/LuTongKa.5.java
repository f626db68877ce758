package com.soldavan.cardsdk;
import android.nfc.Tag;
import android.text.TextUtils;
import android.util.Log;
import com.cgutech.blesdk.ObuBleHandler;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.biz.SDKBussinessApi;
import com.soldavan.cardsdk.config.SDKResultCode;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.config.SysTestParams;
import com.soldavan.cardsdk.utils.SharedPrefUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card that runs OBU second activation over mTag. Both entry points return a JSON string with
 * result, desc and data. Once the backend answers, data carries its code and errmsg, and
 * data.status is always "9000".
 */
public class LuTongKa extends BaseCard implements SysConstant,SysTestParams,SDKResultCode {

    private Iso7816.Tag mTag = null;

    private Logger logger = Logger.getLogger(LuTongKa.class);

    boolean isCG = false;

    /**
     * 快速二次激活
     */
    @Override
    public String obuSecondActiveFast(String betp,XLResponseHandlerInterface handlerInterface) {
        // Fast variant. It does not check a backend status field, and request_id is used only for
        // the confirmation call.
        JSONObject resultJson = new JSONObject();
        JSONObject dataJson = new JSONObject();
        String errmsg = "";
        // Starts at -1, but every path below overwrites it before the envelope is built.
        int resultCode = -1;
        try {
            JSONObject obj = new JSONObject(betp);
            String request_id = obj.optString("request_id");

            String obuId = obj.optString("obu_id");
            // 出错时跳出，统一组装结果并断开连接
            process:
            {
                // 连接通道
                try {
                    mTag.connect();
                } catch (Exception e) {
                    resultCode = -5034;
                    // A tag ID of zero asks the user to re-place the card. Any other ID uses the
                    // tag's own tip text.
                    if (null != mTag && 0 == mTag.getID()) {
                        errmsg = "请移开卡片重新贴置于NFC感应区";
                    } else {
                        errmsg = mTag.putCardTips();
                    }
                    logger.e("寻卡异常2");
                    break process;
                }
                // 检查插件状态
                int ret = mTag.queryPlungerStatus();
                // Only a status of exactly 1 lets the flow continue. Any other value ends with
                // -5045.
                if (ret != 1) {
                    resultCode = -5045;
                    errmsg = "请正确安装obu";
                    break process;
                }
                mTag.setType("1");

                //选择目录
                byte[] info = mTag.transceive(Util.HexStringToByteArray("00A40000023F00"));
                // The select answer must carry a success status word. Otherwise its status words
                // are appended to the -5002 message.
                Iso7816.Response r1 = new Iso7816.Response(info);
                if (r1.isOkey()) {

                    if(isCG){
                        ObuBleHandler.getInstance().ObuSetSleepTime(300);
                    }

                    //读取随机数
                    byte[] info2 = mTag.transceive(Util.HexStringToByteArray("0084000004"));
                    // The challenge requests 4 bytes (Le 04). rand is that response without the
                    // status word, and it is passed to the backend activation call.
                    Iso7816.Response r2 = new Iso7816.Response(info2);
                    if (r2.isOkey()) {
                        String rand = r2.toStringNoSW();
                        //调用二次激活,快速激活
                        String secondActivate = SDKBussinessApi.instance().obuSecondActivateFast(obuId, rand);
                        Log.e("loadQryPlainRespInfo", secondActivate);
                        Log.e("LuTongka===", "开始二次激活......");

                        String status = "";
                        String statusdesc = "";
                        boolean is_fail = false;
                        try {
                            JSONObject activateObj = new JSONObject(secondActivate);
                            // From here resultCode holds the backend result. code and errmsg in
                            // data keep the backend values even after resultCode is replaced
                            // below.
                            resultCode = activateObj.optInt("result");

                            dataJson.put("code", resultCode);
                            errmsg = activateObj.optString("desc");
                            dataJson.put("errmsg", errmsg);

                            // A non-zero backend result is returned as is, with the backend desc,
                            // and no confirmation is sent.
                            if (resultCode == 0) {
                                JSONObject dataObj;
                                try {
                                    dataObj = activateObj.optJSONObject("data");
                                } catch (Exception e) {
                                    resultCode = -5007;
                                    errmsg = "JSON数据解析异常!";
                                    break process;
                                }

                                //二次激活命令
                                String apdu = dataObj.optString("apdu");
                                // The APDU string from the backend is sent to the OBU unchanged.
                                byte[] info3 = mTag.transceive(Util.HexStringToByteArray(apdu));
                                Iso7816.Response r3 = new Iso7816.Response(info3);

                                // Status "2" reports success and "1" asks for a rollback. Either
                                // value is sent in the confirmation below.
                                if (r3.isOkey()) {
                                    status = "2";
                                    statusdesc = "obu激活成功";//改为成功
                                    // is_fail is set true only here, when the activation APDU
                                    // succeeded. It selects result 0 below.
                                    is_fail = true;
                                } else {
                                    status = "1";//回滚
                                    statusdesc = "obu激活失败:" + r3.getSw12S();
                                }
                            } else {
                                break process;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The confirmation is sent whether the APDU succeeded or failed.
                        String confirmMsg = null;
                        try {
                            confirmMsg = SDKBussinessApi.instance().obuSecondCommit(request_id, obuId, status, statusdesc);    //二次激活确认
                        } catch (Exception e) {
                            logger.e("obu激活确认异常：%s", e.getMessage());
                            // The four values are saved under fixed keys whenever the confirmation
                            // fails: an exception, an empty or unparsable reply, or a non-zero
                            // result. After an exception confirmMsg stays null, so the empty-reply
                            // branch saves them a second time.
                            SharedPrefUtil.putString("request_id",request_id);
                            SharedPrefUtil.putString("obu_id",obuId);
                            SharedPrefUtil.putString("status",status);
                            SharedPrefUtil.putString("status_desc",statusdesc);
                        }

                        if (!TextUtils.isEmpty(confirmMsg)) {
                            logger.e("obu激活确认结果：%s", confirmMsg);
                            try {
                                JSONObject confirmObj = new JSONObject(confirmMsg);
                                int rescode = confirmObj.optInt("result");
                                String resdesc = confirmObj.optString("desc");
                                if (rescode != 0) {
                                    SharedPrefUtil.putString("request_id",request_id);
                                    SharedPrefUtil.putString("obu_id",obuId);
                                    SharedPrefUtil.putString("status",status);
                                    SharedPrefUtil.putString("status_desc",statusdesc);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SharedPrefUtil.putString("request_id",request_id);
                                SharedPrefUtil.putString("obu_id",obuId);
                                SharedPrefUtil.putString("status",status);
                                SharedPrefUtil.putString("status_desc",statusdesc);
                            }
                        } else {
                            SharedPrefUtil.putString("request_id",request_id);
                            SharedPrefUtil.putString("obu_id",obuId);
                            SharedPrefUtil.putString("status",status);
                            SharedPrefUtil.putString("status_desc",statusdesc);
                        }

                        // The returned result reflects only the APDU outcome (0 success, 1
                        // failure). A failed confirmation does not change it.
                        if (is_fail) {
                            //二次激活成功
                            resultCode = 0;
                            errmsg = "obu激活成功";
                        } else {
                            resultCode = 1;
                            errmsg = "obu激活失败";
                        }

                    } else {
                        resultCode = -5041;
                        errmsg = "获取obu随机数异常";
                    }
                } else {
                    resultCode = -5002;
                    errmsg = "选择obu主应用失败:" + r1.getSw12S();
                }
            }

        } catch (JSONException e) {
            // Only an invalid betp lands here. JSON errors in backend replies are caught inside
            // the flow.
            resultCode = -5028;
            errmsg = "接入参数不合法";
            e.printStackTrace();
        }

        // data.status is "9000" on every path, independent of result.
        try {
            resultJson.put("result", resultCode);
            dataJson.put("status", "9000");
            resultJson.put("data", dataJson);
            resultJson.put("desc", errmsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached on every path, including early breaks and invalid input, so disconnect runs even
        // when connect failed.
        mTag.disconnect();

        return resultJson.toString();
    }



    /**
     * 二次激活
     */
    @Override
    public String obuSecondActive(String betp,XLResponseHandlerInterface handlerInterface) {
        // Same flow as obuSecondActiveFast, except that request_id also goes to the activation
        // call and the backend's data.status decides whether the APDU is sent.
        JSONObject resultJson = new JSONObject();
        JSONObject dataJson = new JSONObject();
        String errmsg = "";
        int resultCode = -1;
        try {
            JSONObject obj = new JSONObject(betp);
            String request_id = obj.optString("request_id");
            String obuId = obj.optString("obu_id");
            // 出错时跳出，统一组装结果并断开连接
            process:
            {
                // 连接通道
                try {
                    mTag.connect();
                } catch (Exception e) {
                    resultCode = -5034;
                    if (null != mTag && 0 == mTag.getID()) {
                        errmsg = "请移开卡片重新贴置于NFC感应区";
                    } else {
                        errmsg = mTag.putCardTips();
                    }
                    logger.e("寻卡异常2");
                    break process;
                }

                // 检查插件状态
                int ret = mTag.queryPlungerStatus();
                if (ret != 1) {
                    resultCode = -5045;
                    errmsg = "请正确安装obu";
                    break process;
                }

                mTag.setType("1");

                //选择目录
                byte[] info = mTag.transceive(Util.HexStringToByteArray("00A40000023F00"));
                Iso7816.Response r1 = new Iso7816.Response(info);
                if (r1.isOkey()) {

                    if(isCG){
                        ObuBleHandler.getInstance().ObuSetSleepTime(300);
                    }

                    //读取随机数
                    byte[] info2 = mTag.transceive(Util.HexStringToByteArray("0084000004"));
                    Iso7816.Response r2 = new Iso7816.Response(info2);
                    if (r2.isOkey()) {
                        String rand = r2.toStringNoSW();
                        //调用二次激活
                        String secondActivate = SDKBussinessApi.instance().obuSecondActivate(obuId, rand, request_id);

                        Log.e("loadQryPlainRespInfo", secondActivate);
                        Log.e("LuTongka===", "开始二次激活......");

                        String status = "";
                        String statusdesc = "";
                        boolean is_fail = false;
                        try {
                            JSONObject activateObj = new JSONObject(secondActivate);
                            resultCode = activateObj.optInt("result");

                            dataJson.put("code", resultCode);
                            errmsg = activateObj.optString("desc");
                            dataJson.put("errmsg", errmsg);

                            if (resultCode == 0) {
                                JSONObject dataObj;
                                String statusFromSvr;
                                try {
                                    dataObj = activateObj.optJSONObject("data");
                                    // Reading status inside this try means a missing data object
                                    // ends with -5007 instead of escaping the method.
                                    statusFromSvr = dataObj.optString("status");
                                } catch (Exception e) {
                                    resultCode = -5007;
                                    errmsg = "JSON数据解析异常!";
                                    break process;
                                }

                                // Only "2" sends the activation APDU and the confirmation.
                                if (statusFromSvr.equals("2")) {
                                    //二次激活命令
                                    String apdu = dataObj.optString("apdu");
                                    byte[] info3 = mTag.transceive(Util.HexStringToByteArray(apdu));
                                    Iso7816.Response r3 = new Iso7816.Response(info3);

                                    if (r3.isOkey()) {
                                        status = "2";
                                        statusdesc = "obu激活成功";//改为成功

                                        is_fail = true;
                                    } else {
                                        status = "1";//回滚
                                        statusdesc = "obu激活失败:" + r3.getSw12S();
                                    }
                                } else if (statusFromSvr.equals("4")) {
                                    // 结果码保持为0，不再确认
                                    errmsg = dataObj.optString("audit_desc");
                                    break process;
                                } else {
                                    // Any status other than "2" or "4" returns -5042 with the
                                    // backend's audit_desc, and no confirmation is sent.
                                    resultCode = -5042;
                                    errmsg = dataObj.optString("audit_desc");//状态异常
                                    break process;
                                }
                            } else {
                                break process;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached only for status "2" or an unparsable backend reply. In the
                        // latter case status and statusdesc are still empty when sent.
                        String confirmMsg = null;
                        try {
                            confirmMsg = SDKBussinessApi.instance().obuSecondCommit(request_id, obuId, status, statusdesc);    //二次激活确认
                        } catch (Exception e) {
                            logger.e("obu激活确认异常：%s", e.getMessage());
                            SharedPrefUtil.putString("request_id",request_id);
                            SharedPrefUtil.putString("obu_id",obuId);
                            SharedPrefUtil.putString("status",status);
                            SharedPrefUtil.putString("status_desc",statusdesc);
                        }

                        if (!TextUtils.isEmpty(confirmMsg)) {
                            logger.e("obu激活确认结果：%s", confirmMsg);
                            try {
                                JSONObject confirmObj = new JSONObject(confirmMsg);
                                int rescode = confirmObj.optInt("result");
                                String resdesc = confirmObj.optString("desc");
                                if (rescode != 0) {
                                    SharedPrefUtil.putString("request_id",request_id);
                                    SharedPrefUtil.putString("obu_id",obuId);
                                    SharedPrefUtil.putString("status",status);
                                    SharedPrefUtil.putString("status_desc",statusdesc);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SharedPrefUtil.putString("request_id",request_id);
                                SharedPrefUtil.putString("obu_id",obuId);
                                SharedPrefUtil.putString("status",status);
                                SharedPrefUtil.putString("status_desc",statusdesc);
                            }
                        } else {
                            SharedPrefUtil.putString("request_id",request_id);
                            SharedPrefUtil.putString("obu_id",obuId);
                            SharedPrefUtil.putString("status",status);
                            SharedPrefUtil.putString("status_desc",statusdesc);
                        }

                        // As in the fast variant, the result depends only on the APDU outcome, not
                        // on the confirmation.
                        if (is_fail) {
                            //二次激活成功
                            resultCode = 0;
                            errmsg = "obu激活成功";
                        } else {
                            resultCode = 1;
                            errmsg = "obu激活失败";
                        }

                    } else {
                        resultCode = -5041;
                        errmsg = "获取obu随机数异常";
                    }
                } else {
                    resultCode = -5002;
                    errmsg = "选择obu主应用失败:" + r1.getSw12S();
                }
            }

        } catch (JSONException e) {
            resultCode = -5028;
            errmsg = "接入参数不合法";
            e.printStackTrace();
        }

        try {
            resultJson.put("result", resultCode);
            dataJson.put("status", "9000");
            resultJson.put("data", dataJson);
            resultJson.put("desc", errmsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs on every path, including the status "4" exit that returns 0 without touching the
        // OBU again.
        mTag.disconnect();

        return resultJson.toString();
    }


}
