/*
 * Drives a Bluetooth card reader through the ZFmPosCmd instance tied to the device address.
 * transceive passes APDUs through and, when the reader answers 1101, authenticates with the random
 * value and device key that setRandom and setDevVerKey must have stored first. seekCard with a
 * handler runs an AutoReadTimerTask on a one-thread scheduled executor until stopSeekCard shuts it
 * down. connect, isConnected and seekCard() each check card status and then reboot the reader.
 * Data encryption and decryption go to Jni.
 */
package com.soldavan.cardsdk.impl;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.soldavan.cardsdk.AutoReadTimerTask;
import com.soldavan.cardsdk.CardManager;
import com.soldavan.cardsdk.Iso7816;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.config.SysConstant;
import com.zfmpos.command.ZFmPosCmd;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ZFBltReader implements ICardCommTech {

    private Logger logger = Logger.getLogger(ZFBltReader.class);

    private ZFmPosCmd mPosCmd;
    private String devCertNo = null;
    private ScheduledExecutorService execSeekCard = null;
    private AutoReadTimerTask mAutoReadTask = null;
    private String mDevKey;
    // setRandom后赋值
    private String mRandom = "";
    private boolean isSG = true;

    /**
     * A null device leaves mPosCmd null; of the methods shown, only getDevId checks for that.
     */
    public ZFBltReader(BluetoothDevice dev) {
        if (dev != null)
            mPosCmd = ZFmPosCmd.getInstance(dev.getAddress());
    }

    @Override
    public byte[] transceive(byte[] reqData) {
        // The reader writes up to 256 bytes here and the reply length into repLen.
        byte[] repData = new byte[256];
        byte[] repLen = new byte[2];
        try {
            int result;
            // Each 1101 answer uses up one authentication, whether it succeeds or throws, so the
            // APDU is sent at most twice and null comes back after that.
            int continuousAuth = 2;
            do {
                result = mPosCmd.ZF_ReadOrWriteCard(reqData, reqData.length, repData, repLen);
                if (result == 0) {
                    int comm_resp_len;
                    // repLen is a big-endian 16-bit count, so {0x00, 0x12} means 18 bytes are
                    // copied out.
                    comm_resp_len = ((repLen[0] & 0xFF) << 8) | (repLen[1] & 0xFF);
                    logger.i("apdu resp len:%d", comm_resp_len);
                    byte[] resp = new byte[comm_resp_len];
                    System.arraycopy(repData, 0, resp, 0, comm_resp_len);
                    return resp;
                } else if (result == 1101) {
                    logger.i("APDU需要认证...%d", result);
                    // 获取鉴权因子
                    if (TextUtils.isEmpty(mDevKey)) {
                        // With no device key there is no authentication attempt, and the error
                        // response goes back straight away.
                        return Iso7816.Response.ERROR_NOKEY;
                    }
                    byte[] rnd = Util.HexStringToByteArray(mRandom);
                    // Only the first 8 hex characters, 4 bytes, of the key are used, so a key must
                    // have at least 8 characters.
                    byte[] devKey = Util.HexStringToByteArray(mDevKey.substring(0,8));
                    try{
                        result = mPosCmd.ZF_IntAuthDev(rnd, rnd.length, devKey);
                        if (result != 0){
                            logger.e("认证失败...%d", result);
                            return Iso7816.Response.ERROR_AUTH;
                        }
                        logger.i("认证成功...%d", result);
                        // After a successful authentication the loop sends the same APDU again.
                        continuousAuth -= 1;
                    }catch (Exception e){
                        e.printStackTrace();
                        continuousAuth -= 1;
                        if (continuousAuth <= 0){
                            return null;
                        }
                    }

                } else {
                    logger.e("APDU透传失败：%d", result);
                    return Iso7816.Response.ERROR_TRANS;
                }
            }while (continuousAuth > 0);
        } catch (Exception e) {
            // Exceptions outside the inner catch, such as from hex parsing or the key substring,
            // map to ERROR_EXCEPT.
            return Iso7816.Response.ERROR_EXCEPT;
        }

        // Reached when the reader still answers 1101 after the second authentication: the count
        // falls from 2 to 1 to 0 and the loop ends.
        return null;
    }

    @Override
    public void setTimeOut(int timeout) {
    }

    @Override
    public int seekCard(final int timeout, XLResponseHandlerInterface handler) {
        logger.i("ZFReader seekCard start...");
        String msg = "";
        int code = -1;
        if (handler == null) {//参数UI回调处理对象不能为空
            code = -1;
            msg = "the arg handler is null, please check";
        } else if (CardManager.getTagID() != 33) {
            code = -1;
            msg = "please init tech tag first, please check";
        } else {
            // A previous executor that has not terminated yields -2; stopSeekCard sets the field
            // to null, which allows a restart.
            if (execSeekCard != null && !execSeekCard.isTerminated()) {
                code = -2;
                msg = "the Scheduled seekCard Task is running??";
            } else {
                execSeekCard = Executors.newScheduledThreadPool(1);
                if (mAutoReadTask == null) {
                    code = 0;
                    msg = "";
                    mAutoReadTask = new AutoReadTimerTask(handler);
                    try {
                        // The first run comes 500 ms after scheduling, and each later run starts
                        // 900 ms after the previous one ends.
                        this.execSeekCard.scheduleWithFixedDelay(mAutoReadTask, 500L, 900L,
                                TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        code = -4;
                        e.printStackTrace();
                        msg = e.getMessage();
                    }
                } else {
                    code = -3;
                    msg = "the mAutoReadTask is not null ,is running??";
                }
            }
        }
        // Any nonzero code goes to the handler as a Response string with the code and message;
        // with no handler it is only logged.
        if (code != 0) {
            logger.e(msg);
            if (handler != null) {
                Response loadRes = new Response();
                loadRes.setResult(code);
                loadRes.setDesc(msg);
                handler.sendFailureMessage(loadRes.toString());
            }
        }
        logger.i("ZFReader seekCard end...");
        return code;
    }

    @Override
    public int stopSeekCard() {
        // Clearing the task lets the next seekCard build a new one, and shutdown stops further
        // scheduled runs.
        mAutoReadTask = null;
        if (this.execSeekCard != null && !this.execSeekCard.isTerminated()) {
            this.execSeekCard.shutdown();
            this.execSeekCard = null;
        }
        return 0;
    }

    @Override
    public int seekCard() {
        // Returns 1 when card status and reboot both give 0, 9 when the reboot fails, and 0 when
        // the status check fails.
        if (mPosCmd.ZF_CheckCardStauts() == 0) {
            if (mPosCmd.ZF_CardReaderReboot() == 0) {
                return 1;
            } else {
                return 9;
            }
        }
        return 0;
    }

    @Override
    public int open() {
        return 0;
    }

    @Override
    public void close() {

    }

    @Override
    public int connect() throws MyException {
        // Succeeds under the same two checks as seekCard(); every other outcome throws with the
        // putCardTips text.
        if (mPosCmd.ZF_CheckCardStauts() == 0) {
            if (mPosCmd.ZF_CardReaderReboot() == 0) {
                return 0;
            } else {
                throw new MyException("请正确插入鲁通卡");
            }
        }
        throw new MyException("请正确插入鲁通卡");
    }

    @Override
    public void disconnect() {

    }

    @Override
    public boolean isConnected() {
        // Short-circuit evaluation means the reader is rebooted only when the card status is 0, so
        // each call can reboot it.
        if (mPosCmd.ZF_CheckCardStauts() == 0 &&
                mPosCmd.ZF_CardReaderReboot() == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String enCryptData(byte type,String fixedHeader) {
        // The type argument is ignored; the header and its length go to Jni.
        return Jni.EncryptNetReq(fixedHeader,fixedHeader.length());
    }

    @Override
    public String deCryptData(byte type,String netRsp) throws MyException{
        return Jni.DecryptNetResp(netRsp,netRsp.length());
    }

    @Override
    public String getDevId() {
        String devid = "";
        try {
            byte[] DevModel;
            byte[] DevId;

            DevModel = new byte[13];
            DevId = new byte[13];
            byte[] Mode = new byte[17];
            byte[] Version = new byte[17];
            if (mPosCmd == null) {
                logger.e("ZF pos is null");
                return "";
            }
            int result = mPosCmd.ZF_GetDevInfo(DevId, DevModel, Mode, Version);
            if (result == 0) {
                // The first byte is a length prefix, and only 12 is accepted; the next 12 bytes
                // are decoded with the platform default charset.
                if (DevId[0] != 12) {
                    return "";
                }
                byte[] tempId = new byte[12];
                System.arraycopy(DevId, 1, tempId, 0, 12);
                devid = new String(tempId);
                logger.i("ZF DevId:%s", devid);
                return devid;
            }
        } catch (Exception e) {
        }
        return devid;
    }

    @Override
    public String getObuId() {
        return null;
    }

    @Override
    public String getSign() {
        return null;
    }

    @Override
    public int getTechTagID() {
        return SysConstant.TECH_TAG_ZF_BLT;
    }

    @Override
    public String putCardTips() {
        return "请正确插入鲁通卡";
    }

    @Override
    public String reputCardTips() {
        return "检测不到卡片，请插卡";
    }

    @Override
    public int setDevVerKey(String devKey) {
        // An empty or null key is rejected with -1 and leaves the previous key in place.
        if (TextUtils.isEmpty(devKey)){
            return -1;
        }
        mDevKey = devKey;
        return 0;
    }

    @Override
    public int setRandom(String random) {
        mRandom = random;
        return 0;
    }

    @Override
    public String getMac() {
        return null;
    }

    @Override
    public int setType(String type) {
        return 0;
    }

    @Override
    public int queryPlungerStatus() {
        return 0;
    }

    @Override
    public int setDevType(boolean isSG) {
        this.isSG = isSG;
        return 0;
    }
}
