package com.soldavan.cardsdk;
import android.nfc.tech.IsoDep;
import android.text.TextUtils;
import android.util.Log;
import com.cgutech.blesdk.ObuBleHandler;
import com.soldavan.cardsdk.biz.SDKBussinessApi;
import com.soldavan.cardsdk.config.SDKResultCode;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.config.SysTestParams;
import com.soldavan.cardsdk.utils.StringTools;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card handler for the validity-change and ETC-check operations. Each public method returns a JSON
 * string with "result" and "desc", and checkETC also returns "data". Every return path disconnects
 * mTag when it is non-null, so the tag never stays connected after a call.
 */
public class LuTongKa extends BaseCard implements SysConstant, SysTestParams, SDKResultCode {
    private Iso7816.Tag mTag = null;
    private IsoDep mIsoDep = null;
    private int mCardType;
    private String mCardBalance;
    private String mPlateNo;
    private Logger logger = Logger.getLogger(LuTongKa.class);
    private String mCardNO;
    private int commMode_ = 0x00;

    /**
     * Reads the card's basic-info file, checks the card, asks the server for a validity change,
     * confirms it, and only then writes the server's data to the card. Any server rejection or
     * exception stops the flow before the card is written.
     */
    @Override
    public String cardValidChange(String params, XLResponseHandlerInterface handler) {
        JSONObject jsonobject = new JSONObject();
        JSONObject dataObj = new JSONObject();
        int ret = -1;
        String msg = "";
        JSONObject jsonData;
        try {
            // params must be a JSON object. A parse failure returns -5028 before the card is
            // touched.
            jsonData = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
            ret = -5028;
            msg = "接入参数不合法";
            try {
                jsonobject.put("result", ret);
                jsonobject.put("desc", msg);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (null != mTag) {
                mTag.disconnect();
            }
            return jsonobject.toString();
        }

        // optString yields "" for a missing key, and that empty value is sent to the server
        // unchanged.
        String enable_date = jsonData.optString("enable_date");
        String expire_date = jsonData.optString("expire_date");

        //先连接卡片
        try {
            mTag.connect();
        } catch (MyException e) {
            ret = -5034;
            msg = e.getMessage();
            Log.e("connect card error:%s", e.toString());
            logger.e("connect card error:%s", e.getMessage());
            try {
                jsonobject.put("result", ret);
                jsonobject.put("desc", msg);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (null != mTag) {
                mTag.disconnect();
            }
            return jsonobject.toString();
        }

        //选择应用
        Iso7816.Response select_pse = mTag.selectByID(DFI_PSE);
        if (select_pse.isOkey()) {     //如果选择应用返回成功
            //读取基本信息文件
            Iso7816.Response read_basic_info = mTag.readBinary(21);
            if (read_basic_info.isOkey()) {
                String mCardBasicInfo = read_basic_info.toString();
                String swStr = read_basic_info.getSw12S();
                logger.e("readBinary ok:%s,(%s)", mCardBasicInfo, swStr);
                //解析基本信息文件
                String cardNo = StringTools.bcd2Str(mCardBasicInfo.substring(18, 20).getBytes());
                String cardMainCode = cardNo.substring(1, 2);

	            // The hex string holds two characters per byte, so characters 16..18 are byte 8.
	            // Subtype 0x17 (an A card) skips the balance read and reports "0".
	            mCardType = Integer.parseInt(mCardBasicInfo.substring(16, 18), 16);   //卡片子类型
                if (mCardType == 0x17) {
                    logger.i("这是一张鲁通A卡:%d", mCardType);
                    //如果是A卡就直接置字符串0
                    mCardBalance = "0";
                } else {
                    logger.i("这是一张鲁通B卡:%d", mCardType);
                    //如果是B卡需要读取余额
                    Iso7816.Response read_balance = mTag.getBalance(true);
                    if (read_balance.isOkey()) {                             //如果读余额成功
                        //解析余额
                        int balance = parseBalance(read_balance);
                        if (balance < 0) {
                            logger.e("parseBalance:%d,%s", -5005, read_balance.getBytes());
                            ret = -5005;
                            msg = "解析余额失败";
                            try {
                                jsonobject.put("result", ret);
                                jsonobject.put("desc", msg);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            if (null != mTag) {
                                mTag.disconnect();
                            }
                            return jsonobject.toString();
                        } else {
                            mCardBalance = String.valueOf(balance);
                        }
                    } else {
                        String swStr1 = read_balance.getSw12S();
                        ret = -5006;
                        msg = "查询余额失败";
                        try {
                            jsonobject.put("result", ret);
                            jsonobject.put("desc", msg);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        if (null != mTag) {
                            mTag.disconnect();
                        }
                        return jsonobject.toString();
                    }
                }

                // Characters 20..40 are bytes 10..19, a 20-digit card number. The "37" test is on
                // the first two hex digits.
                mCardNO = mCardBasicInfo.substring(20, 40);
                if (!mCardNO.startsWith("37")) {      //如果不是山东的卡
                    ret = -5013;
                    logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
                    msg = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                    try {
                        jsonobject.put("result", ret);
                        jsonobject.put("desc", msg);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    if (null != mTag) {
                        mTag.disconnect();
                    }
                    return jsonobject.toString();
                }

                //取卡片随机数
                byte[] getRandomReq = Util.HexStringToByteArray("0084000004");
                byte getRandomRsp[] = mTag.transceive(getRandomReq);
                Iso7816.Response getRandomResp = new Iso7816.Response(getRandomRsp);
                if (getRandomResp.isOkey()) {
                    String random = getRandomResp.toStringNoSW();
                    String random1 = "";
                    String listNo = "";
                    boolean applyRejected = false;
                    //有效期变更申请
                    try {
                        String resultStr = SDKBussinessApi.instance().cardValidChange(enable_date, expire_date, mCardNO, random);
                        Log.e("loadQryPlainRespInfo", resultStr);
                        JSONObject onlineJson = new JSONObject(resultStr);
                        ret = onlineJson.optInt("result");
                        dataObj.put("code", ret);
                        msg = onlineJson.optString("desc");
                        dataObj.put("errmsg", msg);
                        // A non-zero server result is final: ret and msg keep the server's values
                        // and no confirm or write happens.
                        if (ret != 0) {
                            applyRejected = true;
                        } else {
                            JSONObject onlineDataObj = new JSONObject(onlineJson.optString("data"));
                            random1 = onlineDataObj.optString("apdu");
                            listNo = onlineDataObj.optString("list_no");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("LuTongka===", "有效期变更申请异常");
                        applyRejected = true;
                        ret = -1;
                        msg = "有效期变更申请异常";
                    } catch (Exception e) {
                        String errMsg = "有效期变更申请异常:" + e.getMessage();
                        reportError(errMsg + ":" + e.getMessage());
                        Log.e("LuTongka===", "有效期变更申请异常:" + e.getMessage());
                        applyRejected = true;
                        ret = -1;
                        msg = errMsg;
                    }
                    if (!applyRejected) {
                        // Reset so that an exception in the confirm step reports -1 rather than
                        // the 0 left by the apply step.
                        ret = -1;
                        try {
                            Date curDate = new Date();
                            // Fourteen digits, year through second in local time, sent as the
                            // transaction time of the confirm.
                            SimpleDateFormat sdfHmdhms = new SimpleDateFormat("yyyyMMddHHmmss");
                            String transTime = sdfHmdhms.format(curDate);
                            //确认请求
                            String resultStr1 = SDKBussinessApi.instance().cardValidChangeConfirm(enable_date, expire_date, mCardNO, listNo, "0", transTime);
                            Log.e("loadQryPlainRespInfo1", resultStr1);
                            JSONObject onlineJson1 = new JSONObject(resultStr1);
                            int confirmResult = onlineJson1.optInt("result");
                            msg = onlineJson1.optString("desc");
                            // The confirm is sent before the card write. A failed write after a
                            // successful confirm is reported as ret 1 with the card's status word.
                            if (confirmResult == 0) {
                                //确认成功后把服务端下发的指令写入卡片
                                String cmd9407 = "04D695140C";
                                cmd9407 = cmd9407 + random1;
                                byte[] write9407 = Util.HexStringToByteArray(cmd9407);
                                byte[] sw9407 = mTag.transceive(write9407);
                                Iso7816.Response sw9407Resp = new Iso7816.Response(sw9407);
                                if (sw9407Resp.isOkey()) {
                                    msg = "卡片有效期变更成功";
                                    ret = 0;
                                } else {
                                    ret = 1;
                                    msg = "卡片有效期变更失败:" + sw9407Resp.getSw12S();
                                }
                            } else {
                                // Confirm rejected: the server's result is returned and the card
                                // is left unwritten.
                                ret = confirmResult;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("LuTongka===", "有效期变更确认异常");
                            msg = "有效期变更确认解析异常";
                        } catch (Exception e) {
                            msg = "有效期变更确认确认异常:" + e.getMessage();
                            reportError(msg + ":" + e.getMessage());
                            Log.e("LuTongka===", "有效期变更确认异常:" + e.getMessage());
                        }
                    }
                } else {
                    // Reached when the challenge fails; the server is never contacted on this
                    // path.
                    ret = -5038;
                    msg = "获取卡片随机数异常";
                }

            } else {//读取基本信息文件失败
                String withdrawFea_res_str = read_basic_info.getSw12S();
                logger.e("readBinary failed:%s", withdrawFea_res_str);
                ret = -5003;
                msg = CheckNFCStatus2Desc("读取基本信息文件失败:" + withdrawFea_res_str);
            }
        } else { //选择应用失败
            //判断响应内容。如果是6A82文件不存在报该卡不支持
            String select_pse_str = select_pse.getSw12S();
            logger.e("选择应用 失败:%s", select_pse_str);
            ret = -5002;
            msg = CheckNFCStatus2Desc(select_pse_str.equalsIgnoreCase("6A82") ? "该卡无法识别，目前仅支持山东ETC卡充值圈存"
                    : "选择应用失败,请重试:" + select_pse_str);
        }
        try {
            jsonobject.put("result", ret);
            jsonobject.put("desc", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null != mTag) {
            mTag.disconnect();
        }
        return jsonobject.toString();
    }

    /**
     * Reads the card's basic-info file and plate, switches to the OBU channel and reads the OBU
     * vehicle file. It requires matching plate bytes and colour, then has the OBU produce data
     * over a fresh challenge and sends it to the server for verification.
     */
    @Override
    public String checkETC(String params, XLResponseHandlerInterface handler) {
        JSONObject jsonobject = new JSONObject();
        JSONObject dataObj = new JSONObject();
        int ret = -1;
        String msg = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
        JSONObject jsonData;
        String obuType;
        String checkType;
        try {
            jsonData = new JSONObject(params);
            obuType = jsonData.optString("obu_type");
            checkType = jsonData.optString("check_type");
        } catch (JSONException e) {
            e.printStackTrace();
            ret = -5028;
            msg = "接入参数不合法";
            try {
                jsonobject.put("result", ret);
                jsonobject.put("data", dataObj);
                jsonobject.put("desc", msg);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (null != mTag) {
                mTag.disconnect();
            }
            return jsonobject.toString();
        }
        // The null check runs only when commMode_ is 0x00. Other modes go straight to connect().
        if (commMode_ == 0x00) {
            if (mIsoDep == null || mTag == null) {
                ret = -5014;
                logger.e("read mIsoDep or mTag is null, maybe the tag is not supported");
                try {
                    jsonobject.put("result", ret);
                    jsonobject.put("data", dataObj);
                    jsonobject.put("desc", msg);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (null != mTag) {
                    mTag.disconnect();
                }
                return jsonobject.toString();
            }
        }
        //先连接卡片
        try {
            mTag.connect();
        } catch (MyException e) {
            ret = -5034;
            msg = e.getMessage();
            Log.e("connect card error:%s", e.toString());
            logger.e("connect card error:%s", e.getMessage());
            try {
                jsonobject.put("result", ret);
                jsonobject.put("data", dataObj);
                jsonobject.put("desc", msg);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (null != mTag) {
                mTag.disconnect();
            }
            return jsonobject.toString();
        }

        mTag.setType("0");

        //选择应用
        Iso7816.Response selectTermInfo = mTag.selectByID(DFI_PSE);
        if (selectTermInfo.isOkey()) {     //如果选择应用返回成功
            //读取基本信息文件
            Iso7816.Response readTermInfo = mTag.readBinary(0x15);
            if (readTermInfo.isOkey()) {
                String mCardBasicInfo = readTermInfo.toString();
                String swStr = readTermInfo.getSw12S();
                logger.e("readBinary ok:%s,(%s)", mCardBasicInfo, swStr);
                //解析基本信息文件
                String cardNo = StringTools.bcd2Str(mCardBasicInfo.substring(18, 20).getBytes());
                String cardMainCode = cardNo.substring(1, 2);

                mCardType = Integer.parseInt(mCardBasicInfo.substring(16, 18), 16);   //卡片子类型
                if (mCardType == 0x17) {
                    logger.i("这是一张鲁通A卡:%d", mCardType);
                    //如果是A卡就直接置字符串0
                    mCardBalance = "0";
                } else {
                    logger.i("这是一张鲁通B卡:%d", mCardType);
                    //如果是B卡需要读取余额
                    Iso7816.Response read_balance = mTag.getBalance(true);
                    if (read_balance.isOkey()) {                             //如果读余额成功
                        //解析余额
                        int balance = parseBalance(read_balance);
                        if (balance < 0) {
                            logger.e("parseBalance:%d,%s", -5005, read_balance.getBytes());
                            ret = -5005;
                            msg = "解析余额失败";
                            try {
                                jsonobject.put("result", ret);
                                jsonobject.put("data", dataObj);
                                jsonobject.put("desc", msg);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            if (null != mTag) {
                                mTag.disconnect();
                            }
                            return jsonobject.toString();
                        } else {
                            mCardBalance = String.valueOf(balance);
                        }
                    } else {
                        String swStr1 = read_balance.getSw12S();
                        ret = -5006;
                        msg = "查询余额失败";
                        try {
                            jsonobject.put("result", ret);
                            jsonobject.put("data", dataObj);
                            jsonobject.put("desc", msg);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        if (null != mTag) {
                            mTag.disconnect();
                        }
                        return jsonobject.toString();
                    }
                }

                // Offsets within the basic-info hex: card number is bytes 10..19, validity start
                // is bytes 20..23, validity end is bytes 24..27.
                mCardNO = mCardBasicInfo.substring(20, 40);//卡号
                String effDate = mCardBasicInfo.substring(40, 48);//有效期起始
                String expDate = mCardBasicInfo.substring(48, 56);//有效期终止
                if (!mCardNO.startsWith("37")) {      //如果不是山东的卡
                    ret = -5013;
                    logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
                    msg = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                    try {
                        jsonobject.put("result", ret);
                        jsonobject.put("data", dataObj);
                        jsonobject.put("desc", msg);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    if (null != mTag) {
                        mTag.disconnect();
                    }
                    return jsonobject.toString();
                }

                // Card plate is bytes 28..39 (24 hex characters, GBK). Its colour is the single
                // byte 41 (characters 82..84), so it ranges from 0 to 255.
                String plateCode = mCardBasicInfo.substring(56, 80);
                int plateCodeColor1 = Integer.parseInt(mCardBasicInfo.substring(82, 84), 16);
                String errDesc = "";
                // A plate starting with FFFF is treated as unset. Only the decoded mPlateNo
                // becomes empty, while plateCode keeps its raw hex for the comparison at 481.
                if (plateCode.substring(0, 4).equals("FFFF")) {
                    mPlateNo = "";
                } else {
                    try {
                        byte[] decode = Util.HexStringToByteArray(plateCode);
                        mPlateNo = new String(decode, "GBK").trim();
                    } catch (UnsupportedEncodingException e) {
                        mPlateNo = "";
                        e.printStackTrace();
                        logger.e("the car plate encode gbk exception:%s", e.getMessage());
                    }
                }
                logger.e("车牌号:%s,(%s)", mPlateNo, plateCode);
                //切换到OBU通道，选择MF
                mTag.setType("1");
                // ISO 7816 SELECT of file 3F00. From here every transceive goes over the channel
                // set on the previous line.
                byte[] selMFReq = Util.HexStringToByteArray("00A40000023F00");
                byte[] selMFRsp = mTag.transceive(selMFReq);
                Iso7816.Response selMFInfo = new Iso7816.Response(selMFRsp);
                if (selMFInfo.isOkey()) {
                    //读取OBU车辆信息
                    byte[] raedDFOBU = Util.HexStringToByteArray("00B081003B");
                    byte[] raedDFOBURsp = mTag.transceive(raedDFOBU);
                    Iso7816.Response raedDFOBUInfo = new Iso7816.Response(raedDFOBURsp);
                    if (raedDFOBUInfo.isOkey()) {
                        String obuData = raedDFOBUInfo.toString();
                        String obuPlateCode;
                        String obuPlateNo;
                        int obuPlateColor;
                        // A reply of 78 characters or fewer sets colour -1. That can never equal
                        // the card colour (0..255), so such an OBU always ends in "车牌不符".
                        if (obuData.length() > 78) {
                            obuPlateCode = obuData.substring(54, 78);
                            // An OBU plate starting with FFFFFF becomes "". That never equals the
                            // card's 24-character plateCode, so the check at 481 fails.
                            if (obuPlateCode.startsWith("FFFFFF")) {
                                obuPlateCode = "";
                                obuPlateNo = "";
                                obuPlateColor = 0;
                            } else {
                                try {
                                    byte[] decode = Util.HexStringToByteArray(obuPlateCode);
                                    obuPlateNo = new String(decode, "GBK").trim();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    obuPlateNo = "";
                                }
                                // The OBU colour is two bytes (characters 78..82), while the card
                                // colour is one byte. They match only when the OBU's high byte is
                                // 00.
                                obuPlateColor = Integer.parseInt(obuData.substring(78, 82), 16);
                            }
                        } else {
                            obuPlateCode = "";
                            obuPlateNo = "";
                            obuPlateColor = -1;
                        }
                        // csn is bytes 0..3 and passId is bytes 10..17. obuInfo is therefore 16 +
                        // 8 + 8 = 32 hex characters.
                        String csn = obuData.substring(0, 8);
                        String passId = obuData.substring(20, 36);
                        String obuInfo = passId + csn + csn;
                        try {
                            dataObj.put("enable_date", effDate);
                            dataObj.put("expire_date", expDate);
                            dataObj.put("plateNum", obuPlateNo);
                            dataObj.put("plateColor", String.valueOf(obuPlateColor));
                            // Placeholder only: ret is replaced by 100002 or by the server's
                            // result unless the server call yields nothing.
                            ret = -1;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            logger.e("queryCardInfo build the dataObj exception:%s", e.getMessage());
                            errDesc = "组装响应数据失败";
                            ret = -5007;
                        }
                        //卡片与OBU中的车牌及颜色须一致
                        if (!plateCode.equals(obuPlateCode) || obuPlateColor != plateCodeColor1) {
                            ret = 100002;
                            msg = "车牌不符";
                        } else {
                            if (obuType.equals("CG")) {
                                // Applied only for obu_type "CG", before the DF01 sequence starts.
                                ObuBleHandler.getInstance().ObuSetSleepTime(300);
                            }
                            //读取DF01
                            byte[] step0 = Util.HexStringToByteArray("00A4000002DF01");
                            byte[] step0Rsp = mTag.transceive(step0);
                            Iso7816.Response selDF01 = new Iso7816.Response(step0Rsp);
                            if (selDF01.isOkey()) {
                                // An 8-byte challenge gives 16 hex characters in randomNo.
                                byte[] random = Util.HexStringToByteArray("0084000008");
                                byte[] randomRsp = mTag.transceive(random);
                                Iso7816.Response getRandom = new Iso7816.Response(randomRsp);
                                if (getRandom.isOkey()) {
                                    String randomNo = getRandom.toStringNoSW();
                                    byte[] readFile = null;
                                    // Lc 0A is the 8 challenge bytes plus the two trailing bytes.
                                    // The trailing pair depends on obu_type: "SL", "CG" and "WD"
                                    // use 3B00, and all others use 4F00.
                                    if (obuType.equals("SL") || obuType.equals("CG") || obuType.equals("WD")) {
                                        readFile = Util.HexStringToByteArray("00B400000A" + randomNo + "3B00");
                                    } else {
                                        readFile = Util.HexStringToByteArray("00B400000A" + randomNo + "4F00");
                                    }

                                    byte[] readFileRsp = mTag.transceive(readFile);
                                    Iso7816.Response retResp = new Iso7816.Response(readFileRsp);
                                    if (retResp.isOkey()) {
                                        String postInfo = retResp.toString();
                                        // Drops the 4-character status word so only the OBU's data
                                        // is sent.
                                        postInfo = postInfo.substring(0, postInfo.length() - 4);
                                        String resultStr = null;
                                        try {
                                            // A check_type other than "local" or "online" leaves
                                            // resultStr null. The method then returns ret -1 (or
                                            // -5007) with msg set to errDesc.
                                            if (checkType.equals("local")) {
                                                resultStr = SDKBussinessApi.instance().checkETC(obuInfo, postInfo, obuPlateNo, String.valueOf(obuPlateColor), mCardNO);
                                            } else if (checkType.equals("online")) {
                                                resultStr = SDKBussinessApi.instance().checkETCOnline(obuInfo, postInfo, obuPlateNo, String.valueOf(obuPlateColor), mCardNO);
                                            }

                                        } catch (Exception e) {
                                            reportError("校验异常" + e.getMessage());
                                        }
                                        if (!TextUtils.isEmpty(resultStr)) {
                                            try {
                                                JSONObject onlineJson = new JSONObject(resultStr);
                                                ret = onlineJson.optInt("result");
                                                msg = onlineJson.optString("desc");
                                                if (ret == 0) {
                                                    JSONObject onlineDataObj = onlineJson.optJSONObject("data");
                                                    String cardId = onlineDataObj.optString("card_id");
                                                    String obuId = onlineDataObj.optString("obu_id");

                                                    dataObj.put("cardId", cardId);
                                                    dataObj.put("obuId", obuId);

                                                    // The inner result replaces the outer call status.
                                                    // The returned "result" is the verification verdict,
                                                    // and "desc" is its result_desc.
                                                    ret = onlineDataObj.optInt("result");
                                                    msg = onlineDataObj.optString("result_desc");

                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                msg = errDesc;
                                            }
                                        } else {
                                            // errDesc is empty unless building dataObj failed, so
                                            // a failed or skipped server call usually returns an
                                            // empty desc.
                                            msg = errDesc;
                                        }
                                    } else {
                                        ret = -5046;
                                        msg = "读取加密数据失败:" + retResp.getSw12S();
                                    }
                                } else {
                                    ret = -5038;
                                    msg = "获取随机数异常:" + getRandom.getSw12S();
                                }

                            } else {
                                msg = "选择DF01应用失败" + selDF01.getSw12S();
                                ret = -5002;
                            }
                        }
                    } else {
                        msg = "车辆信息读取失败" + raedDFOBUInfo.getSw12S();
                        ret = -5046;
                    }

                } else {
                    msg = "选择3F00应用失败" + selMFInfo.getSw12S();
                    ret = -5002;
                }
            } else {//读取基本信息文件失败
                String withdrawFea_res_str = readTermInfo.getSw12S();
                logger.e("readBinary failed:%s", withdrawFea_res_str);
                ret = -5003;
                msg = CheckNFCStatus2Desc("读取基本信息文件失败:" + withdrawFea_res_str);
            }
        } else { //选择应用失败
            //判断响应内容。如果是6A82文件不存在报该卡不支持
            String select_pse_str = selectTermInfo.getSw12S();
            logger.e("选择应用 失败:%s", select_pse_str);
            msg = CheckNFCStatus2Desc(select_pse_str.equalsIgnoreCase("6A82") ? "该卡无法识别，目前仅支持山东ETC卡充值圈存"
                    : "选择应用失败,请重试:" + select_pse_str);
            ret = -5002;
        }
        try {
            jsonobject.put("result", ret);
            jsonobject.put("data", dataObj);
            jsonobject.put("desc", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null != mTag) {
            mTag.disconnect();
        }
        return jsonobject.toString();
    }
}
