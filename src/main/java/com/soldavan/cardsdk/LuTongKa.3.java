package com.soldavan.cardsdk;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import com.soldavan.cardsdk.biz.SDKBussinessApi;
import com.soldavan.cardsdk.config.SDKResultCode;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.config.SysTestParams;
import com.soldavan.cardsdk.utils.SharedPrefUtil;
import com.soldavan.cardsdk.utils.StringTools;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能说明:山东高速卡工具类
 */
public class LuTongKa extends BaseCard implements SysConstant, SysTestParams, SDKResultCode {

    /**
     * Filled from the card's base file. The re-read after a failed write overwrites them.
     */
    private String mPlateNo, mCardNO;
    private int mCardType;
    /**
     * Must hold the tag before obuApplyPreActive runs. That method both connects and disconnects
     * it.
     */
    private Iso7816.Tag mTag = null;//ais卡封装tag
    private Logger logger = Logger.getLogger(LuTongKa.class);

    /**
     * obu 前置激活
     */
    @Override
    public synchronized String obuApplyPreActive(String req, XLResponseHandlerInterface callback) {
        // Runs the card second issue, its confirmation, the OBU second issue and OBU
        // pre-activation, in that order, against one tag, and returns the JSON reply. Blocking
        // server calls and sleeps run under this method's lock.
        String errmsg = "";  //错误信息
        String status = "9000"; //卡片状态
        String cardDate = "";
        JSONObject response = new JSONObject();//外层
        JSONObject respData = new JSONObject();   //内层结果 data

        // Final codes: 0 for success, -1 for a write or activation the server accepted as failed,
        // and -50xx for local or step failures. Where a step's own code is returned, the server
        // result code passes through unchanged.
        int result = -1;
        // 各分支设置好 result / errmsg 后跳出，统一组装返回结果
        done:
        {
            JSONObject json;
            try {
                json = new JSONObject(req);
            } catch (JSONException e) {
                e.printStackTrace();
                result = -5028;
                errmsg = "接入参数不合法";
                break done;
            }

            // The saved order id, not req, keys every server call below. req supplies only obu_id.
            String saveOrderId = SharedPrefUtil.getString("obuOrderId");
            Log.e("obuOrderId====", saveOrderId);
            json.optString("plate_no");
            // optString gives "" when obu_id is absent.
            String obuId = json.optString("obu_id");

            try {
                mTag.connect();
            } catch (Exception e) {
                result = -5034;
                // A connect failure on a tag whose ID is 0 asks the user to place the card again.
                // Other failures report a search error.
                errmsg = mTag != null && mTag.getID() == 0 ? "请移开卡片重新贴置于NFC感应区" : "寻卡异常";
                logger.e("寻卡异常2");
                break done;
            }

            //选择基本目录
            mTag.setType("0");//设置类型
            Iso7816.Response selectResp = mTag.selectByID(DFI_PSE);
            if (!selectResp.isOkey()) {
                status = selectResp.getSw12S();
                Log.e("选择应用===", selectResp.getSw12S());
                if (!status.equalsIgnoreCase("6A82")) {
                    String retryMsg = "选择应用失败，请重试:" + status;
                }
                errmsg = "选择应用失败" + status;
                result = -5002;
                break done;
            }

            //*********************读基本文件****************************************
            callback.sendStartMessage();
            Iso7816.Response readBinaryResp = mTag.readBinary(0x15);
            if (!readBinaryResp.isOkey()) {
                status = readBinaryResp.getSw12S();
                logger.e("readBinary failed:%s", status);
                errmsg = "读取基本文件失败:" + status;
                result = -5003;
                break done;
            }
            String result18 = readBinaryResp.toString();
            status = readBinaryResp.getSw12S();
            logger.e("readBinary ok:%s", status);

            // Offsets count hex characters, two per byte. Card type is byte 8, the flag is byte 9,
            // the card number is bytes 10–19 (20 digits) and the plate is bytes 28–39. The
            // response must hold at least 80 characters, or substring throws out of this method.
            String str_hm = result18.substring(18, 20);
            String strhm = StringTools.bcd2Str(str_hm.getBytes()).substring(1, 2);//提取卡护照标志

            mCardType = Integer.parseInt(result18.substring(16, 18), 16);
            mCardNO = result18.substring(20, 40);
            Log.e("carNo", mCardNO + mCardType);
            // Only card numbers starting with "37" go on. The check comes before any PIN check or
            // server call.
            if (!mCardNO.startsWith("37")) {
                result = -5013;
                errmsg = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
                break done;
            }

            String plate = result18.substring(56, 80);
            // A plate starting with "FFFF" is taken as not written and gives an empty plate.
            // Otherwise the 12 bytes are GBK text, trimmed; a decode failure also gives an empty
            // plate.
            if (plate.substring(0, 4).equals("FFFF")) {
                mPlateNo = "";
            } else {
                try {
                    mPlateNo = new String(Util.HexStringToByteArray(plate), "GBK").trim();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    mPlateNo = "";
                    logger.e("the car plate encode gbk exception:%s", e.getMessage());
                }
            }
            logger.e("车牌号:%s,(%s)", mPlateNo, plate);

            //进行pin校验流程 strhm 卡护照标志
            if (strhm.equals("1")) {

                // Flag "1" verifies with verify_old and flag "4" with verify1. Any other flag
                // value skips PIN checking.
                Iso7816.Response verifyResponse = mTag.verify_old();
                if (verifyResponse.isOkey()) {

                } else {
                    status = verifyResponse.getSw12S();
                    logger.e("verify pin failed:%s", status);
                    short sw12 = verifyResponse.getSw12();
                    // Status 63Cx reports x tries left: 0x63C2 masks to 0x63C0 and gives 2. 6983
                    // means the PIN is blocked; any other status is reported with its code.
                    if ((sw12 & 0xfff0) == 0x63C0){
                        errmsg = String.format("PIN校验失败,剩余%d次机会",sw12 & 0xf);
                    } else if (status.equals("6983")) {
                        errmsg = "PIN被锁定，无法圈存，请尽快联系客服";
                    } else {
                        errmsg = "PIN校验失败，请联系客服:" + status;
                    }
                    result = -5011;
                    break done;
                }
            } else if (strhm.equals("4")) {
                Iso7816.Response verifyResponse = mTag.verify1();
                if (verifyResponse.isOkey()) {

                } else {
                    status = verifyResponse.getSw12S();
                    logger.e("verify pin failed:%s", status);
                    short sw12 = verifyResponse.getSw12();
                    // Same status handling as the flag "1" branch.
                    if ((sw12 & 0xfff0) == 0x63C0){
                        errmsg = String.format("PIN校验失败,剩余%d次机会",sw12 & 0xf);
                    } else if (status.equals("6983")) {
                        errmsg = "PIN被锁定，无法圈存，请尽快联系客服";
                    } else {
                        errmsg = "PIN校验失败，请联系客服:" + status;
                    }
                    result = -5011;
                    break done;
                }
            }
            // ISO 7816 GET CHALLENGE for 4 bytes. The random is read before the three server
            // steps, none of which touches the card, and reaches aCardApply2 without its status
            // word.
            String apduGetRandom = "0084000004";
            byte[] responseData = mTag.transceive(Util.HexStringToByteArray(apduGetRandom));
            //获取卡片随机数
            Iso7816.Response getRandomResp = new Iso7816.Response(responseData);
            if (!getRandomResp.isOkey()) {
                result = -5038;
                errmsg = "获取卡片随机数异常:" + getRandomResp.getSw12S();
                break done;
            }
            String randomDate = getRandomResp.toStringNoSW();
            String desc = "";
            String issuSn = "";//交易序列号
            String issueFlag = "0";    //0:成功，1:失败
            int apiResult = -1;
            try {
                Log.e("LuTongka===", "开始卡片二发......");

                // Each server step runs only when the previous one returned result 0. Code and
                // errmsg in respData are overwritten at every step, so they show the last step
                // reached.
                String jsonStr = SDKBussinessApi.instance().orderRegist(saveOrderId);
                JSONObject orderJson = new JSONObject(jsonStr);
                apiResult = orderJson.optInt("result");
                respData.put("code", apiResult);
                desc = orderJson.optString("desc");
                respData.put("errmsg", desc);
                if (apiResult == 0) {
                    //车辆验证
                    jsonStr = SDKBussinessApi.instance().vehicleVerify(saveOrderId);
                    JSONObject vehicleJson = new JSONObject(jsonStr);
                    apiResult = vehicleJson.optInt("result");
                    respData.put("code", apiResult);
                    desc = vehicleJson.optString("desc");
                    respData.put("errmsg", desc);
                    if (apiResult == 0) {
                        //车辆采集
                        jsonStr = SDKBussinessApi.instance().aCardCollect(saveOrderId);
                        JSONObject acardApplyJson = new JSONObject(jsonStr);
                        apiResult = acardApplyJson.optInt("result");
                        respData.put("code", apiResult);
                        desc = acardApplyJson.optString("desc");
                        respData.put("errmsg", desc);
                        if (apiResult == 0) {
                            //发卡申请
                            jsonStr = SDKBussinessApi.instance().aCardApply2(saveOrderId, mCardNO, randomDate);
                            JSONObject jb = new JSONObject(jsonStr);
                            apiResult = jb.optInt("result");
                            respData.put("code", apiResult);
                            desc = jb.optString("desc");
                            respData.put("errmsg", desc);
                            if (apiResult == 0) {//发卡申请成功
                                JSONObject dataJson = jb.optJSONObject("data");
                                // A missing "data" object makes optJSONObject return null. The
                                // call that follows then throws into the generic catch below.
                                String apdu = dataJson.optString("apdu");
                                issuSn = dataJson.optString("issue_sn");
                                Log.e("LuTongka===", "卡片二发申请成功,开始写卡......");

                                byte[] cmdResponseData = mTag.transceive(Util.HexStringToByteArray(apdu));
                                Iso7816.Response cmdWriteResp = new Iso7816.Response(cmdResponseData);
                                if (cmdWriteResp.isOkey()) {
                                    Log.e("LuTongka===", "写卡成功......");
                                    issueFlag = "0";
                                    errmsg = "";
                                    result = 0;
                                } else {
                                    Log.e("LuTongka===", "写卡失败......");
                                    // A failed write is not taken as final. The base file is read
                                    // again: a non-empty plate counts as issued (flag "0", result
                                    // 0), while an unreadable file or an empty plate counts as
                                    // failed (flag "1").
                                    Iso7816.Response readResp = mTag.readBinary(0x15);
                                    if (!readResp.isOkey()) {//读卡失败
                                        Log.e("LuTongka===", "写卡失败,读卡信息失败......");
                                        issueFlag = "1";
                                        errmsg = "";
                                        result = -1;
                                    } else {
                                        String readBaseCardMsg = readResp.toString();
                                        status = readResp.getSw12S();

                                        logger.e("readBinary ok:%s", status);

                                        String hzhxbz = readBaseCardMsg.substring(18, 20);
                                        strhm = StringTools.bcd2Str(hzhxbz.getBytes()).substring(1, 2);//提取卡护照标志

                                        mCardType = Integer.parseInt(readBaseCardMsg.substring(16, 18), 16);
                                        mCardNO = readBaseCardMsg.substring(20, 40);//提取卡号
                                        Log.e("carNo", mCardNO + mCardType);
                                        if (!mCardNO.startsWith("37")) {
                                            result = -5013;
                                            errmsg = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                                            logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
                                            // Leaving here skips the write confirmation and saves
                                            // no pending record.
                                            break done;
                                        }

                                        //提取车牌号码
                                        String plate1 = readBaseCardMsg.substring(56, 80);
                                        if (plate1.substring(0, 4).equals("FFFF")) {
                                            mPlateNo = "";
                                        } else {
                                            try {
                                                mPlateNo = new String(Util.HexStringToByteArray(plate1), "GBK").trim();
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                                mPlateNo = "";
                                                logger.e("the car plate encode gbk exception:%s", e.getMessage());
                                            }
                                        }

                                        if (TextUtils.isEmpty(mPlateNo)) {
                                            Log.e("LuTongka===", "写卡失败,读卡信息没有车牌,下一步二发确认失败......");

                                            issueFlag = "1";
                                            errmsg = "";
                                            result = -1;
                                        } else {
                                            Log.e("LuTongka===", "写卡失败,读卡信息有车牌,下一步二发确认成功......");

                                            issueFlag = "0";
                                            errmsg = "";
                                            result = 0;
                                        }
                                    }

                                }
                            } else if (apiResult == 102) {
                                Log.e("LuTongka===", "卡片已经二发......");
                                errmsg = "";
                                result = 3001;
                            } else {
                                result = -5037;
                                errmsg = "发卡申请失败：" + desc + "(" + apiResult + ")";
                                break done;
                            }
                        } else {
                            result = -5048;
                            errmsg = "车辆采集失败：" + desc + "(" + apiResult + ")";
                            break done;
                        }

                    } else {
                        result = -5050;
                        errmsg = "车辆验证失败：" + desc + "(" + apiResult + ")";
                        break done;
                    }

                } else {
                    result = -5049;
                    errmsg = "用户注册失败：" + desc + "(" + apiResult + ")";
                    break done;
                }
            } catch (JSONException e) {
                // Neither catch leaves the block. The confirmation below still runs, with
                // issueFlag and issuSn as they stood when the exception was thrown: issueFlag
                // starts as "0" and issuSn as empty.
                result = 3001;
                e.printStackTrace();
                Log.e("LuTongka===", "解析发卡申请结果异常");
                errmsg = "解析发卡申请结果异常";
            } catch (Exception e) {
                result = 3001;
                errmsg = "写卡异常:" + e.getMessage();
                reportError(errmsg + ":" + e.getMessage());
                Log.e("LuTongka===", "写卡异常:" + e.getMessage());
            }

            //*********************发起写卡确认************************************
            String result1 = null;
            // Only 102 skips confirmation. After an exception, apiResult holds the last server
            // code read.
            if (apiResult != 102) {
                int count = 0;
                int retry = 1;
                // Up to two confirmation attempts. The first failure waits 1 s and the second 2 s
                // (retry * 1000, then retry grows). The wait comes before the break check, so it
                // also runs after the last attempt, and a fully failing run holds this
                // synchronized method about 3 s.
                while (true) {
                    try {
                        Date curDate = new Date();
                        // The stamp is taken anew for each attempt, as 14 digits in yyyyMMddHHmmss
                        // form.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        cardDate = sdf.format(curDate);
                        Log.e("LuTongka===", "发起写卡确认.....");
                        result1 = SDKBussinessApi.instance().aCardConfirm(saveOrderId, mCardNO, issuSn, issueFlag, cardDate);
                        break;
                    } catch (Exception e) {
                        Log.e("LuTongka===", "写卡确认请求异常....." + e.getMessage());
                        logger.e("写卡确认异常：%s", e.getMessage());
                        // Each failed attempt rewrites the same "card" record, so the saved
                        // cardDate is that of the last attempt. The keys and values match the
                        // other "card" saves below; keep them in step.
                        SharedPrefUtil.putString("saveType", "card");
                        SharedPrefUtil.putString("orderId", saveOrderId);
                        SharedPrefUtil.putString("cardNo", mCardNO);
                        SharedPrefUtil.putString("issueSn", issuSn);
                        SharedPrefUtil.putString("issueResult", issueFlag);
                        SharedPrefUtil.putString("cardDate", cardDate);
                        reportError("写卡确认异常" + retry + e.getMessage());
                        SystemClock.sleep(retry++ * 1000);
                        count++;
                        // 最多两次；写卡已成功时不再重试
                        if (count >= 2 || result == 0) {
                            break;
                        }
                    }
                }
                if (!TextUtils.isEmpty(result1)) {
                    logger.e("写卡确认结果：%s", result1);
                    Log.e("LuTongka===", "写卡确认结果...." + result1);
                    JSONObject confirmJson;
                    try {
                        confirmJson = new JSONObject(result1);
                        apiResult = confirmJson.optInt("result");
                        desc = confirmJson.optString("desc");
                        if (apiResult == 0) {
                            // An accepted confirmation still ends in -5037 when the write was
                            // judged failed, and the "card" record is saved anyway.
                            if (issueFlag.equals("1")) {
                                Log.e("LuTongka===", "写卡确认结果....-5037");
                                SharedPrefUtil.putString("saveType", "card");
                                SharedPrefUtil.putString("orderId", saveOrderId);
                                SharedPrefUtil.putString("cardNo", mCardNO);
                                SharedPrefUtil.putString("issueSn", issuSn);
                                SharedPrefUtil.putString("issueResult", issueFlag);
                                SharedPrefUtil.putString("cardDate", cardDate);

                                result = -5037;
                                errmsg = "写卡失败!";
                                break done;
                            } else {
                                Log.e("LuTongka===", "写卡确认成功....");
                            }
                        } else {
                            SharedPrefUtil.putString("saveType", "card");
                            SharedPrefUtil.putString("orderId", saveOrderId);
                            SharedPrefUtil.putString("cardNo", mCardNO);
                            SharedPrefUtil.putString("issueSn", issuSn);
                            SharedPrefUtil.putString("issueResult", issueFlag);
                            SharedPrefUtil.putString("cardDate", cardDate);

                            errmsg = "写卡确认异常：" + desc + "(" + apiResult + ")";
                            result = -5037;
                            break done;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SharedPrefUtil.putString("saveType", "card");
                        SharedPrefUtil.putString("orderId", saveOrderId);
                        SharedPrefUtil.putString("cardNo", mCardNO);
                        SharedPrefUtil.putString("issueSn", issuSn);
                        SharedPrefUtil.putString("issueResult", issueFlag);
                        SharedPrefUtil.putString("cardDate", cardDate);

                        errmsg = "写卡确认解析异常：" + desc + "(" + apiResult + ")";
                        result = -5037;
                        break done;
                    }
                } else {
                    SharedPrefUtil.putString("saveType", "card");
                    SharedPrefUtil.putString("orderId", saveOrderId);
                    SharedPrefUtil.putString("cardNo", mCardNO);
                    SharedPrefUtil.putString("issueSn", issuSn);
                    SharedPrefUtil.putString("issueResult", issueFlag);
                    SharedPrefUtil.putString("cardDate", cardDate);
                    errmsg = "写卡确认异常：" + desc + "(" + apiResult + ")";
                    result = -5037;
                    break done;
                }
            }
            //*********************发起OBU二发指令申请********************************
            String obuMacStr;
            String obuRandom;
            String obuApdu;

            //选择obu-主应用
            String apduSelectObuAppMain = "00A40000023F00";
            String apduObuRandom = "0084000004";
            String obuwritestatus = "0";
            int applyResult;
            // The MAC is read before setType("1"). The card commands above ran under type "0"; the
            // OBU commands below run under "1".
            obuMacStr = mTag.getMac();
            mTag.setType("1");//设置类型
            responseData = mTag.transceive(Util.HexStringToByteArray(apduSelectObuAppMain));
            Iso7816.Response obuselectmainappResp10 = new Iso7816.Response(responseData);
            if (obuselectmainappResp10.isOkey()) {
                responseData = mTag.transceive(Util.HexStringToByteArray(apduObuRandom));
                Iso7816.Response randomData1 = new Iso7816.Response(responseData);
                if (randomData1.isOkey()) {
                    obuRandom = randomData1.toStringNoSW();
                    Log.e("obuRandom", obuRandom);
                    try {
                        String orderApply = SDKBussinessApi.instance().obuApply(saveOrderId, obuId, obuMacStr, obuRandom);
                        JSONObject json1 = new JSONObject(orderApply);
                        // result takes the server code directly. A code other than 0 or 102 is
                        // returned unchanged through the break.
                        result = json1.optInt("result");
                        respData.put("code", result);
                        desc = json1.optString("desc");
                        respData.put("errmsg", desc);
                        if (result == 0) {//obu更新日期申请成功
                            JSONObject dataJson = json1.optJSONObject("data");
                            obuApdu = dataJson.optString("apdu");
                            byte[] oburesponseData = mTag.transceive(Util.HexStringToByteArray(obuApdu));
                            Iso7816.Response obuWriteResp = new Iso7816.Response(oburesponseData);
                            if (obuWriteResp.isOkey()) {
                                Log.e("LuTongKa", "obu更新日期指令成功");
                                applyResult = 0;
                                obuwritestatus = "0";
                            } else {
                                //写卡失败
                                applyResult = -1;
                                obuwritestatus = "1";
                                errmsg = "obu更新日期失败:" + obuWriteResp.getSw12S();
                                Log.e("LuTongKa", "obu更新日期指令失败");
                            }
                        } else if (result == 102) {
                            applyResult = 102;
                            obuwritestatus = "0";
                        } else {
                            errmsg = "obu更新日期请求失败:" + desc + ":" + result;
                            break done;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errmsg = "解析obu更新日期请求结果异常";
                        result = -5039;
                        break done;
                    } catch (Exception e) {
                        errmsg = "obu更新日期请求异常:" + e.getMessage();
                        reportError(errmsg + ":" + e.getMessage());
                        result = -5039;
                        break done;
                    }

                    // ---------------二发申请成功，进行二发指令执行
                    if (applyResult != 102) {
                        // A failed date write (applyResult -1) skips the second issue but still
                        // sends obuNotice with write status "1".
                        if (applyResult == 0) {
                            try {
                                //选择obu-主应用
                                apduSelectObuAppMain = "00A40000023F00";
                                byte[] resultMainApp = mTag.transceive(Util.HexStringToByteArray(apduSelectObuAppMain));
                                Iso7816.Response obuselectmainappResp = new Iso7816.Response(resultMainApp);
                                if (obuselectmainappResp.isOkey()) {
                                    ;
                                } else {
                                    errmsg = "选择obu主应用失败:" + obuselectmainappResp.getSw12S();
                                    result = -5002;
                                    break done;
                                }

                                ///////////////////////////start obu选择应用////////////////////////////////////////////
                                //选择obu-应用
                                String apduObuSelectApp = "00A4000002DF01";
                                resultMainApp = mTag.transceive(Util.HexStringToByteArray(apduObuSelectApp));
                                Iso7816.Response obuSelectAppResp = new Iso7816.Response(resultMainApp);
                                if (obuSelectAppResp.isOkey()) {
                                    ;
                                } else {
                                    errmsg = "选择obu应用失败:" + obuSelectAppResp.getSw12S();
                                    result = -5002;
                                    break done;
                                }
                                ///////////////////////////end obu选择应用////////////////////////////////////////////

                                //////////////////////// start obu 二发 /////////////////////////////////////////////////////////////

                                byte[] oburesponseData1 = mTag.transceive(Util.HexStringToByteArray(apduObuRandom));
                                Iso7816.Response obuRandomData = new Iso7816.Response(oburesponseData1);
                                if (obuRandomData.isOkey()) {
                                    ;
                                } else {
                                    errmsg = "获取obu随机数异常:" + obuRandomData.getSw12S();
                                    result = -5041;
                                    break done;
                                }

                                String obudate = SDKBussinessApi.instance().obuDate(obuId, obuRandomData.toStringNoSW(), saveOrderId);
                                JSONObject obudataJson = new JSONObject(obudate);
                                result = obudataJson.optInt("result");
                                respData.put("code", result);
                                desc = obudataJson.optString("desc");
                                respData.put("errmsg", desc);
                                if (result == 0) {
                                    JSONObject dataJson = obudataJson.optJSONObject("data");
                                    String apdu = dataJson.optString("apdu");
                                    byte[] responseData1 = mTag.transceive(Util.HexStringToByteArray(apdu));
                                    Iso7816.Response obuResp = new Iso7816.Response(responseData1);
                                    if (obuResp.isOkey()) {
                                        obuwritestatus = "0";
                                        Log.e("LuTongKa", "obu二发执行指令成功");
                                    } else {
                                        //写卡失败
                                        obuwritestatus = "1";
                                        errmsg = "obu二发失败!" + obuResp.getSw12S();
                                        Log.e("LuTongKa", "obu二发执行指令失败");
                                    }
                                } else {
                                    errmsg = "obu二发请求失败:" + desc + ":" + result;
                                    break done;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                errmsg = "解析obu二发结果异常";
                                result = -5039;
                                break done;
                            } catch (Exception e) {
                                errmsg = "obu二发异常:" + e.getMessage();
                                reportError(errmsg + ":" + e.getMessage());
                                result = -5039;
                                break done;
                            }
                            //////////////////////// end obu-二发 /////////////////////////////////////////////////////////////
                        }

                        try {
                            //obu二发执行结果确认
                            result1 = SDKBussinessApi.instance().obuNotice(saveOrderId, obuwritestatus);
                        } catch (Exception e) {
                            logger.e("obu二发确认异常：%s", e.getMessage());
                            result1 = null;
                            reportError("obu二发确认异常" + e.getMessage());
                        }
                        // An empty reply, or an exception from obuNotice, falls to the else
                        // branch. That branch saves an "obu" record with the write status and
                        // returns -5040.
                        if (!TextUtils.isEmpty(result1)) {
                            logger.e("obu二发确认结果：%s", result1);
                            try {
                                JSONObject jb = new JSONObject(result1);
                                result = jb.optInt("result");
                                desc = jb.optString("desc");
                                if (result != 0) {
                                    errmsg = "obu二发确认异常：" + desc + "(" + result + ")";
                                    SharedPrefUtil.putString("saveType", "obu");
                                    SharedPrefUtil.putString("orderId", saveOrderId);
                                    SharedPrefUtil.putString("write_flag", obuwritestatus);
                                    result = -5040;
                                    break done;
                                } else {
                                    // An accepted notice for a failed write returns -1 and saves
                                    // no record. errmsg keeps the write failure text.
                                    if (obuwritestatus.equals("1")) {
                                        result = -1;
                                        break done;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                errmsg = "obu二发确认解析异常：" + desc + "(" + result + ")";
                                SharedPrefUtil.putString("saveType", "obu");
                                SharedPrefUtil.putString("orderId", saveOrderId);
                                SharedPrefUtil.putString("write_flag", obuwritestatus);
                                result = -5040;
                                break done;
                            }
                        } else {
                            errmsg = "obu二发确认异常：" + desc + "(" + result + ")";
                            SharedPrefUtil.putString("saveType", "obu");
                            SharedPrefUtil.putString("orderId", saveOrderId);
                            SharedPrefUtil.putString("write_flag", obuwritestatus);
                            result = -5040;
                            break done;
                        }

                    } else {
                        logger.e("obu二发结果：%s", "obu设备已经二发,进行激活");
                        //如果已经二发，则进行激活
                    }
                    //////////////////////// start obu 前置激活 /////////////////////////////////////////////////////////////
                    String obuActivita;
                    int activateResult;
                    try {

                        //选择obu-主应用
                        apduSelectObuAppMain = "00A40000023F00";
                        byte[] resultMainApp = mTag.transceive(Util.HexStringToByteArray(apduSelectObuAppMain));
                        Iso7816.Response obuselectmainappResp = new Iso7816.Response(resultMainApp);
                        if (obuselectmainappResp.isOkey()) {
                            ;
                        } else {
                            errmsg = "选择obu主应用失败:" + obuselectmainappResp.getSw12S();
                            result = -5002;
                            break done;
                        }

                        byte[] oburesponseData1 = mTag.transceive(Util.HexStringToByteArray(apduObuRandom));
                        Iso7816.Response obuRandomData = new Iso7816.Response(oburesponseData1);
                        if (obuRandomData.isOkey()) {
                            ;
                        } else {
                            errmsg = "获取obu随机数异常:" + obuRandomData.getSw12S();
                            result = -5041;
                            break done;
                        }

                        //obu激活指令
                        String obuActivity = SDKBussinessApi.instance().obuActivate(saveOrderId, obuId, obuRandomData.toStringNoSW());
                        JSONObject obuActivityJson = new JSONObject(obuActivity);
                        result = obuActivityJson.optInt("result");
                        respData.put("code", result);
                        desc = obuActivityJson.optString("desc");
                        respData.put("errmsg", desc);
                        if (result != 0) {
                            errmsg = "obu激活指令获取失败:" + desc + ":" + result;
                            break done;
                        }

                        // A new random is read for obuPreActivate; the one sent to obuActivate is
                        // not reused. obuActivate's reply is checked only for its result.
                        byte[] oburesponseData2 = mTag.transceive(Util.HexStringToByteArray(apduObuRandom));
                        Iso7816.Response obuRandomData2 = new Iso7816.Response(oburesponseData2);
                        if (!obuRandomData2.isOkey()) {
                            errmsg = "获取obu随机数异常:" + obuRandomData2.getSw12S();
                            result = -5041;
                            break done;
                        }

                        String obuPrefunctionActivity = SDKBussinessApi.instance().obuPreActivate(saveOrderId, obuId, obuRandomData2.toStringNoSW());
                        JSONObject obuPrefunctionactivityJson = new JSONObject(obuPrefunctionActivity);
                        result = obuPrefunctionactivityJson.optInt("result");
                        respData.put("code", result);
                        desc = obuPrefunctionactivityJson.optString("desc");
                        respData.put("errmsg", desc);
                        if (result == 0) {
                            JSONObject dataJson = obuPrefunctionactivityJson.optJSONObject("data");
                            String apdu = dataJson.optString("apdu");
                            byte[] responseData1 = mTag.transceive(Util.HexStringToByteArray(apdu));

                            Iso7816.Response obuResp = new Iso7816.Response(responseData1);
                            if (obuResp.isOkey()) {
                                // errmsg is also the status description sent with
                                // obuActivateNotice, so these texts reach the server as well as
                                // the caller.
                                errmsg = "obu预激活成功!";
                                Log.e("obu激活====", "激活成功!!!");
                                activateResult = 0;
                                obuActivita = "0";
                            } else {
                                errmsg = "obu预激活失败:" + obuResp.getSw12S();
                                Log.e("obu激活====", "激活失败!!!");
                                activateResult = -1;
                                obuActivita = "1";
                            }
                        } else {
                            errmsg = "obu预激活指令获取失败:" + desc + ":" + result;
                            break done;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = -5042;
                        errmsg = "解析obu激活结果异常";
                        break done;
                    } catch (Exception e) {
                        result = -5042;
                        errmsg = "obu激活异常:" + e.getMessage();
                        reportError(errmsg + ":" + e.getMessage());
                        break done;
                    }
                    //////////////////////// end obu 前置激活 /////////////////////////////////////////////////////////////

                    try {
                        //obu激活确认
                        result1 = SDKBussinessApi.instance().obuActivateNotice(saveOrderId, obuId, obuActivita, errmsg);
                    } catch (Exception e) {
                        logger.e("obu激活确认异常：%s", e.getMessage());
                        // The "obuActive" record holds order id, OBU id, activation status and
                        // description. The same five keys are saved on every failed activation
                        // notice below.
                        SharedPrefUtil.putString("saveType", "obuActive");
                        SharedPrefUtil.putString("orderId", saveOrderId);
                        SharedPrefUtil.putString("obuId", obuId);
                        SharedPrefUtil.putString("status", obuActivita);
                        SharedPrefUtil.putString("statusDesc", errmsg);
                        reportError("obu激活确认异常" + e.getMessage());
                        result1 = null;
                    }
                    if (!TextUtils.isEmpty(result1)) {
                        logger.e("obu激活确认结果：%s", result1);
                        JSONObject jb;
                        try {
                            jb = new JSONObject(result1);
                            result = jb.optInt("result");
                            desc = jb.optString("desc");
                            if (result == 0) {
                                // Success needs both an accepted notice and a pre-activation
                                // command the OBU executed.
                                if (obuActivita.equals("0")) {
                                    errmsg = "obu激活确认成功";
                                    result = 0;
                                    break done;
                                } else if (obuActivita.equals("1")) {
                                    result = -1;
                                    break done;
                                }
                                result = activateResult;
                            } else {
                                SharedPrefUtil.putString("saveType", "obuActive");
                                SharedPrefUtil.putString("orderId", saveOrderId);
                                SharedPrefUtil.putString("obuId", obuId);
                                SharedPrefUtil.putString("status", obuActivita);
                                SharedPrefUtil.putString("statusDesc", errmsg);
                                errmsg = "obu激活确认异常：" + desc + "(" + result + ")";
                                result = -5040;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SharedPrefUtil.putString("saveType", "obuActive");
                            SharedPrefUtil.putString("orderId", saveOrderId);
                            SharedPrefUtil.putString("obuId", obuId);
                            SharedPrefUtil.putString("status", obuActivita);
                            SharedPrefUtil.putString("statusDesc", errmsg);
                            errmsg = "obu激活确认解析异常：" + desc + "(" + result + ")";
                            result = -5040;

                        }
                    } else {
                        SharedPrefUtil.putString("saveType", "obuActive");
                        SharedPrefUtil.putString("orderId", saveOrderId);
                        SharedPrefUtil.putString("obuId", obuId);
                        SharedPrefUtil.putString("status", obuActivita);
                        SharedPrefUtil.putString("statusDesc", errmsg);
                        errmsg = "obu激活确认异常：" + desc + "(" + result + ")";
                        result = -5040;

                    }

                } else {
                    errmsg = "获取obu随机数异常:" + randomData1.getSw12S();
                    result = -5041;
                    break done;
                }
            } else {
                errmsg = "选择obu主应用失败:" + obuselectmainappResp10.getSw12S();
                result = -5002;
                break done;
            }
        }
        // Reply shape: result and desc at top level. data holds code and errmsg from the last
        // server reply, plus status, the last status word text recorded ("9000" by default).
        try {
            response.put("result", result);
            respData.put("status", status);
            response.put("data", respData);
            response.put("desc", errmsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every break done lands here, so the tag is disconnected on all handled outcomes.
        mTag.disconnect();
        return response.toString();
    }
}
