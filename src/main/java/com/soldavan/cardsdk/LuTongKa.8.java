package com.soldavan.cardsdk;

import android.os.SystemClock;
import com.soldavan.cardsdk.bean.CardBean;
import com.soldavan.cardsdk.config.SDKResultCode;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.config.SysTestParams;
import com.soldavan.cardsdk.utils.StringTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuTongKa extends BaseCard implements SysConstant, SysTestParams, SDKResultCode {
    private Logger logger = Logger.getLogger(LuTongKa.class);

    private String mCardBalance;
    private int mCardType;//卡类型

    private Iso7816.Tag mTag = null;
    private int seekCardTimeOut = 30// 30是默认值
    ;
    /**
     * This is set from samID_from_app in handleLoadFailed and used there to reject a card with a
     * different number.
     */
    private String mCardNOFromApp = "";// 应用侧传给我的卡号，用来校验即将读取到的卡号是否一致

    /**
     * 读取交易记录
     *
     * @return
     */
    @Override
    public synchronized String readTansaction() {
        // This stays the result when record reading fails partway.
        int func_ret = -5043;
        String desc = "";
        String status = "9000";
        JSONArray jsonArray;

        JSONObject oResult = new JSONObject();
        jsonArray = new JSONArray();
        JSONObject statusJSON = new JSONObject();

        String strCmd, strTemp;
        byte[] out_cmd;
        Iso7816.Response response;
        done:
        {
            try {
                mTag.connect();
            } catch (Exception e) {
                if (null != mTag && mTag.getID()==0) {
                    desc = "请移开卡片重新贴置于NFC感应区";
                }else {
                    desc = mTag.putCardTips();
                }
                logger.e("寻卡异常2");
                func_ret = -5034;
                break done;
            }
            mTag.setType("0");
            // 执行SELECTING操作
            response = mTag.selectByID(DFI_PSE);
            if (!response.isOkey()) {// 选择应用失败
                status = response.getSw12S();
                desc = "选择应用失败，请重试:" + status;
                if (status.equalsIgnoreCase("6A82")) {
                    desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                }
                func_ret = -5002;
                desc = CheckNFCStatus2Desc(desc);
                break done;
            }
            // 执行读取基本文件操作
            response = mTag.readBinary(0x15); // 0x15:10101B
            if (!response.isOkey()) {
                status = response.getSw12S();
                desc = "读取基本文件失败:" + status;
                logger.e("readBinary failed:%s", status);
                func_ret = -5003;
                break done;
            }

            String basicBalance = response.toString();
            // 对基本信息进行解析
            status=response.getSw12S();
            // Card type is byte 8 of the basic file (hex characters 16-17). Type 0x17 is the A
            // card, whose balance is not queried and is reported as "0".
            mCardType=Integer.parseInt(basicBalance.substring(16, 18), 16);
            boolean isCreditCard=(mCardType==0x17);
            if(!isCreditCard){//取出余额
                logger.i("这是一张鲁通B卡:%d",mCardType);
                response = mTag.getBalance(true);
                if (!response.isOkey()) {
                    status = response.getSw12S();
                    desc = "查询余额失败";
                    func_ret = -5006;
                    break done;
                }
                int iNewBalance = parseBalance(response);
                if (iNewBalance < 0) {
                    logger.e("parseBalance:%d,%s", -5005, response.getBytes());
                    status = "9000";
                    func_ret = -5005;
                    desc = "解析余额失败";
                    break done;
                }
                mCardBalance = String.valueOf(iNewBalance);
                status = "9000";
            }else {
                mCardBalance="0";
                logger.i("这是一张鲁通A卡:%d",mCardType);
            }
            // 验证密码
            String verifyType = StringTools.bcd2Str(basicBalance.substring(18, 20).getBytes()).substring(1,2);
            // Only "1" and "4" trigger a PIN check, each with its own verify command. Any other
            // value goes straight to reading records.
            if (verifyType.equals("1")) {// PIN验证
                response = mTag.verify_old();
                if (!response.isOkey()) {
                    status=response.getSw12S();
                    logger.e("verify pin failed:%s", status);
                    short sw1sw2 = response.getSw12();
                    // SW 63Cx means a wrong PIN with x tries left, so 63C2 gives 2. 6983 means the
                    // PIN is blocked.
                    if ((sw1sw2 & 0xFFF0) == 0x63C0) {
                        int remain = sw1sw2 & 0x0F;
                        desc = String.format("PIN校验失败,剩余%d次机会", remain);
                    } else if (status.equals("6983")) {
                        desc = "PIN被锁定，请尽快联系客服";
                    } else {
                        desc = "PIN校验失败，请联系客服:" + status;
                    }
                    func_ret = -5011;
                    break done;
                }
            }else if (verifyType.equals("4")) {// PIN验证
                response = mTag.verify1();
                if (!response.isOkey()) {
                    status=response.getSw12S();
                    logger.e("verify pin failed:%s", status);
                    short sw1sw2 = response.getSw12();
                    if ((sw1sw2 & 0xFFF0) == 0x63C0) {
                        int remain = sw1sw2 & 0x0F;
                        desc = String.format("PIN校验失败,剩余%d次机会", remain);
                    } else if (status.equals("6983")) {
                        desc = "PIN被锁定，请尽快联系客服";
                    } else {
                        desc = "PIN校验失败，请联系客服:" + status;
                    }
                    func_ret = -5011;
                    break done;
                }
            }
            int i = 1;
            while (true) {// 循环取50条记录
                String offsetStr = i<0x10 ? "0"+Integer.toHexString(i) : Integer.toHexString(i);
                // READ RECORD by number: P1 is the record number as two hex digits and P2 0xC4
                // selects short file identifier 0x18 with record-number addressing, Le 00. Record
                // 5 gives "00B205C400".
                strCmd = "00B2" + offsetStr + "C400";
                out_cmd = Util.HexStringToByteArray(strCmd);
                out_cmd = mTag.transceive(out_cmd);
                response = new Iso7816.Response(out_cmd);
                // 6A83 (record not found) is let through so that it ends the loop as a normal
                // finish; any other failure leaves func_ret at its initial -5043.
                if (!response.isOkey() && !response.getSw12S().endsWith("6A83")) {
                    desc = "获取交易记录异常";
                    break;
                }
                strTemp = Util.ByteArrayToHexString(response.data);
                status = response.getSw12S();

                // A record starting with five FF bytes is unwritten, so reading ends here with
                // success.
                if (strTemp.startsWith("FFFFFFFFFF")) { // 未查到相关记录
                    desc = "查询成功";
                    func_ret = 0;
                    break;
                }

                if (status.endsWith("6A83")) {// 记录查询完成
                    desc = "记录查询完成或未查询到相关记录";
                    func_ret = 0;
                    break;
                }

                // i is incremented before parsing, so after record 50 is stored i is 51 and the
                // check below ends the loop. At most 50 records are returned.
                i++;
                // 解析记录
                JSONObject jObject = new JSONObject();
                try {
                    jObject.put("overdraw_money",
                            Integer.parseInt(strTemp.substring(0 + 4, 6 + 4), 16));
                    jObject.put("pay_money",
                            Integer.parseInt(strTemp.substring(6 + 4, 14 + 4), 16));
                    jObject.put("pay_kind", strTemp.substring(14 + 4, 16 + 4));
                    jObject.put("card_type", mCardType);

                    // Everything up to character 32 is dropped, so bytes 10-15 are skipped and
                    // pay_date is the next 7 bytes, kept as 14 unparsed hex characters.
                    strTemp = strTemp.substring(28 + 4, strTemp.length());

                    jObject.put("pay_date", strTemp.substring(0, 14));

                    jsonArray.put(jObject);

                } catch (JSONException e) {
                    desc = "获取交易记录异常" + e.toString();
                    e.printStackTrace();
                    break;
                }
                if (i > 50) {
                    func_ret = 0;
                    break;
                }
            }
        }
        // result is 0 on success, otherwise the code of the failing step. data holds the records
        // read so far, even when a later record fails.
        try {
            oResult.put("result", func_ret);
            statusJSON.put("status", status);
            oResult.put("data", jsonArray);
            oResult.put("desc", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mTag.disconnect();
        return oResult.toString();
    }

    /**
     * 设置寻卡超时
     *
     * @param seekCardTimeOut 取值1-120,单位：秒，默认30秒
     */
    @Override
    public synchronized void setSeekCardTime(int seekCardTimeOut) {
        // Values of 0 or less are ignored, and values above 120 are capped at 120.
        if (seekCardTimeOut>0) {
            if (seekCardTimeOut>120) {
                this.seekCardTimeOut=120;
            }else {
                this.seekCardTimeOut=seekCardTimeOut;
            }
        }
    }

    /**
     * Recovery after an interrupted load. It waits for the same card to be presented again, then
     * confirms the load either by the prevent-draw command or by the balance. Returns 0 with
     * balance and TAC set on model, -5016 when the balance is unchanged, 9406 when the card
     * reports it, and 5000 on timeout or any other outcome.
     */
    @Override
    public int handleLoadFailed(CardBean model, String card_Balance,
                                int old_card_Balance, int load_amount, String tac, String load_amount_hex,
                                String samID_from_app, XLResponseHandlerInterface handler)
            throws MyException {
        logger.e("开始异常处理程序，卡内旧余额:%d,圈存金额:%d", old_card_Balance, load_amount);
        mCardNOFromApp = samID_from_app;
        Iso7816.Response response;

        String strTemp;

        String cardNO;

        int iLoadAmount = 0;

        int status = 5000;
        // count is decremented before it is shown, so the first tip shows the full timeout, 30
        // with the default.
        int count = seekCardTimeOut + 1;// +1:因为进入循环首先数字--
        boolean first = false;
        boolean need_PutCard_tips = false;
        while (true) {
            try {
                try {
                    mTag.connect();
                } catch (MyException e) {
                    // 寻卡失败由下面的连接状态判断处理
                }
                if (!mTag.isConnected())// 断开了
                {
                    // A wrong card was seen on an earlier pass. Once it is taken away, the user
                    // gets a fresh full countdown to present the right one.
                    if (need_PutCard_tips) {// 说明之前数秒的尝试没有寻到卡，所以要重新超时时间
                        count = seekCardTimeOut;
                        need_PutCard_tips = false;
                        first = false;
                    }
                    count--;
                    handler.sendPrgressMessage(
                            160,
                            mTag.reputCardTips() + " " + count + "秒");
                    if (count < 0) {// 放卡超时
                        logger.e("用户放卡超时");
                        handler.sendPrgressMessage(
                                161, "");
                        break;
                    }
                    SystemClock.sleep(1000);
                    // This marks that the card was lost, so that on reconnect the 162 tip is sent
                    // and the countdown restarts.
                    first = true;
                } else {// 连接上了
                    if (first) {
                        handler.sendPrgressMessage(
                                162, "正在进行校验，请勿动卡片");
                        count = seekCardTimeOut;
                        first = false;
                    }
                    // 重新选择1001位应用
                    response = mTag.selectByID(DFI_PSE);
                    if (!response.isOkey()) {
                        String resp_sw12 = response.getSw12S();
                        logger.e("防拔流程重新选择1001失败:%s", resp_sw12);
                        if (resp_sw12.equalsIgnoreCase("6A82")) {// 非鲁通卡或处于异常状态圈存
                            // 的卡 6A82
                            count--;
                            String tips = "该卡无法识别，目前仅支持鲁通卡充值圈存" + ", "
                                    + count + "秒";
                            handler.sendPrgressMessage(
                                    160, tips);
                            if (count > 0) {// 用户改换了卡
                                need_PutCard_tips = true;
                                continue;
                            }
                            break;
                        } else {// 通信失败
                            if (count < 0) {// 放卡超时
                                logger.e("用户放卡超时");
                                handler.sendPrgressMessage(
                                        161, "");
                                break;
                            }
                            count--;
                            handler.sendPrgressMessage(
                                    160,
                                    mTag.reputCardTips() + " " + count + "秒");
                            continue;
                        }
                    }
                    // 执行读基本信息文件
                    response = mTag.readBinary(0x15); // 0x15:10101B
                    if (!response.isOkey()) {
                        String resp_sw12 = response.getSw12S();
                        logger.e("防拔流程重新读取基本信息文件失败:%s", resp_sw12);
                        // 执行余额查询
                        response = mTag.getBalance(true);
                        int iBalanceRet = parseBalance(response);
                        if (iBalanceRet < 0) {
                            if (count < 0) {// 放卡超时
                                logger.e("用户放卡超时");
                                handler.sendPrgressMessage(
                                        161, "");
                                break;
                            }
                            count--;
                            handler.sendPrgressMessage(
                                    160,
                                    mTag.reputCardTips() + " " + count + "秒");
                            continue;
                        }
                        // 验证余额是否增加
                        if (iBalanceRet != (old_card_Balance + load_amount)) {
                            if (iBalanceRet == old_card_Balance) {
                                // 未增加
                                logger.e("查询余额并未增加：%d--%d", iBalanceRet,
                                        old_card_Balance);
                                return -5016;
                            }
                            break;
                        } else {
                            // 圈存成功
                            logger.i("卡片余增加,%d:%d,圈存成功", iBalanceRet,
                                    (old_card_Balance + load_amount));
                            // The balance is zero-padded to 10 digits, so 1500 becomes
                            // "0000001500".
                            model.setCardBalance(String.format("%010d",
                                    iBalanceRet));
                            model.setTAC(tac);
                            return 0;
                        }
                    } else {
                        // 执行防拔操作
                        logger.e("防拔流程readBinary ok:%s", response.getSw12S());
                        // Characters 20-39 of the basic file hex are 10 bytes. They must start
                        // with 0x37, and the last 8 bytes (16 hex characters) are the card number
                        // compared with samID_from_app.
                        strTemp = response.toString().substring(20, 20 + 20);
                        if (!strTemp.startsWith("37")) {// 不是通卡
                            count--;
                            String tips = "该卡无法识别，请放置鲁通卡 " + count + "秒";
                            logger.e("该卡无法识别，目前仅支持鲁通卡充值圈存:%s", strTemp);
                            handler.sendPrgressMessage(
                                    160, tips);
                            if (count > 0) {
                                need_PutCard_tips = true;
                                SystemClock.sleep(1000);
                                continue;
                            }
                            break;
                        } else {
                            cardNO = strTemp.substring(4);
                        }

                        if (!cardNO.equals(mCardNOFromApp)) {
                            count--;
                            String tips = "请放置刚才操作的鲁通卡 " + count + "秒";
                            logger.e("圈存卡号不一致,之前卡号:%s,现在卡号:%s",
                                    mCardNOFromApp, cardNO);
                            handler.sendPrgressMessage(
                                    160, tips);
                            if (count > 0) {
                                need_PutCard_tips = true;
                                SystemClock.sleep(1000);
                                continue;
                            }

                            break;
                        }
                        // 防拔,以防没有查询到余额
                        iLoadAmount = Integer.parseInt(load_amount_hex, 16);
                        response = mTag.preventDraw(iLoadAmount);
                        if (response.isOkey()) {
                            strTemp = response.toStringNoSW();
                            // The command data must be 8 bytes, and the TAC is its last 4 bytes.
                            // On success the balance is set to old plus load, not read back from
                            // the card.
                            if (strTemp.length() == 16) {
                                tac = strTemp.substring(8, 8 + 8);
                                logger.i("防拔指令返回TAC:%s", tac);
                                model.setTAC(tac);
                                // 圈存成功
                                model.setCardBalance(String.format("%010d",
                                        old_card_Balance + load_amount));
                                return 0;
                            } else {
                                logger.e("防拔指令9000但是没有数据失败:%s",
                                        response.getSw12S());
                                if (count < 0) {// 放卡超时
                                    logger.e("用户放卡超时");
                                    handler.sendPrgressMessage(
                                            161, "");
                                    break;
                                }
                                count--;
                                handler.sendPrgressMessage(
                                        160,
                                        mTag.reputCardTips() + " " + count + "秒");
                                continue;
                            }
                        } else {
                            if (response.getSw12S().equals("9406")) {
                                logger.e("防拔指令9406");
                                // 9406 is returned to the caller as is, without a balance check.
                                return 9406;
                            }
                            logger.e("防拔指令失败:%s,查询余额是否增加",
                                    response.getSw12S());
                            response = mTag.getBalance(true);
                            int iBalanceRet = parseBalance(response);
                            if (iBalanceRet < 0) {// 没有拔卡，但是没有查到余额
                                if (count < 0) {// 放卡超时
                                    logger.e("用户放卡超时");
                                    handler.sendPrgressMessage(
                                            161, "");
                                    break;
                                }
                                count--;
                                handler.sendPrgressMessage(
                                        160,
                                        mTag.reputCardTips() + " " + count + "秒");
                                continue;
                            }
                            // 验证余额是否增加
                            if (iBalanceRet != (old_card_Balance + load_amount)) {
                                if (iBalanceRet == old_card_Balance) {
                                    // 未增加
                                    logger.e("查询余额并未增加：%d--%d", iBalanceRet,
                                            old_card_Balance);
                                    return -5016;
                                }
                                break;
                            } else {
                                // 圈存成功
                                logger.i("卡片余增加,%d:%d,圈存成功", iBalanceRet,
                                        (old_card_Balance + load_amount));
                                model.setCardBalance(String.format("%010d",
                                        iBalanceRet));
                                model.setTAC(tac);
                                return 0;
                            }
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (count < 0) {// 放卡超时
                    logger.e("用户放卡超时");
                    handler.sendPrgressMessage(161, "");
                    break;
                }
                count--;
                String tips = mTag.reputCardTips() + " " + count + "秒";
                handler.sendPrgressMessage(160, tips);
                // This is cleared so that, if the card is still connected on the next pass, the
                // countdown carries on instead of restarting.
                first = false;
                continue;
            }
        }
        logger.i("-----圈存异常处理结束----:%d", status);
        return status;
    }
    /**
     * 卡片未连接时改用放卡提示
     *
     * @param desc
     * @return
     */
    private String CheckNFCStatus2Desc(String desc) {
        // Whatever getID returns, a disconnected tag yields the put-card tip and a connected one
        // keeps desc. Any exception yields the generic re-present tip.
        try {
            if (mTag != null) {
                if (mTag.getID() == 0) {
                    if (!mTag.isConnected()) {
                        desc = mTag.putCardTips();
                    }
                }else {
                    if (!mTag.isConnected()) {
                        return mTag.putCardTips();
                    }
                }
            }
            return desc;
        } catch (Exception e) {
            logger.e("CheckNFCStatus2Desc excepion:%s", e.getMessage());
            return "请移开卡片重新贴置于NFC感应区";
        }
    }

}
