/*
 * Adapts an ACS USB smart-card reader, handed in by the caller, to the ICardCommTech interface,
 * using slot 0 for every reader call. connect() and isConnected() power the card through the
 * Reader, and connect() also sets the protocol. transceive() exchanges APDUs and follows a 61xx
 * status with one GET RESPONSE. seekCard(int, handler) reads the card at once if one is ready,
 * then installs a state-change listener that repeats the read whenever the card state changes to a
 * readable one; stopSeekCard() clears that listener. Reading runs through
 * CardSDK.offlineReadCard(), whose JSON result field picks the handler's success or failure
 * message. The Reader must already be opened.
 */
package com.soldavan.cardsdk.impl;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Iso7816;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.config.SysConstant;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 龙杰读卡器适配
 */

public class LjAcsUsbTech implements ICardCommTech {
    private Logger logger = Logger.getLogger(LjAcsUsbTech.class);
    /**
     * Slot index passed to every power, setProtocol, getState and transmit call in this class.
     */
    private final int SOLTNUM = 0;
    private Reader mReader;
    private boolean isSG = true;

    /**
     * Names for card states, looked up by the state value when building log text.
     */
    private static final String[] stateStrings = {"Unknown", "Absent", "Present", "Swallowed", "Powered", "Negotiable", "Specific"};

    public LjAcsUsbTech(Reader reader) {
        mReader = reader;
    }

    @Override
    public int connect() throws MyException {
        try {
            // The MyException thrown here is not a ReaderException, so it propagates past the
            // outer catch unchanged. The method therefore either returns 0 or throws.
            if (!mReader.isOpened()) {
                logger.e("should open reader first");
                throw new MyException("请先链接读卡器");
            }
            // 2: 热复位
            mReader.power(SOLTNUM, 2);
            try {
                // A failure in protocol selection is rethrown as MyException carrying only the
                // original message.
                int activeProtocol = mReader.setProtocol(SOLTNUM, 1);
                logger.i("龙杰设置APDU协议:%d", activeProtocol);
                return 0;
            } catch (Exception e) {
                throw new MyException(e.getMessage());
            }
        } catch (ReaderException e) {
            e.printStackTrace();
            logger.e("连接卡片异常:%s", e.getMessage());
            throw new MyException(e.getMessage());
        }
    }

    @Override
    public void disconnect() {
        // Failures to power the card down are only logged, so disconnect never throws.
        try {
            // 0: 下电
            mReader.power(SOLTNUM, 0);
        } catch (ReaderException e) {
            e.printStackTrace();
            logger.e("卡片下电异常:%s", e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        if (!mReader.isOpened()) {
            logger.e("should open reader first");
            return false;
        }
        // Out-of-range states are clamped to CARD_UNKNOWN before the switch, so they count as not
        // connected.
        int state = mReader.getState(SOLTNUM);
        logger.i("State:%s", stateStrings[state]);
        if (state < Reader.CARD_UNKNOWN || state > Reader.CARD_SPECIFIC) {
            state = Reader.CARD_UNKNOWN;
        }
        switch (state) {
            case Reader.CARD_UNKNOWN:
            case Reader.CARD_ABSENT:
                return false;
            // A card that is merely present gets powered here as a side effect, so true means the
            // card was successfully powered or was already specific or negotiable; any other
            // in-range state falls to default and also counts as connected.
            case Reader.CARD_PRESENT:
                try {
                    mReader.power(SOLTNUM, 2);
                } catch (ReaderException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            case Reader.CARD_SPECIFIC:
            case Reader.CARD_NEGOTIABLE:
                return true;
            default:
                logger.e("default state:%d", state);
                return true;

        }
    }

    @Override
    public int stopSeekCard() {
        // Clearing the listener ends the automatic reads that seekCard(int, handler) set up.
        mReader.setOnStateChangeListener(null);
        return 0;
    }

    @Override
    public void setTimeOut(int TimeOut) {
    }

    @Override
    public int setRandom(String RandomNumber) {
        return 0;
    }

    @Override
    public String getObuId() {
        return null;
    }

    @Override
    public String getDevId() {
        return "";
    }

    @Override
    public String getSign() {
        return null;
    }

    @Override
    public String getMac() {
        return null;
    }

    @Override
    public String reputCardTips() {
        return "检测不到卡片，请正确插入鲁通卡";
    }

    @Override
    public String putCardTips() {
        return "请正确插入鲁通卡";
    }

    @Override
    public int queryPlungerStatus() {
        return 0;
    }

    @Override
    public int getTechTagID() {
        return SysConstant.TECH_TAG_USB_LJ_ACS;
    }

    @Override
    public int setType(String Type) {
        return 0;
    }

    @Override
    public int setDevType(boolean isSG) {
        this.isSG = isSG;
        return 0;
    }

    @Override
    public int setDevVerKey(String DevVerKey) {
        return 0;
    }

    @Override
    public int seekCard(final int Time, final XLResponseHandlerInterface handler) {
        if (!mReader.isOpened()) {
            logger.e("should open reader first");
            return -1;
        }
        // The current state is handled once immediately; later changes are handled by the listener
        // registered below.
        int state = mReader.getState(SOLTNUM);
        if (state < Reader.CARD_UNKNOWN || state > Reader.CARD_SPECIFIC) {
            state = Reader.CARD_UNKNOWN;
        }

        switch (state) {
            case Reader.CARD_UNKNOWN:
            case Reader.CARD_ABSENT:
                // 提示插卡
                handler.sendPrgressMessage(176, "请插卡");
                break;
            // After a successful power-up, control deliberately falls through into the reading
            // cases; only a power failure breaks out with a re-insert prompt.
            case Reader.CARD_PRESENT:
                try {
                    mReader.power(SOLTNUM, 2);
                } catch (ReaderException e) {
                    // 提示重新插卡
                    handler.sendPrgressMessage(176, "卡片放置有误，请重新插卡");
                    break;
                }
            case Reader.CARD_SPECIFIC:
            case Reader.CARD_NEGOTIABLE:
                logger.i("开始读卡...");
                handler.sendStartMessage();
                // The result is parsed as JSON, and optInt treats a missing result field as 0. For
                // example, {"result":3} goes to sendFailureMessage, while {"data":"x"} goes to
                // sendSuccessMessage. A null or empty result and unparsable text both produce a
                // fixed failure JSON.
                String result = CardSDK.instance().offlineReadCard();
                if (result != null && !result.equals("")){
                    try {
                        JSONObject obj = new JSONObject(result);
                        if (obj.optInt("result") != 0){
                            logger.i("调用新的回调函数处理...");
                            handler.sendFailureMessage(result);
                        }else {
                            logger.i("调用新的回调函数处理...");
                            handler.sendSuccessMessage(result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        logger.e("解析返回结果JSON异常:%s", result);
                        handler.sendFailureMessage("{\"result\":-1,\"desc\":'解析结果异常',\"data\":''}");
                    }

                }else{
                    logger.i("调用新的回调函数处理...");
                    handler.sendFailureMessage("{\"result\":-1,\"desc\":'返回数据为空',\"data\":''}");
                }
                break;
            default:
                break;
        }

        // Set after the immediate check whatever its outcome, and it stays active until
        // stopSeekCard() clears it, so each later insertion triggers a full read on the listener's
        // thread.
        mReader.setOnStateChangeListener(new Reader.OnStateChangeListener() {
            @Override
            public void onStateChange(int slotNum, int preState, int currState) {
                // Both states are clamped before they index stateStrings, so an unexpected value
                // is logged and handled as unknown.
                if (preState < Reader.CARD_UNKNOWN || preState > Reader.CARD_SPECIFIC) {
                    preState = Reader.CARD_UNKNOWN;
                }
                if (currState < Reader.CARD_UNKNOWN || currState > Reader.CARD_SPECIFIC) {
                    currState = Reader.CARD_UNKNOWN;
                }

                // Create output string
                String outputString = "Slot " + slotNum + ": "
                        + stateStrings[preState] + " -> "
                        + stateStrings[currState];

                switch (currState) {
                    case Reader.CARD_UNKNOWN:
                    case Reader.CARD_ABSENT:
                        // 提示插卡
                        logger.i("未寻到卡...");
                        handler.sendPrgressMessage(176, "请插卡");
                        break;
                    case Reader.CARD_PRESENT:
                        // On power failure the method returns right after logging the transition,
                        // so the shared log line at the end does not run.
                        try {
                            mReader.power(SOLTNUM, 2);
                        } catch (ReaderException e) {
                            // 提示重新插卡
                            handler.sendPrgressMessage(176, "卡片放置有误，请重新插卡");
                            logger.i("reader state:%s", outputString);
                            return;
                        }
                    // Unlike the immediate check in seekCard, CARD_SWALLOWED here also triggers a
                    // read, and a present card that powers up successfully falls through to it as
                    // well.
                    case Reader.CARD_SWALLOWED:
                    case Reader.CARD_SPECIFIC:
                    case Reader.CARD_NEGOTIABLE:
                        logger.i("开始读卡...");
                        handler.sendStartMessage();
                        String result = CardSDK.instance().offlineReadCard();
                        if (result != null && !result.equals("")){
                            try {
                                JSONObject obj = new JSONObject(result);
                                if (obj.optInt("result") != 0){
                                    logger.i("调用新的回调函数处理...");
                                    handler.sendFailureMessage(result);
                                }else {
                                    logger.i("调用新的回调函数处理...");
                                    handler.sendSuccessMessage(result);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                logger.e("解析返回结果JSON异常:%s", result);
                                handler.sendFailureMessage("{\"result\":-1,\"desc\":'解析结果异常',\"data\":''}");
                            }

                        }else{
                            logger.i("调用新的回调函数处理...");
                            handler.sendFailureMessage("{\"result\":-1,\"desc\":'返回数据为空',\"data\":''}");
                        }
                        break;
                    default:
                        break;
                }
                logger.i("reader state:%s", outputString);
            }
        });
        return 0;
    }

    @Override
    public byte[] transceive(byte[] Command) {
        byte[] byPass = Command;
        byte[] command;
        byte[] response;
        try {

            ByteBuffer bfOut = null;
            // Transmit APDU
            int responseLength;
            // Fixed 300-byte receive buffer; only the first responseLength bytes are copied out
            // below.
            response = new byte[300];
            try {
                // For commands longer than 5 bytes, only the header plus Lc data bytes are sent,
                // with Lc read unsigned from byte 4. For example, a 9-byte command with byte 4 =
                // 0x03 is cut to 8 bytes, dropping the trailing Le. A command shorter than 5 + Lc
                // makes the copy throw, and the outer catch returns ERROR_EXCEPT2.
                if (byPass.length > 5) {
                    int modle = ((int) byPass[4]) & 0x00ff;
                    int len = 5 + modle;
                    command = new byte[len];
                    System.arraycopy(byPass, 0, command, 0, len);
                    responseLength = mReader.transmit(SOLTNUM,
                            command, command.length, response,
                            response.length);
                } else {
                    responseLength = mReader.transmit(SOLTNUM,
                            byPass, byPass.length, response,
                            response.length);
                }
            } catch (ReaderException e) {
                e.printStackTrace();
                return Iso7816.Response.ERROR_EXCEPT;
            }
            byte[] temp = new byte[responseLength];
            System.arraycopy(response, 0, temp, 0, responseLength);
            logger.i("apdu 1(%d):%s", responseLength, Util.ByteArrayToHexString(temp));
            Iso7816.Response resp = new Iso7816.Response(temp);
            // A success status returns the trimmed response. A 61xx status sends one ISO 7816 GET
            // RESPONSE (00 C0 00 00 with Le = SW2), and its reply replaces the response as
            // received, even if it is another 61xx. Any other status is returned unchanged so the
            // caller can read the status word.
            if (resp.isOkey()) {
                response = temp;
            } else if (resp.getSw12S().startsWith("61")) {
                bfOut = ByteBuffer.allocate(5);
                bfOut.put((byte) 0x00).put((byte) 0xC0).put((byte) 0x00)
                        .put((byte) 0x00).put(resp.getSw2());
                response = new byte[300];
                try {
                    responseLength = mReader.transmit(SOLTNUM,
                            bfOut.array(), bfOut.array().length, response,
                            response.length);
                } catch (ReaderException e) {
                    e.printStackTrace();
                    return Iso7816.Response.ERROR_EXCEPT1;
                }
                temp = new byte[responseLength];
                System.arraycopy(response, 0, temp, 0, responseLength);
                response = temp;
            } else {
                response = temp;
            }
        } catch (Exception e1) {
            // Any other exception, such as the array copy above failing, is reported as
            // ERROR_EXCEPT2 instead of being thrown.
            return Iso7816.Response.ERROR_EXCEPT2;
        }
        return response;
    }

    @Override
    public int seekCard() {
        // Returns -2 if the reader is closed. It returns 1 for present, swallowed, specific or
        // powered cards, and 0 otherwise, including CARD_NEGOTIABLE, which reaches default.
        if (!mReader.isOpened()) {
            logger.e("should open reader first");
            return -2;
        }
        int state = mReader.getState(SOLTNUM);
        logger.i("State:%s", stateStrings[state]);
        if (state < Reader.CARD_UNKNOWN || state > Reader.CARD_SPECIFIC) {
            state = Reader.CARD_UNKNOWN;
        }

        switch (state) {
            case Reader.CARD_UNKNOWN:
            case Reader.CARD_ABSENT:
                return 0;
            case Reader.CARD_PRESENT:
            case Reader.CARD_SWALLOWED:
            case Reader.CARD_SPECIFIC:
            case Reader.CARD_POWERED:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public String enCryptData(byte flag, String data) {
        // Encryption is delegated to native code, with the character count of data as the length.
        return Jni.EncryptNetReq(data, data.length());
    }

    @Override
    public String deCryptData(byte flag, String data) throws MyException {
        return Jni.DecryptNetResp(data, data.length());
    }

    @Override
    public int open() {
        return 0;
    }

    @Override
    public void close() {

    }
}
