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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card handler for NFC cards whose number starts with "37". Each public method connects, runs a
 * fixed APDU sequence, disconnects on every exit path, and returns a JSON string with "result" and
 * "desc".
 */
public class LuTongKa extends BaseCard implements SysConstant, SysTestParams, SDKResultCode {
    private String mCardNO;
    private int mCardType;
    private String mCardBalance;
    private Iso7816.Tag mTag = null;
    private IsoDep mIsoDep = null;
    private Logger logger = Logger.getLogger(LuTongKa.class);

    private int commMode_ = 0;

    @Override
    public String obuVehicleInfo(String param, XLResponseHandlerInterface xlResponseHandlerInterface) {
        JSONObject json = new JSONObject();
        // Stays -5046 when reading the vehicle file or the encrypted data fails, because those
        // branches set only desc.
        int code = -5046;
        String desc = "";
        JSONObject data = new JSONObject();
        JSONObject jsObj;

        //接入信息初始化
        try {
            jsObj = new JSONObject(param);
        } catch (JSONException e) {
            code = -5028;
            desc = "接入参数不合法";
            e.printStackTrace();
            try {
                json.put("result", code);
                json.put("data", data);
                json.put("desc", desc);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // mTag may still be null on this path, hence the check before disconnect.
            if (mTag != null) {
                mTag.disconnect();
            }
            return json.toString();
        }
        String obuType = jsObj.optString("obu_type");

        // The null check runs only in mode 0; in any other mode connect() is called on mTag
        // directly.
        if (commMode_ == 0) {
            if (mIsoDep == null || mTag == null) {
                logger.e("read mIsoDep or mTag is null, maybe the tag is not supported");
                code = -5014;
                desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                try {
                    json.put("result", code);
                    json.put("data", data);
                    json.put("desc", desc);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (mTag != null) {
                    mTag.disconnect();
                }
                return json.toString();
            }
        }
        try {
            mTag.connect();
        } catch (MyException e) {
            code = -5034;
            desc = e.getMessage();
            Log.e("connect card error:%s", e.toString());
            logger.e("connect card error:%s", e.getMessage());
            try {
                json.put("result", code);
                json.put("data", data);
                json.put("desc", desc);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (mTag != null) {
                mTag.disconnect();
            }
            return json.toString();
        }

        // This method uses type "1"; aCardPostPone and cardUnLock use "0".
        mTag.setType("1");
        Iso7816.Response response = null;

        //选择3F00应用
        byte[] cmd = Util.HexStringToByteArray("00A40000023F00");
        response = new Iso7816.Response(mTag.transceive(cmd));
        if (response.isOkey()) {
            // READ BINARY with P1 0x81: bit 8 set selects short file 1, offset 0, and Le 0x3B asks
            // for 59 bytes.
            cmd = Util.HexStringToByteArray("00B081003B");
            response = new Iso7816.Response(mTag.transceive(cmd));
            if (response.isOkey()) {
                String resp = response.toString();
                // Hex offsets are two characters per byte. Chars 20-36 are bytes 10-17 of the
                // 0x3B-byte read, and chars 0-8 are bytes 0-3, appended twice. That gives 16+8+8 =
                // 32 hex chars, and the response string must be at least 36 chars long.
                String obuSnNum = resp.substring(20, 36) + resp.substring(0, 8) + resp.substring(0, 8);

                // Only for the CG type; it is issued before DF01 is selected and the challenge is
                // read.
                if (obuType.equals("CG")) {
                    ObuBleHandler.getInstance().ObuSetSleepTime(300);
                }

                //选择DF01
                cmd = Util.HexStringToByteArray("00A4000002DF01");
                response = new Iso7816.Response(mTag.transceive(cmd));

                if (response.isOkey()) {
                    cmd = Util.HexStringToByteArray("0084000008");
                    response = new Iso7816.Response(mTag.transceive(cmd));
                    if (response.isOkey()) {
                        String challenge = response.toStringNoSW();
                        // Any other obu_type, including an absent one (optString gives ""), takes
                        // the 4F00 variant.
                        if (obuType.equals("SL") || obuType.equals("CG") || obuType.equals("WD")) {
                            // Lc 0x0A = 10 bytes: the 8-byte challenge from GET CHALLENGE (Le 08)
                            // plus the two trailing bytes. The challenge must therefore stay
                            // exactly 16 hex chars or the length byte no longer matches.
                            cmd = Util.HexStringToByteArray("00B400000A" + challenge + "3B00");
                        }else {
                            cmd = Util.HexStringToByteArray("00B400000A" + challenge + "4F00");
                        }
                        response = new Iso7816.Response(mTag.transceive(cmd));
                        if (response.isOkey()) {
                            String encryptData = response.toString();
                            // Drops the last 4 hex chars, the 2-byte status word, so only the card
                            // data is sent for checking.
                            encryptData = encryptData.substring(0, encryptData.length() - 4);
                            Log.e("obuSnNum", obuSnNum);
                            Log.e("secretInfo", encryptData);

                            String loadQryPlainRespInfo = null;
                            try {
                                loadQryPlainRespInfo = SDKBussinessApi.instance().vehicleInfoCheck(obuSnNum, encryptData);
                            } catch (Exception e) {
                                reportError("校验异常" + e.getMessage());
                            }

                            // A thrown exception above leaves the reply null, so it lands here as
                            // -1 as well.
                            if (TextUtils.isEmpty(loadQryPlainRespInfo)){
                                code = -1;
                            }else {
                                try {
                                    JSONObject respJson = new JSONObject(loadQryPlainRespInfo);
                                    code = respJson.optInt("result");
                                    // data is replaced only on result 0; any other result returns
                                    // the empty object with the server's desc.
                                    if (code == 0){
                                        data = new JSONObject(respJson.optString("data"));
                                    }
                                    desc = respJson.optString("desc");

                                } catch (JSONException e) {
                                    code = -1;
                                    e.printStackTrace();
                                }
                            }

                        }else {
                            desc = "读取加密数据失败:" + response.getSw12S();
                        }

                    }else {
                        desc = "获取随机数异常:" + response.getSw12S();
                        code = -5038;
                    }


                }else {
                    desc = "选择DF01应用失败" + response.getSw12S();
                    code = -5002;
                }

            } else {
                desc = "车辆信息读取失败" + response.getSw12S();
            }
        } else {
            desc = "选择3F00应用失败" + response.getSw12S();
            code = -5002;
        }

        try {
            json.put("result", code);
            json.put("data", data);
            json.put("desc", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mTag != null) {
            mTag.disconnect();
        }

        return json.toString();
    }

    @Override
    public String aCardPostPone(XLResponseHandlerInterface xlResponseHandlerInterface) {
        JSONObject json = new JSONObject();
        int code = -1;
        String desc = "";
        JSONObject data = new JSONObject();
        try {
            mTag.connect();
        } catch (MyException e) {
            code = -5034;
            desc = e.getMessage();
            Log.e("connect card error:%s", e.toString());
            logger.e("connect card error:%s", e.getMessage());
            try {
                json.put("result", code);
                json.put("desc", desc);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (mTag != null) {
                mTag.disconnect();
            }
            return json.toString();
        }


        // File 0x15 is read only after the application selected by DFI_PSE answers 9000.
        mTag.setType("0");
        Iso7816.Response response = mTag.selectByID(DFI_PSE);
        if (response.isOkey()) {
            response = mTag.readBinary(0x15);
            if (response.isOkey()) {
                String resp = response.toString();
                String sw12 = response.getSw12S();
                logger.e("readBinary ok:%s,(%s)", resp, sw12);


                byte[] data0d_4_5 = resp.substring(18, 20).getBytes();
                String bSaleFlag = StringTools.bcd2Str(data0d_4_5).substring(1, 2);


                // Byte 8 of file 0x15 is the card type. For example "17" parses to 23, which marks
                // an A card; any other value is treated as a B card and its balance is read.
                String cardTypeRes = resp.substring(16, 18);
                mCardType = Integer.parseInt(cardTypeRes, 16);
                if (mCardType == 23) {       // 表示A 卡
                    logger.i("这是一张鲁通A卡:%d", mCardType);
                    // A cards skip the balance query, so their balance is fixed at "0".
                    mCardBalance = "0";
                } else {
                    logger.i("这是一张鲁通B卡:%d", mCardType);
                    response = mTag.getBalance(true);
                    if (!response.isOkey()) {
                        String errmsg = response.getSw12S();

                        code = -5006;
                        desc = "查询余额失败";
                        try {
                            json.put("result", code);
                            json.put("desc", desc);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (mTag != null) {
                            mTag.disconnect();
                        }
                        return json.toString();
                    }
                    int balance = parseBalance(response);
                    // A negative value from parseBalance means the balance could not be decoded;
                    // this returns -5005 before any server call.
                    if (balance < 0) {
                        code = -5005;
                        logger.e("parseBalance:%d,%s", -5005, response.getBytes());
                        desc = "解析余额失败";

                        try {
                            json.put("result", code);
                            json.put("desc", desc);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (mTag != null) {
                            mTag.disconnect();
                        }
                        return json.toString();
                    }
                    mCardBalance = String.valueOf(balance);

                }

                // Bytes 10-19 of file 0x15, as 20 hex digits, form the card number; it is stored
                // even when the prefix check below rejects it.
                String cardNo = resp.substring(20, 40);
                mCardNO = cardNo;


                if (!cardNo.startsWith("37")) {
                    code = -5013;
                    logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", cardNo);
                    desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                } else {
                    String waste_sn = "";
                    // GET CHALLENGE for 4 bytes; the 8 hex chars without the status word are sent
                    // to the server with the card number.
                    byte[] challendData = mTag.transceive(Util.HexStringToByteArray("0084000004"));
                    Iso7816.Response challencResp = new Iso7816.Response(challendData);
                    if (challencResp.isOkey()) {
                        String challenge = challencResp.toStringNoSW();
                        int postFlag = -1;       //0-处理成功；1-处理失败
                        String list_mo = "";

                        try {
                            String loadQryPlainRespInfo = SDKBussinessApi.instance().cardPostPone(cardNo, challenge);

                            Log.e("loadQryPlainRespInfo", loadQryPlainRespInfo);
                            JSONObject obj = new JSONObject(loadQryPlainRespInfo);
                            code = obj.optInt("result");//响应码
                            // The server code and message are mirrored into data.
                            data.put("code", code);
                            desc = obj.optString("desc");
                            data.put("errmsg", desc);
                            // A non-zero server result returns here, so no write is attempted and
                            // no confirm is sent.
                            if (code != 0) {
                                try {
                                    json.put("result", code);
                                    json.put("desc", desc);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (mTag != null) {
                                    mTag.disconnect();
                                }
                                return json.toString();
                            }

                            JSONObject resData = new JSONObject(obj.optString("data"));
                            String apuData = resData.optString("apdu");
                            list_mo = resData.optString("list_no");
                            waste_sn = resData.optString("waste_sn");
                            // CLA 04 with UPDATE BINARY. P1 0x95 = 0x80|0x15 addresses file 0x15
                            // by short ID, P2 0x14 is offset 20, and Lc 0x0C means apdu must be 24
                            // hex chars.
                            byte[] postPoneData = mTag.transceive(Util.HexStringToByteArray("04D695140C" + apuData));
                            Iso7816.Response postPoneRes = new Iso7816.Response(postPoneData);
                            // 0 when the card accepted the write, 1 when it returned a non-9000
                            // status.
                            postFlag = postPoneRes.isOkey() ? 0 : 1;

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("LuTongka===", "解析A卡延期异常");
                        } catch (Exception e) {
                            String errDesc = "A卡延期异常:"+e.getMessage();
                            reportError(errDesc+":"+e.getMessage());
                            Log.e("LuTongka===", "A卡延期异常:"+e.getMessage());
                        }

                        try {
                            // Runs whenever the challenge was read, including after an exception
                            // above. In that case postFlag is still -1, and waste_sn and list_mo
                            // may be empty.
                            String loadQryPlainRespInfo = SDKBussinessApi.instance().cardPostPoneConfirm(waste_sn, list_mo, String.valueOf(postFlag), cardNo);
                            Log.e("loadQryPlainRespInfo1", loadQryPlainRespInfo);
                            JSONObject obj = new JSONObject(loadQryPlainRespInfo);
                            code = obj.optInt("result");//响应码
                            desc = obj.optString("desc");
                            // On success the server's desc is replaced with a fixed message.
                            if (code == 0) {
                                desc = "卡片延期成功!";
                            }

                        } catch (JSONException e) {
                            code = -1;
                            e.printStackTrace();
                            Log.e("LuTongka===", "解析A卡延期确认异常");
                            desc = "A卡延期确认解析异常";
                        } catch (Exception e) {
                            code = -1;
                            desc = "A卡延期确认异常:"+e.getMessage();
                            reportError(desc+":"+e.getMessage());
                            Log.e("LuTongka===", "A卡延期确认异常:"+e.getMessage());
                        }

                    } else {
                        code = -5038;
                        desc = "获取卡片随机数异常";
                    }
                }


            } else {
                String errmsg = response.getSw12S();

                logger.e("readBinary failed:%s", errmsg);
                code = -5003;
                // The message is passed through CheckNFCStatus2Desc before being returned.
                desc = CheckNFCStatus2Desc("读取基本信息文件失败:" + errmsg);
            }
        } else {
            String errmsg = response.getSw12S();

            logger.e("选择应用 失败:%s", errmsg);
            code = -5002;
            // 6A82 is the ISO 7816 "file not found" status, reported as an unsupported card rather
            // than a retry.
            if (errmsg.equalsIgnoreCase("6A82")) {
                desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
            } else {
                desc = "选择应用失败,请重试:" + errmsg;
            }
            desc = CheckNFCStatus2Desc(desc);
        }


        try {
            json.put("result", code);
            json.put("desc", desc);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mTag != null) {
            mTag.disconnect();
        }

        return json.toString();
    }

    @Override
    public String cardUnLock(XLResponseHandlerInterface xlResponseHandlerInterface) {
        // Used as the final desc when the card number lacks the "37" prefix, since that branch
        // does not set desc.
        String desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        // Starts at 0; every failing branch below overwrites it.
        int code = 0;
        try {
            mTag.connect();
        } catch (MyException e) {
            desc = e.getMessage();
            Log.e("connect card error:%s", e.toString());
            logger.e("connect card error:%s", e.getMessage());
            code = -5034;
            try {
                json.put("result", code);
                json.put("desc", desc);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (mTag != null) {
                mTag.disconnect();
            }
            return json.toString();
        }

        mTag.setType("0");
        Iso7816.Response response = mTag.selectByID(DFI_PSE);
        if (response.isOkey()) {
            response = mTag.readBinary(0x15);
            if (response.isOkey()) {
                String resp = response.toString();
                String sw12 = response.getSw12S();
                logger.e("readBinary ok:%s,(%s)", resp, sw12);


                byte[] data0d_4_5 = resp.substring(18, 20).getBytes();
                String bSaleFlag = StringTools.bcd2Str(data0d_4_5).substring(1, 2);


                String cardTypeRes = resp.substring(16, 18);
                mCardType = Integer.parseInt(cardTypeRes, 16);
                if (mCardType == 23) {       // 表示A 卡
                    logger.i("这是一张鲁通A卡:%d", mCardType);
                    mCardBalance = "0";
                } else {
                    logger.i("这是一张鲁通B卡:%d", mCardType);
                    response = mTag.getBalance(true);
                    if (!response.isOkey()) {
                        String errmsg = response.getSw12S();

                        code = -5006;
                        desc = "查询余额失败";
                        try {
                            json.put("result", code);
                            json.put("desc", desc);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (mTag != null) {
                            mTag.disconnect();
                        }
                        return json.toString();
                    }
                    int balance = parseBalance(response);
                    if (balance < 0) {
                        code = -5005;
                        logger.e("parseBalance:%d,%s", -5005, response.getBytes());
                        desc = "解析余额失败";

                        try {
                            json.put("result", code);
                            json.put("desc", desc);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (mTag != null) {
                            mTag.disconnect();
                        }
                        return json.toString();
                    }
                    mCardBalance = String.valueOf(balance);

                }

                String cardNo = resp.substring(20, 40);
                mCardNO = cardNo;


                if (!cardNo.startsWith("37")) {
                    code = -5013;
                    logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", cardNo);
                } else {
                    byte[] challendData = mTag.transceive(Util.HexStringToByteArray("0084000004"));
                    Iso7816.Response challencResp = new Iso7816.Response(challendData);
                    if (challencResp.isOkey()) {
                        String challenge = challencResp.toStringNoSW();

                        try {
                            String loadQryPlainRespInfo = SDKBussinessApi.instance().cardUnLock(cardNo, challenge);

                            Log.e("loadQryPlainRespInfo", loadQryPlainRespInfo);
                            JSONObject obj = new JSONObject(loadQryPlainRespInfo);
                            code = obj.optInt("result");//响应码
                            data.put("code", code);
                            desc = obj.optString("desc");
                            data.put("errmsg", desc);
                            // The server's apdu is sent to the card as-is; only a result of 0
                            // leads to a card command.
                            if (code == 0) {
                                JSONObject resData = new JSONObject(obj.optString("data"));
                                Log.e("data=====", resData.toString());
                                String pinStr = resData.optString("apdu");
                                byte[] bPinStr = this.mTag.transceive(Util.HexStringToByteArray(pinStr));
                                Iso7816.Response pinRes = new Iso7816.Response(bPinStr);

                                if (!pinRes.isOkey()) {
                                    // Card rejected the unlock APDU: result becomes 1 and desc
                                    // carries the status word.
                                    code = 1;
                                    desc = "解pin失败:" + pinRes.getSw12S();
                                } else {
                                    desc = "解pin成功";
                                }
                            }
                        } catch (JSONException e) {
                            // Any parse failure of the server reply ends as -1, whatever code was
                            // set before.
                            code = -1;
                            e.printStackTrace();
                            Log.e("LuTongka===", "解析鲁通卡解锁异常");
                            desc = "解析异常";
                        } catch (Exception e) {
                            code = -1;
                            desc = "鲁通卡解锁异常:"+e.getMessage();
                            reportError(desc+":"+e.getMessage());
                            Log.e("LuTongka===", "鲁通卡解锁异常:"+e.getMessage());
                        }


                    } else {
                        // Without a challenge no server call is made.
                        code = -5038;

                        desc = "获取卡片随机数异常";
                    }
                }


            } else {
                String errmsg = response.getSw12S();

                logger.e("readBinary failed:%s", errmsg);
                code = -5003;
                desc = CheckNFCStatus2Desc("读取基本信息文件失败:" + errmsg);
            }
        } else {
            String errmsg = response.getSw12S();

            logger.e("选择应用 失败:%s", errmsg);
            code = -5002;
            if (errmsg.equalsIgnoreCase("6A82")) {
                desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
            } else {
                desc = "选择应用失败,请重试:" + errmsg;
            }
            desc = CheckNFCStatus2Desc(desc);
        }


        try {
            json.put("result", code);
            json.put("desc", desc);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mTag != null) {
            mTag.disconnect();
        }

        return json.toString();
    }


}
