package com.soldavan.cardsdk;

import android.nfc.Tag;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import com.soldavan.cardsdk.biz.Response;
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
 * Runs card issuing and then OBU issuing and activation over one Iso7816.Tag. The card fields
 * below are filled from the card's base file during obuApply.
 */
public class LuTongKa extends BaseCard implements SysConstant, SysTestParams, SDKResultCode {
    private Iso7816.Tag mTag = null;
    private Logger logger = Logger.getLogger(LuTongKa.class);
    /**
     * mCardNO, mCardType and mPlateNo are overwritten on every base-file read, including the
     * re-read after a failed write, so they always hold the latest read.
     */
    private String mCardNO;
    private int mCardType;
    private String mPlateNo;


    /**
     * obu发行申请：卡片二发及写卡确认，随后进行obu二发与激活
     */
    @Override
    public synchronized String obuApply(String reqeustInfo, XLResponseHandlerInterface callback) {
        // rc and rD become "result" and "desc" of the returned JSON, and rc starts at -1. status
        // keeps the last status word read and is returned as data.status. resultData code and
        // errmsg hold the last server step that set them; the later notice steps change only rc
        // and rD. The method is synchronized because mTag and the card fields are shared by the
        // instance.
        int rc = -1;
        String rD = "";
        String status = "9000";
        JSONObject result = new JSONObject();
        JSONObject resultData = new JSONObject();

        JSONObject reqeustInfoObject = null;
        String obuOrderId = "";
        String plateNo = "";
        String obuId = "";
        String cardDate = "";
        String issueResult = "0";
        String issue_sn = "";

        // 任一步骤结束时跳出此块，统一组装返回结果
        process:
        {
            try {
                // A request that is not JSON ends with -5028 before any card command.
                reqeustInfoObject = new JSONObject(reqeustInfo);
            } catch (JSONException e) {
                rc = -5028;
                rD = "接入参数不合法";
                e.printStackTrace();
                break process;
            }
            // The order id comes from SharedPrefUtil, not from the request. A missing plate_no or
            // obu_id reads as an empty string through optString.
            obuOrderId = SharedPrefUtil.getString("obuOrderId");
            plateNo = reqeustInfoObject.optString("plate_no");
            obuId = reqeustInfoObject.optString("obu_id");

            // A null mTag makes connect throw, and the catch turns any connect failure into -5034.
            try {
                mTag.connect();
            } catch (Exception e) {
                if (mTag != null) {
                    mTag.getID();
                }
                rc = -5034;
                logger.e("寻卡异常2");
                rD = "寻卡异常!";
                break process;
            }

            // The card phase runs after setType("0") and the OBU phase after setType("1"), both on
            // the same tag.
            mTag.setType("0");


            // 选择 PSE
            Iso7816.Response rsp = mTag.selectByID(DFI_PSE);
            if (rsp.isOkey()) {
                callback.sendStartMessage();
                // 读取基本信息文件
                rsp = mTag.readBinary(21);
                if (rsp.isOkey()) {

                    // baseFile is hex text with two characters per byte, so each substring offset
                    // is twice the byte offset. 16..18 is byte 8, 18..20 is byte 9, 20..40 is
                    // bytes 10..19 (ten bytes) and 56..80 is bytes 28..39 (twelve bytes).
                    String baseFile = rsp.toString();
                    status = rsp.getSw12S();
                    logger.e("readBinary ok:%s", status);
                    String hex_cardType = baseFile.substring(18, 20);
                    // getBytes takes the character codes of the two hex digits, not the byte value
                    // they spell; bcd2Str then works on those codes.
                    byte[] cardType = hex_cardType.getBytes();
                    String bcdCardType = StringTools.bcd2Str(cardType);
                    String pinType = bcdCardType.substring(1, 2);
                    String cardType1 = baseFile.substring(16, 18);
                    // mCardType is byte 8 parsed as hex, e.g. "1A" gives 26.
                    mCardType = Integer.parseInt(cardType1, 16);
                    mCardNO = baseFile.substring(20, 40); // 20~40
                    Log.e("carNo", mCardNO + mCardType);
                    // Only card numbers starting with "37" go on. Others end with -5013 before any
                    // PIN check or server call.
                    if (!mCardNO.startsWith("37")) {
                        rc = -5013;
                        rD = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                        logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
                        break process;
                    }
                    String hex_bind_plate = baseFile.substring(56, 80);
                    // A plate field that begins with FFFF counts as no bound plate. Otherwise the
                    // twelve bytes are decoded as GBK and trimmed, which also drops trailing
                    // spaces and zero bytes. A decode exception leaves the plate empty.
                    if (hex_bind_plate.substring(0, 4).equals("FFFF")) {
                        mPlateNo = "";
                    } else {
                        try {
                            byte[] bind_plate_bytes = Util.HexStringToByteArray(hex_bind_plate);
                            mPlateNo = new String(bind_plate_bytes, "GBK").trim();
                        } catch (UnsupportedEncodingException e) {
                            mPlateNo = "";
                            e.printStackTrace();
                            logger.e("the car plate encode gbk exception:%s", e.getMessage());
                        }
                    }
                    logger.e("车牌号:%s,(%s)", mPlateNo, hex_bind_plate);

                    // 按卡片类型校验PIN
                    if (pinType.equals("1")) {
                        rsp = mTag.verify_old();
                        if (!rsp.isOkey()) {
                            status = rsp.getSw12S();
                            logger.e("verify pin failed:%s", status);
                            short sw12 = rsp.getSw12();
                            // Status words 6400..640F carry the remaining tries in the low four
                            // bits, e.g. 6403 gives 3 tries left. 6983 is reported as locked.
                            // Every failure ends with -5011. sw12 is a short, so words from 8000
                            // up are negative and never match 0x6400.
                            if ((sw12 & ~0x0F) == 0x6400) {
                                int onced = sw12 & 0x0F;
                                rD = String.format("PIN校验失败,剩余%d次机会", onced);
                            } else  if (status.equals("6983")){
                                rD = "PIN被锁定，无法圈存，请尽快联系客服";
                            } else {
                                rD = "PIN校验失败，请联系客服:"+status;
                            }
                            rc = -5011;
                            break process;
                        }
                    } else if (pinType.equals("4")) {
                        rsp = mTag.verify1();
                        if (!rsp.isOkey()) {
                            status = rsp.getSw12S();
                            logger.e("verify pin failed:%s", status);
                            short sw12 = rsp.getSw12();
                            if ((sw12 & ~0x0F) == 0x6400) {
                                int onced = sw12 & 0x0F;
                                rD = String.format("PIN校验失败,剩余%d次机会", onced);
                            } else  if (status.equals("6983")){
                                rD = "PIN被锁定，无法圈存，请尽快联系客服";
                            } else {
                                rD = "PIN校验失败，请联系客服:"+status;
                            }
                            rc = -5011;
                            break process;
                        }
                    }

                    // 获取卡片随机数
                    byte[] rspbys = mTag.transceive(Util.HexStringToByteArray("0084000004"));
                    rsp = new Iso7816.Response(rspbys);
                    if (rsp.isOkey()) {
                        String catGetRandomStr = rsp.toStringNoSW();
                        // rc is reset here, so an exception before any server answer leaves -1.
                        // The confirmation below still runs in that case, since only 102 skips it.
                        rc = -1;
                        String failDesc = "";
                        int writeCode;
                        try {
                            Log.e("LuTongka===", "开始卡片二发......");
                            //订单登记
                            String orderRegint = SDKBussinessApi.instance().orderRegist(obuOrderId);
                            JSONObject orderRegintJson = new JSONObject(orderRegint);
                            rc = orderRegintJson.optInt("result");
                            resultData.put("code", rc);
                            rD = orderRegintJson.optString("desc");
                            resultData.put("errmsg", rD);
                            if (rc != 0) {
                                break process;
                            }

                            //车辆校验
                            String vehicleVerify = SDKBussinessApi.instance().vehicleVerify(obuOrderId);
                            JSONObject vehicleVerifyJson = new JSONObject(vehicleVerify);
                            rc = vehicleVerifyJson.optInt("result");
                            resultData.put("code", rc);
                            rD = vehicleVerifyJson.optString("desc");
                            resultData.put("errmsg", rD);
                            if (rc != 0) {
                                break process;
                            }

                            //卡片采集
                            String aCardCollect = SDKBussinessApi.instance().aCardCollect(obuOrderId);
                            JSONObject aCardCollectJson = new JSONObject(aCardCollect);
                            rc = aCardCollectJson.optInt("result");
                            resultData.put("code", rc);
                            rD = aCardCollectJson.optString("desc");
                            resultData.put("errmsg", rD);
                            if (rc != 0) {
                                break process;
                            }

                            //卡片二发申请
                            String apply = SDKBussinessApi.instance().aCardApply2(obuOrderId, mCardNO, catGetRandomStr);
                            JSONObject applyJson = new JSONObject(apply);
                            rc = applyJson.optInt("result");

                            resultData.put("code", rc);
                            rD = applyJson.optString("desc");
                            resultData.put("errmsg", rD);

                            // 0 means the server sent a write APDU. 102 is logged as already
                            // issued and skips the card confirmation. Any other code ends the call
                            // with that code.
                            if (rc == 0) {
                                JSONObject data = applyJson.optJSONObject("data");
                                String apdu = data.optString("apdu");
                                issue_sn = data.optString("issue_sn");
                                Log.e("LuTongka===", "卡片二发申请成功,开始写卡......");
                                Iso7816.Response cardResponse = new Iso7816.Response(mTag.transceive(Util.HexStringToByteArray(apdu)));
                                // Success needs only the write's status word. issueResult "0" is
                                // what the confirmation reports.
                                if (cardResponse.isOkey()) {
                                    //一次写卡成功，不需要读卡信息
                                    Log.e("LuTongka===", "写卡成功......");
                                    issueResult = "0";
                                    writeCode = 0;
                                }else {
                                    Log.e("LuTongka===", "写卡失败......");
                                    //一次写卡失败 需要读取卡片信息
                                    rsp = mTag.readBinary(21);
                                    if (rsp.isOkey()) {
                                        String _baseFile = rsp.toString();
                                        status = rsp.getSw12S();
                                        logger.e("readBinary ok:%s", status);
                                        String _hex_cardType = _baseFile.substring(18, 20);
                                        byte[] _cardType = _hex_cardType.getBytes();
                                        String _bcdCardType = StringTools.bcd2Str(_cardType);
                                        String _pinType = _bcdCardType.substring(1, 2);
                                        String _cardType1 = _baseFile.substring(16, 18);
                                        mCardType = Integer.parseInt(_cardType1, 16);
                                        mCardNO = _baseFile.substring(20, 40); // 20~40
                                        Log.e("carNo", mCardNO + mCardType);
                                        if (!mCardNO.startsWith("37")) {
                                            logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
                                            rD = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                                            rc = -5013;
                                            break process;
                                        }
                                        String _hex_bind_plate = _baseFile.substring(56, 80);
                                        if (_hex_bind_plate.substring(0, 4).equals("FFFF")) {
                                            mPlateNo = "";
                                        } else {
                                            try {
                                                byte[] bind_plate_bytes = Util.HexStringToByteArray(_hex_bind_plate);
                                                mPlateNo = new String(bind_plate_bytes, "GBK").trim();
                                            } catch (UnsupportedEncodingException e) {
                                                mPlateNo = "";
                                                e.printStackTrace();
                                                logger.e("the car plate encode gbk exception:%s", e.getMessage());
                                            }
                                        }

                                        if (!TextUtils.isEmpty(mPlateNo)) {
                                            Log.e("LuTongka===", "写卡失败,读卡信息有车牌,下一步二发确认成功......");
                                            issueResult = "0";
                                            writeCode = 0;
                                        }else {
                                            Log.e("LuTongka===", "写卡失败,读卡信息没有车牌,下一步二发确认失败......");
                                            issueResult = "1";
                                            writeCode = -1;
                                        }
                                    } else {
                                        Log.e("LuTongka===", "写卡失败,读卡信息失败......");
                                        issueResult = "1";
                                        writeCode = -1;
                                    }
                                }
                            } else if (rc == 102) {
                                Log.e("LuTongka===", "卡片已经二发......");
                                writeCode = 3001;
                            } else {
                                break process;
                            }
                        } catch (JSONException e) {
                            // Any exception in the apply stage sets writeCode to 3001. That is
                            // non-zero, so the confirmation below may retry.
                            writeCode = 3001;
                            e.printStackTrace();
                            Log.e("LuTongka===", "解析发卡申请结果异常");
                            failDesc = "解析发卡申请结果异常";
                        } catch (Exception e) {
                            writeCode = 3001;
                            failDesc = "写卡异常:" + e.getMessage();
                            reportError(failDesc+":"+e.getMessage());
                            Log.e("LuTongka===", "写卡异常:" + e.getMessage());
                        }

                        if (rc != 102) {
                            // 写卡确认，请求异常时间隔递增重试，仅在写卡未成功时再次发起
                            int delay = 1;
                            int times = 2;
                            while (true) {
                                String aCardConfirm;
                                try {
                                    Date date = new Date();
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                                    // A fresh 14-digit local time stamp is taken on each attempt,
                                    // so a retry sends a different cardDate than the first.
                                    cardDate = simpleDateFormat.format(date);
                                    Log.e("LuTongka===", "发起写卡确认.....");
                                    aCardConfirm = SDKBussinessApi.instance().aCardConfirm(obuOrderId, mCardNO, issue_sn, issueResult, cardDate);
                                } catch (Exception e) {
                                    Log.e("LuTongka===", "写卡确认请求异常....." + e.getMessage());
                                    logger.e("写卡确认异常：%s", e.getMessage());
                                    // Each failed attempt stores the confirmation arguments under
                                    // saveType "card". The "orderId" and "saveType" keys are
                                    // shared with the "obu" and "obuActive" saves, so a later save
                                    // replaces them.
                                    SharedPrefUtil.putString("saveType", "card");
                                    SharedPrefUtil.putString("orderId", obuOrderId);
                                    SharedPrefUtil.putString("cardNo", mCardNO);
                                    SharedPrefUtil.putString("issueSn", issue_sn);
                                    SharedPrefUtil.putString("issueResult", issueResult);
                                    SharedPrefUtil.putString("cardDate", cardDate);
                                    reportError("写卡确认异常" + delay + e.getMessage());
                                    SystemClock.sleep(delay * 1000);
                                    --times;
                                    ++delay;
                                    if (times > 0 && writeCode != 0) {
                                        continue;
                                    }
                                    aCardConfirm = null;
                                }

                                // A null or empty answer, including after the retries run out,
                                // stores the arguments and ends with the rc and rD of the last
                                // step.
                                if (!TextUtils.isEmpty(aCardConfirm)) {
                                    logger.e("写卡确认结果：%s", aCardConfirm);
                                    Log.e("LuTongka===", "写卡确认结果...." + aCardConfirm);
                                    try {
                                        JSONObject jsonObject = new JSONObject(aCardConfirm);
                                        rc = jsonObject.optInt("result");
                                        rD = jsonObject.optString("desc");
                                        if (rc != 0) {
                                            SharedPrefUtil.putString("saveType", "card");
                                            SharedPrefUtil.putString("orderId", obuOrderId);
                                            SharedPrefUtil.putString("cardNo", mCardNO);
                                            SharedPrefUtil.putString("issueSn", issue_sn);
                                            SharedPrefUtil.putString("issueResult", issueResult);
                                            SharedPrefUtil.putString("cardDate", cardDate);
                                            break process;
                                        }else {
                                            // A confirmed failure report still ends the call with
                                            // -5037 and stores the arguments. Only issueResult "0"
                                            // reaches the OBU phase.
                                            if (issueResult.equals("1")){
                                                Log.e("LuTongka===", "写卡确认结果...." + "-5037");
                                                rc = -5037;
                                                SharedPrefUtil.putString("saveType", "card");
                                                SharedPrefUtil.putString("orderId", obuOrderId);
                                                SharedPrefUtil.putString("cardNo", mCardNO);
                                                SharedPrefUtil.putString("issueSn", issue_sn);
                                                SharedPrefUtil.putString("issueResult", issueResult);
                                                SharedPrefUtil.putString("cardDate", cardDate);

                                                rD = "写卡失败!";
                                                break process;
                                            }else {
                                                Log.e("LuTongka===", "写卡确认成功....");
                                                break;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        SharedPrefUtil.putString("saveType", "card");
                                        SharedPrefUtil.putString("orderId", obuOrderId);
                                        SharedPrefUtil.putString("cardNo", mCardNO);
                                        SharedPrefUtil.putString("issueSn", issue_sn);
                                        SharedPrefUtil.putString("issueResult", issueResult);
                                        SharedPrefUtil.putString("cardDate", cardDate);
                                        break process;
                                    }
                                }else {
                                    SharedPrefUtil.putString("saveType", "card");
                                    SharedPrefUtil.putString("orderId", obuOrderId);
                                    SharedPrefUtil.putString("cardNo", mCardNO);
                                    SharedPrefUtil.putString("issueSn", issue_sn);
                                    SharedPrefUtil.putString("issueResult", issueResult);
                                    SharedPrefUtil.putString("cardDate", cardDate);
                                    break process;
                                }
                            }
                        }

                        // obu二发
                        String mac = mTag.getMac();
                        mTag.setType("1");
                        // The OBU phase selects 3F00 and reads a fresh four-byte random before
                        // each server-built command, rather than reusing the card's random.
                        byte[] selApp = mTag.transceive(Util.HexStringToByteArray("00A40000023F00"));
                        Iso7816.Response obuResponse = new Iso7816.Response(selApp);
                        if (obuResponse.isOkey()) {
                            byte[] getRdmBt = mTag.transceive(Util.HexStringToByteArray("0084000004"));
                            Iso7816.Response responseRandom = new Iso7816.Response(getRdmBt);
                            if (responseRandom.isOkey()) {
                                String obuRandom = responseRandom.toStringNoSW();
                                Log.e("obuRandom", obuRandom);

                                String writeFlag;
                                int obuIssueCode;
                                try {
                                    String apply = SDKBussinessApi.instance().obuApply(obuOrderId, obuId, mac, obuRandom);
                                    JSONObject applyJson = new JSONObject(apply);
                                    rc = applyJson.optInt("result");
                                    resultData.put("code", rc);
                                    rD = applyJson.optString("desc");
                                    resultData.put("errmsg", rD);
                                    // 0 returns an APDU to send. 102 sets writeFlag "0" and goes
                                    // straight to activation without obuNotice. Any other code
                                    // ends the call with that code.
                                    if (rc == 0) {
                                        JSONObject data = applyJson.optJSONObject("data");
                                        String apdu = data.optString("apdu");

                                        responseRandom = new Iso7816.Response(mTag.transceive(Util.HexStringToByteArray(apdu)));
                                        if (responseRandom.isOkey()) {
                                            Log.e("LuTongKa", "obu更新日期指令成功");
                                            obuIssueCode = 0;
                                            writeFlag = "0";
                                        } else {
                                            failDesc = "obu更新日期失败:"+responseRandom.getSw12S();
                                            writeFlag = "1";
                                            Log.e("LuTongKa", "obu更新日期指令失败" );
                                            obuIssueCode = -1;
                                        }
                                    } else if (rc == 102){
                                        obuIssueCode = 102;
                                        writeFlag = "0";
                                    }else {
                                        break process;
                                    }
                                } catch (JSONException e) {
                                    rc = -5039;
                                    rD = "解析obu更新日期请求结果异常";
                                    e.printStackTrace();
                                    break process;
                                } catch (Exception e) {
                                    rc = -5039;
                                    rD = "obu更新日期请求异常:" + e.getMessage();
                                    reportError(rD+":"+e.getMessage());
                                    break process;
                                }
                                if (obuIssueCode == 102) {
                                    logger.e("obu二发结果：%s", "obu设备已经二发,进行激活");
                                } else {
                                    if (obuIssueCode == 0) {
                                        try {
                                            // After the first APDU succeeds, this step reselects
                                            // 3F00, then DF01, and reads a new random before
                                            // calling obuDate. The result of its APDU decides
                                            // writeFlag.
                                            selApp = mTag.transceive(Util.HexStringToByteArray("00A40000023F00"));
                                            Iso7816.Response mainApp = new Iso7816.Response(selApp);
                                            if (mainApp.isOkey()) {

                                                selApp = mTag.transceive(Util.HexStringToByteArray("00A4000002DF01"));
                                                Iso7816.Response appS = new Iso7816.Response(selApp);
                                                if (appS.isOkey()) {

                                                    byte[] getRdmOBU = mTag.transceive(Util.HexStringToByteArray("0084000004"));
                                                    Iso7816.Response responseRandomOBU = new Iso7816.Response(getRdmOBU);
                                                    if (responseRandomOBU.isOkey()) {
                                                        String obuRandomOBU = responseRandomOBU.toStringNoSW();
                                                        String obuDate = SDKBussinessApi.instance().obuDate(obuId, obuRandomOBU, obuOrderId);
                                                        JSONObject obuDateServerResult = new JSONObject(obuDate);
                                                        rc = obuDateServerResult.optInt("result");
                                                        resultData.put("code", rc);
                                                        rD = obuDateServerResult.optString("desc");
                                                        resultData.put("errmsg", rD);

                                                        if (rc == 0) {
                                                            JSONObject obuData = obuDateServerResult.optJSONObject("data");
                                                            String date_apdu = obuData.optString("apdu");
                                                            byte[] cmdRes_date = mTag.transceive(Util.HexStringToByteArray(date_apdu));
                                                            Iso7816.Response updateRes = new Iso7816.Response(cmdRes_date);
                                                            if (updateRes.isOkey()) {
                                                                Log.e("LuTongKa", "obu二发执行指令成功");
                                                                writeFlag = "0";
                                                            } else {
                                                                writeFlag = "1";
                                                                failDesc = "obu二发失败!"+updateRes.getSw12S();
                                                                Log.e("LuTongKa", "obu二发执行指令失败");
                                                            }
                                                        } else {
                                                            break process;
                                                        }

                                                    } else {
                                                        rc = -5041;
                                                        rD = "获取obu随机数异常";
                                                        break process;
                                                    }
                                                } else {
                                                    rc = -5002;
                                                    rD = "选择obu应用失败:" + appS.getSw12S();
                                                    break process;
                                                }
                                            } else {
                                                rc = -5002;
                                                rD = "选择obu主应用失败:" + mainApp.getSw12S();
                                                break process;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            rc = -5039;
                                            rD = "解析obu二发结果异常";
                                            break process;
                                        } catch (Exception e) {
                                            rc = -5039;
                                            rD = "obu二发异常:" + e.getMessage();
                                            reportError(rD+":"+e.getMessage());
                                            break process;
                                        }
                                    } else if (obuIssueCode == -1) {
                                        // responseRandom now holds the answer to the apply APDU,
                                        // so the quoted status word belongs to that write, not to
                                        // the random.
                                        failDesc = "obu二发失败!"+responseRandom.getSw12S();
                                    }

                                    String update;
                                    try {
                                        // obuNotice reports writeFlag. An exception, an empty
                                        // answer, unparsable JSON or a non-zero result stores
                                        // saveType "obu" with orderId and write_flag, then ends
                                        // with the last rc and rD.
                                        update = SDKBussinessApi.instance().obuNotice(obuOrderId, writeFlag);
                                    } catch (Exception e) {
                                        logger.e("obu二发确认异常：%s", e.getMessage());
                                        reportError("obu二发确认异常" + e.getMessage());
                                        update = null;
                                    }
                                    if (!TextUtils.isEmpty(update)) {
                                        logger.e("obu二发确认结果：%s", update);
                                        try {
                                            JSONObject updateJson = new JSONObject(update);
                                            rc = updateJson.optInt("result");
                                            rD = updateJson.optString("desc");
                                            if (rc != 0) {
                                                SharedPrefUtil.putString("saveType", "obu");
                                                SharedPrefUtil.putString("orderId", obuOrderId);
                                                SharedPrefUtil.putString("write_flag", writeFlag);
                                                break process;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            SharedPrefUtil.putString("saveType", "obu");
                                            SharedPrefUtil.putString("orderId", obuOrderId);
                                            SharedPrefUtil.putString("write_flag", writeFlag);
                                            break process;
                                        }
                                        // A notice the server accepts still ends with -1 and
                                        // failDesc when the write failed.
                                        if (writeFlag.equals("1")) {
                                            rD = failDesc;
                                            rc = -1;
                                            break process;
                                        }
                                    } else {
                                        SharedPrefUtil.putString("saveType", "obu");
                                        SharedPrefUtil.putString("orderId", obuOrderId);
                                        SharedPrefUtil.putString("write_flag", writeFlag);
                                        break process;
                                    }
                                }

                                // obu激活
                                String activeStatus;
                                String activeDesc;
                                int activeCode;
                                try {
                                    // Activation reselects only 3F00, not DF01, before reading its
                                    // random.
                                    selApp = mTag.transceive(Util.HexStringToByteArray("00A40000023F00"));
                                    Iso7816.Response mainApp = new Iso7816.Response(selApp);
                                    if (mainApp.isOkey()) {

                                        getRdmBt = mTag.transceive(Util.HexStringToByteArray("0084000004"));
                                        responseRandom = new Iso7816.Response(getRdmBt);
                                        if (responseRandom.isOkey()) {
                                            String obuRandomActive = responseRandom.toStringNoSW();
                                            String obuActive = SDKBussinessApi.instance().obuActivate(obuOrderId, obuId, obuRandomActive);
                                            JSONObject obuActiveServerResult = new JSONObject(obuActive);
                                            rc = obuActiveServerResult.optInt("result");
                                            resultData.put("code", rc);
                                            rD = obuActiveServerResult.optString("desc");
                                            resultData.put("errmsg", rD);

                                            if (rc == 0) {
                                                JSONObject obuData = obuActiveServerResult.optJSONObject("data");
                                                String date_apdu = obuData.optString("apdu");
                                                byte[] cmdRes_active = mTag.transceive(Util.HexStringToByteArray(date_apdu));
                                                Iso7816.Response activeRes = new Iso7816.Response(cmdRes_active);
                                                // activeStatus "0" or "1" and activeDesc are what
                                                // obuActivateNotice reports.
                                                if (activeRes.isOkey()) {
                                                    activeCode = 0;
                                                    activeStatus = "0";
                                                    activeDesc = "obu激活成功!";
                                                } else {
                                                    activeCode = -1;
                                                    activeStatus = "1";
                                                    activeDesc = "obu激活失败:"+activeRes.getSw12S();
                                                }
                                            } else {
                                                break process;
                                            }
                                        } else {
                                            rc = -5041;
                                            rD = "获取obu随机数异常";
                                            break process;
                                        }
                                    } else {
                                        rc = -5002;
                                        rD = "选择obu主应用失败:" + mainApp.getSw12S();
                                        break process;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    rc = -5042;
                                    rD = "解析obu激活结果异常";
                                    break process;
                                } catch (Exception e) {
                                    rc = -5042;
                                    rD = "obu激活异常:" + e.getMessage();
                                    reportError(rD+":"+e.getMessage());
                                    break process;
                                }

                                String active;
                                try {
                                    // On an exception, saveType "obuActive" is stored both in the
                                    // catch and again by the empty check below, with the same
                                    // values.
                                    active = SDKBussinessApi.instance().obuActivateNotice(obuOrderId, obuId, activeStatus, activeDesc);
                                } catch (Exception e) {
                                    logger.e("obu激活确认异常：%s", e.getMessage());
                                    SharedPrefUtil.putString("saveType", "obuActive");
                                    SharedPrefUtil.putString("orderId", obuOrderId);
                                    SharedPrefUtil.putString("obuId", obuId);
                                    SharedPrefUtil.putString("status", activeStatus);
                                    SharedPrefUtil.putString("statusDesc", activeDesc);
                                    reportError("obu激活确认异常" + e.getMessage());
                                    active = null;
                                }
                                if (TextUtils.isEmpty(active)) {
                                    SharedPrefUtil.putString("saveType", "obuActive");
                                    SharedPrefUtil.putString("orderId", obuOrderId);
                                    SharedPrefUtil.putString("obuId", obuId);
                                    SharedPrefUtil.putString("status", activeStatus);
                                    SharedPrefUtil.putString("statusDesc", activeDesc);
                                    break process;
                                }
                                logger.e("obu激活确认结果：%s", active);
                                try {
                                    JSONObject activeJson = new JSONObject(active);
                                    rc = activeJson.optInt("result");
                                    rD = activeJson.optString("desc");

                                    if (rc != 0) {
                                        SharedPrefUtil.putString("saveType", "obuActive");
                                        SharedPrefUtil.putString("orderId", obuOrderId);
                                        SharedPrefUtil.putString("obuId", obuId);
                                        SharedPrefUtil.putString("status", activeStatus);
                                        SharedPrefUtil.putString("statusDesc", activeDesc);
                                        break process;
                                    }
                                    // This is the only exit where the whole flow ends with rc 0. A
                                    // failed activation that the server accepts falls through with
                                    // activeDesc and rc -1.
                                    if (activeStatus.equals("0")) {
                                        rD = "obu激活确认成功";
                                        rc = 0;
                                        break process;
                                    }
                                    if (!activeStatus.equals("1")) {
                                        rD = activeDesc;
                                        rc = activeCode;
                                        break process;
                                    }
                                    rD = activeDesc;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    SharedPrefUtil.putString("saveType", "obuActive");
                                    SharedPrefUtil.putString("orderId", obuOrderId);
                                    SharedPrefUtil.putString("obuId", obuId);
                                    SharedPrefUtil.putString("status", activeStatus);
                                    SharedPrefUtil.putString("statusDesc", activeDesc);
                                    break process;
                                }
                                rc = -1;

                            } else {
                                rc = -5041;
                                rD = "获取obu随机数异常";
                            }
                        } else {
                            rc = -5002;
                            rD = "选择obu主应用失败" + obuResponse.getSw12S();
                        }

                    } else {
                        rc = -5038;
                        rD = "获取卡片随机数异常";
                    }

                } else {
                    status = rsp.getSw12S();
                    logger.e("readBinary failed:%s", status);
                    rD = "读取基本文件失败:" + status;
                    rc = -5003;
                }
            } else {
                status = rsp.getSw12S();
                // 6A82 on the PSE select gets the unsupported-card message. Either text then goes
                // through CheckNFCStatus2Desc.
                if (status.equalsIgnoreCase("6A82"))
                    rD = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                else
                    rD = "选择应用失败，请重试:" + status;
                rD = CheckNFCStatus2Desc(rD);
                rc = -5002;
            }
        }
        // Runs for every exit of process. It builds result, desc, and data with status plus
        // whatever code and errmsg were set.
        try {
            result.put("result", rc);
            resultData.put("status", status);
            result.put("data", resultData);
            result.put("desc", rD);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Disconnect runs on every path, including after a failed connect.
        if (mTag != null) {
            mTag.disconnect();
        }
        return result.toString();
    }


}
