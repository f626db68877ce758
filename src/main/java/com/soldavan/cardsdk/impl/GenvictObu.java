/*
 * Adapts a vehicle on-board unit to the ICardCommTech interface, choosing old-device or new-device
 * behaviour from the isNewDev flag that getDevId sets from the reported version. transceive wraps
 * each card APDU in a length-prefixed frame, passes it to ObuInterface.transCommand and extracts
 * the card reply from the returned buffer. For new devices the key from setDevVerKey and the
 * random value from setRandom must be set before connect, because connect runs the device
 * authentication whose result gates every later transceive. Card seeking runs either through the
 * old device's card-check listener or through a single-threaded scheduled executor. Message
 * encryption, decryption and signing go through native Jni calls, combined on old devices with OBU
 * signing or private-key decryption.
 */
package com.soldavan.cardsdk.impl;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.recharge.ObuInterface;
import com.android.recharge.sd.SDObuInterface;
import com.genvict.bluetooth.manage.BleApi;
import com.genvict.bluetooth.manage.OnCardCheckListener;
import com.soldavan.cardsdk.AutoReadTimerTask;
import com.soldavan.cardsdk.CardManager;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Iso7816;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.bean.EtcCardBean;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.utils.StringTools;

import etc.obu.data.DeviceInformation;
import etc.obu.data.SysInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GenvictObu implements ICardCommTech {
    /**
     * Every device operation goes through this instance: framing commands, reset, signing,
     * private-key decryption and device information queries.
     */
    private ObuInterface mObuInterface = null;
    private Logger logger = Logger.getLogger(GenvictObu.class);
    private String mDevVerID = "";
    /**
     * Latch set only by a successful exDevAuth; once true, later connect calls skip authentication
     * for the life of this object.
     */
    private volatile boolean isHadAuthed = false;
    //gv a2 初始化
    private boolean isA2OK = false;
    //金溢扩展认证结果
    //-10: 金溢扩展认证，密钥为空
    //-11: 金溢扩展认证，金溢扩展认证，重置返回异常
    //-12: 金溢扩展认证，MAC为空
    //0: 成功
    //大于0:认证返回的错误
    private int mExAuthResult = -1;
    //私钥
    private String mDevKey = "";
    //随机数
    private String mRandom = "";
    //-1:获取失败
    private int plungerStatus = -1;
    /**
     * Non-null while a new-device seek is scheduled; newDevSeekCard refuses to start a second seek
     * while this executor exists and is not terminated.
     */
    private ScheduledExecutorService execSeekCard = null;
    private AutoReadTimerTask mAutoReadTask = null;
    /**
     * These three codes mirror the negative values listed above mExAuthResult and are returned by
     * exDevAuth without calling the device.
     */
    private final int ERR_RESET_NO_KEY = -10;
    private final int ERR_RESET_AUTH = -11;
    private final int ERR_RESET_NO_MAC = -12;

    /**
     * transceive picks the frame prefix from this value: "0" selects one prefix and any other
     * string the other.
     */
    private String mType = "0";//0: tactive type 1: cpu type
    /**
     * Filled once in the constructor from QryReaderInfo; getMac reads it as a hexadecimal number.
     */
    private String obuMac = "";

    //老设备是否电动车
    private boolean isSG = true;//默认电动车
    //金溢适配老设备类
    private SDObuInterface sdObuInterface;

    /**
     * Starts false and becomes true only through getDevId (version 200 or above) or setNewDevFlag;
     * transceive, seekCard, connect and the crypto methods all branch on it, so getDevId should
     * run before them.
     */
    private volatile boolean isNewDev ;

    /**
     * Flags are reset before doA2 runs, so doA2 returns true here without sending anything because
     * isNewDev is still false; the device's unit id is queried right away into obuMac.
     */
    public GenvictObu(ObuInterface mObuInterface) {
        this.mObuInterface = mObuInterface;
        sdObuInterface = SDObuInterface.getInstance();
        sdObuInterface.initialize(CardSDK.getInstance().getAppContext());
        //默认是老的，非新的,即默认包装
        isNewDev = false;
        isA2OK = false;
        isHadAuthed = false;
        doA2();
        getOBUMAC();
    }

    /**
     * Overrides the version-based detection done in getDevId, switching every later branch to the
     * chosen device family.
     */
    public void setNewDevFlag(boolean isNew){
        isNewDev = isNew;
    }

    /**
     * Returns the card's reply APDU, an Iso7816 error response, or null when the input is empty or
     * has an odd hex length.
     */
    @Override
    public byte[] transceive(byte[] data) {
        String hexCmd = Util.ByteArrayToHexString(data);
        if (TextUtils.isEmpty(hexCmd) || hexCmd.length() % 2 != 0) {
            logger.e("transceive cmd is invalid:%s", hexCmd);
            return null;
        }

        //新设备认证失败返回错误
        if (isNewDev){
            // New devices refuse to talk to the card until exDevAuth has recorded 0; mExAuthResult
            // starts at -1, so calls before a successful connect always return an error.
            if(mExAuthResult != 0){
                // A missing key is reported first, ahead of the negative and positive
                // authentication codes.
                if (TextUtils.isEmpty(mDevKey)) return Iso7816.Response.ERROR_NOKEY;

                if (mExAuthResult < 0){
                    return Iso7816.Response.ERROR_AUTH;
                }
                // A positive device code becomes two bytes: 27266 gives "6A82" and bytes 0x6A
                // 0x82; a code above 0xFFFF, such as 0x12345, is cut to its first four hex digits,
                // "1234".
                String hexErrCode = String.format("%04X", mExAuthResult);
                if (hexErrCode.length() > 4) {
                    hexErrCode = hexErrCode.substring(0, 4);
                }
                byte[] errCode = Util.HexStringToByteArray(hexErrCode);
                if (errCode == null)
                    return Iso7816.Response.ERROR_AUTH2;
                return errCode;
            }
        }
        // The whole device reply, header included, is written into this fixed 390-byte buffer.
        byte[] respBuf = new byte[390];
        StringBuilder icCmdBuilder;
        if (mType.equals("0")) {
            icCmdBuilder = new StringBuilder("A300");
        } else {
            icCmdBuilder = new StringBuilder("A120");
        }
        StringBuilder bodyCmdBuilder = new StringBuilder("80");
        // The body length counts the "01" byte, the APDU length byte and the APDU; for a 5-byte
        // APDU it is 7.
        int bodyCmdLen = data.length + 2;
        String bodyCmdLenStr;
        int bodylenBytes;
        // Up to 255 the length takes one byte, otherwise two; bodylenBytes then decides the marker
        // byte in the long form.
        if (bodyCmdLen <= 255) {
            bodyCmdLenStr = String.format("%02X", bodyCmdLen);
            bodylenBytes = 1;
        } else {
            bodyCmdLenStr = String.format("%04X", bodyCmdLen);
            bodylenBytes = 2;
        }
        String apduLenStr = String.format("%02X", data.length);
        // Below 128 the length byte follows "80" directly; from 128 a marker byte 128 plus the
        // length byte count comes first.
        if (bodyCmdLen < 128) {
            bodyCmdBuilder.append(bodyCmdLenStr);
            bodyCmdBuilder.append("01");
            bodyCmdBuilder.append(apduLenStr);
            bodyCmdBuilder.append(hexCmd);
        } else {
            // Example: a 200-byte APDU gives length 202 ("CA") and marker 0x81, so the body is 80
            // 81 CA 01 C8 followed by the 200 APDU bytes, 205 bytes in all.
            int tlvTag = 128 + bodylenBytes;
            bodyCmdBuilder.append(String.format("%02X", tlvTag));
            bodyCmdBuilder.append(bodyCmdLenStr);
            bodyCmdBuilder.append("01");
            bodyCmdBuilder.append(apduLenStr);
            bodyCmdBuilder.append(hexCmd);
        }

        // Counts body bytes as half the hex length; for the 5-byte APDU the body is 80 07 01 05
        // plus 5 bytes, so 9.
        short bodyCmdLen2 = (short) (bodyCmdBuilder.toString().length() / 2);
        logger.i("cmd total len:%d", bodyCmdLen2);
        //小端模式
        ByteBuffer cmdLen = ByteBuffer.allocate(2);
        // The body length goes out least significant byte first, so 9 becomes "0900" and the frame
        // is prefix, "0900", body, 13 bytes for the 5-byte example.
        cmdLen.order(ByteOrder.LITTLE_ENDIAN);
        cmdLen.asShortBuffer().put(bodyCmdLen2);
        String hexCmdLen = Util.ByteArrayToHexString(cmdLen.array());
        logger.i("小端模式len:%s", hexCmdLen);
        icCmdBuilder.append(hexCmdLen);
        icCmdBuilder.append(bodyCmdBuilder.toString());
        String icCmd = icCmdBuilder.toString();
        logger.i("ic cmd:%s", icCmd);
        byte[] apdu = Util.HexStringToByteArray(icCmd);
        byte[] icResp ;
        try {
            // Any exception from the device call is turned into ERROR_EXCEPT instead of
            // propagating to the caller.
            mObuInterface.transCommand(false, (byte) 0, apdu, apdu.length, respBuf);
            if (respBuf == null || respBuf.length < 2) {
                logger.e("transceive resp is invalid");
                return Iso7816.Response.ERROR_INVALID;
            }
        }catch (Exception e){
            logger.e("transceive resp is exception:%s" ,e.getMessage());
            return Iso7816.Response.ERROR_EXCEPT;
        }



        int sw = respBuf[1];
        hexCmd = Util.ByteArrayToHexString(respBuf);

        // Bytes 3 and 4 hold a little-endian reply length that is only logged; the APDU length
        // itself is taken from byte 8.
        byte[] hexCmdLenArray = new byte[2];
        hexCmdLenArray[0] = respBuf[3];
        hexCmdLenArray[1] = respBuf[4];
        ByteBuffer wrapped = ByteBuffer.wrap(hexCmdLenArray);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        short realCmdLen = wrapped.getShort();


        // The length byte is signed, so only values 0 to 127 pass the next check; a byte of 0x90
        // reads as -112 and yields ERROR_INVALID.
        byte realApduLen = respBuf[8];
        logger.i("resp cmd len:%d, real apdu len:%d", realCmdLen, realApduLen);
        if (realApduLen < 0 || realApduLen > respBuf.length - 9) {
            logger.e("transceive resp is invalid");
            return Iso7816.Response.ERROR_INVALID;
        }
        icResp = new byte[realApduLen];
        // The card reply starts at offset 9; for a length byte of 10 the bytes at offsets 9 to 18
        // are returned.
        System.arraycopy(respBuf, 9, icResp, 0, realApduLen);
        hexCmd = Util.ByteArrayToHexString(icResp, realApduLen);
        logger.i("real ic resp:%s", hexCmd);

        return icResp;
    }

    /**
     * Internal variant used by the signing and encryption paths: type 0 selects the same prefix as
     * transceive, any other type a different one, and the auth gate skips the empty-key check.
     */
    private byte[] tranceive(int type, byte[] data) {
        String hexCmd = Util.ByteArrayToHexString(data);
        if (TextUtils.isEmpty(hexCmd) || hexCmd.length() % 2 != 0) {
            logger.e("transceive cmd is invalid:%s", hexCmd);
            return null;
        }
        
        //新设备认证失败返回错误
        if (isNewDev){
            if(mExAuthResult != 0){
                if (mExAuthResult < 0){
                    return Iso7816.Response.ERROR_AUTH;
                }
                String hexErrCode = String.format("%04X", mExAuthResult);
                if (hexErrCode.length() > 4) {
                    hexErrCode = hexErrCode.substring(0, 4);
                }
                byte[] errCode = Util.HexStringToByteArray(hexErrCode);
                if (errCode == null)
                    return Iso7816.Response.ERROR_AUTH2;
                return errCode;
            }
        }
        byte[] respBuf = new byte[390];
        StringBuilder icCmdBuilder;
        if (type == 0) {
            icCmdBuilder = new StringBuilder("A300");
        } else {
            icCmdBuilder = new StringBuilder("A400");
        }

        StringBuilder bodyCmdBuilder = new StringBuilder("80");
        int bodyCmdLen = data.length + 2;
        String bodyCmdLenStr;
        int bodylenBytes;
        if (bodyCmdLen <= 255) {
            bodyCmdLenStr = String.format("%02X", bodyCmdLen);
            bodylenBytes = 1;
        } else {
            bodyCmdLenStr = String.format("%04X", bodyCmdLen);
            bodylenBytes = 2;
        }
        String apduLenStr = String.format("%02X", data.length);
        if (bodyCmdLen < 128) {
            bodyCmdBuilder.append(bodyCmdLenStr);
            bodyCmdBuilder.append("01");
            bodyCmdBuilder.append(apduLenStr);
            bodyCmdBuilder.append(hexCmd);
        } else {
            int tlvTag = 128 + bodylenBytes;
            bodyCmdBuilder.append(String.format("%02X", tlvTag));
            bodyCmdBuilder.append(bodyCmdLenStr);
            bodyCmdBuilder.append("01");
            bodyCmdBuilder.append(apduLenStr);
            bodyCmdBuilder.append(hexCmd);
        }

        short bodyCmdLen2 = (short) (bodyCmdBuilder.toString().length() / 2);
        logger.i("cmd total len:%d", bodyCmdLen2);
        //小端模式
        ByteBuffer cmdLen = ByteBuffer.allocate(2);
        cmdLen.order(ByteOrder.LITTLE_ENDIAN);
        cmdLen.asShortBuffer().put(bodyCmdLen2);
        String hexCmdLen = Util.ByteArrayToHexString(cmdLen.array());
        logger.i("小端模式len:%s", hexCmdLen);
        icCmdBuilder.append(hexCmdLen);
        icCmdBuilder.append(bodyCmdBuilder.toString());
        String icCmd = icCmdBuilder.toString();
        logger.i("ic cmd:%s", icCmd);
        byte[] apdu = Util.HexStringToByteArray(icCmd);
        // Unlike transceive this call is not wrapped in try/catch, so a device exception reaches
        // the caller, and invalid replies return null instead of an Iso7816 error.
        mObuInterface.transCommand(false, (byte) 0, apdu, apdu.length, respBuf);

        if (respBuf == null || respBuf.length < 2) {
            logger.e("transceive resp is invalid");
            return null;
        }

        int sw = respBuf[1];
        hexCmd = Util.ByteArrayToHexString(respBuf);

        byte[] hexCmdLenArray = new byte[2];
        hexCmdLenArray[0] = respBuf[3];
        hexCmdLenArray[1] = respBuf[4];
        ByteBuffer wrapped = ByteBuffer.wrap(hexCmdLenArray);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        short realCmdLen = wrapped.getShort();


        byte realApduLen = respBuf[8];
        logger.i("resp cmd len:%d, real apdu len:%d", realCmdLen, realApduLen);
        // The same offset-9 layout and 0 to 127 length rule apply as in transceive.
        if (realApduLen < 0 || realApduLen > respBuf.length - 9) {
            logger.e("transceive resp is invalid");
            return null;
        }
        byte[] icResp = new byte[realApduLen];
        System.arraycopy(respBuf, 9, icResp, 0, realApduLen);
        hexCmd = Util.ByteArrayToHexString(icResp, realApduLen);
        logger.i("real ic resp:%s", hexCmd);

        return icResp;
    }

    @Override
    public int seekCard(int seachType, XLResponseHandlerInterface handler) {

        if (!isNewDev){
            logger.i("金溢老设备寻卡...");
            // The listener callback reports status 0 as a progress message asking for a card and
            // any other status as a card present, which triggers a full read.
            mObuInterface
                    .startCardCheckListener(
                            true,
                            1000,
                            new OnCardCheckListener() {

                                @Override
                                public void onStatusChange(int iStatus) {
                                    if (iStatus == 0) {
                                        XLResponseHandlerInterface responseHandler = handler;
                                        responseHandler.sendPrgressMessage(176, "请插卡");
                                    } else {
                                        XLResponseHandlerInterface responseHandler = handler;
                                        responseHandler.sendStartMessage();

                                        try {
                                            EtcCardBean cardBean = new EtcCardBean();
                                            // The card is read through CardSDK, which goes back
                                            // into this class's transceive, so the read runs on
                                            // the listener's callback thread.
                                            int res = CardSDK.getInstance().readCard(cardBean);
                                            // Only a readCard result of 0 is sent as success with the
                                            // filled bean; any other value is reported as a failure.
                                            if (res == 0) {
                                                responseHandler.sendSuccessMessage(cardBean);
                                            } else {
                                                Response response = new Response();
                                                response.setResult(res);
                                                response.setDesc("读卡异常");
                                                responseHandler.sendFailureMessage(response.toString());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            responseHandler.sendFailureMessage
                                                    ("{\"result\":-" +
                                                            "1,\"desc\":'读卡异常，请稍后重试',\"data\":''}");
                                        }
                                    }
                                }
                            });
            return 0;
        }

        logger.i("金溢新设备寻卡...");
        return newDevSeekCard(seachType, handler);
    }

    //新设备寻卡
    private int newDevSeekCard(final int seachType,
                      final XLResponseHandlerInterface handler) {
        // Returns 0 when the periodic read task is scheduled; -1 for a null handler or wrong tech
        // tag, -2 if a seek executor is still running, -3 if a task object already exists, -4 if
        // scheduling threw. Failures are also sent to the handler when it is not null.
        logger.i("GVReader seekCard start...");

        int result = -1;
        String reason = "";

        // The do-while(false) lets each check break out to the single error-reporting block below.
        do {
            if (handler == null) {
                result = -1;
                reason = "the arg handler is null, please check";
                break;
            }
            // The tag must equal the value getTechTagID returns, so CardManager has to be set to
            // this technology first.
            if (CardManager.getTagID() != SysConstant.TECH_TAG_GENVICT_REARVIEW) {
                result = -1;
                reason = "please init tech tag first, please check";
                break;
            }

            if (this.execSeekCard != null && !this.execSeekCard.isTerminated()) {
                result = -2;
                reason = "the Scheduled seekCard Task is running??";
                break;
            }

            execSeekCard = Executors.newScheduledThreadPool(1);

            // mAutoReadTask is cleared only by newStopSeekCard, so stopSeekCard must run before a
            // second seek can succeed.
            if (this.mAutoReadTask == null) {
                this.mAutoReadTask = new AutoReadTimerTask(handler);

                try {
                    // The task first runs 500 ms after scheduling, then 900 ms after each run
                    // finishes, so runs never overlap on the single thread.
                    execSeekCard.scheduleWithFixedDelay(this.mAutoReadTask, 500, 900, TimeUnit.MILLISECONDS);
                    result = 0;
                    reason = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    result = -4;
                    reason = e.getMessage();
                }
            } else {
                result = -3;
                reason = "the mAutoReadTask is not null ,is running??";
            }

        } while (false);

        if (result != 0) {
            logger.e(reason);
            Response response = new Response();
            response.setResult(result);
            response.setDesc(reason);
            if (handler != null) {
                handler.sendFailureMessage(response.toString());
            }
        }

        logger.i("GVReader seekCard end...");
        return result;
    }


    /**
     * Both device families stop through the new-device path; the old-device card-check listener is
     * not stopped here.
     */
    @Override
    public int stopSeekCard() {
        Log.e("lallalala" , "" + isNewDev);
        return newStopSeekCard();
    }

    //新设备停止寻卡
    public  int newStopSeekCard(){

            // Clearing the task first lets a later seek create a new one even when no executor
            // exists; the method always returns 0.
            mAutoReadTask = null;
            if (execSeekCard == null || execSeekCard.isTerminated())
                    return 0;
            // By default shutdown cancels the periodic task's future runs; nulling the field lets
            // the next seek pass its running check.
            execSeekCard.shutdown();
            execSeekCard = null;
            return 0;

    }

    /**
     * Returns 1 when the card reset succeeds and 0 on failure or any exception, with new and old
     * devices using different reset calls.
     */
    @Override
    public int seekCard() {
        try {
            if(isNewDev){
                int ret = mObuInterface.ModuleReset((byte) 0);
                if (ret == 0) {
                    Log.e("RESET" , "复位成功:" + ret);
                    return 1;
                } else {
                    Log.e("RESET" , "复位失败:" + ret);
                    return 0;
                }
            }else{
                // Old devices fall through to return 1 after a successful reset.
                if(!BleApi.IccReset()) {
                    logger.e("复位失败");
                    return 0;
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            return 0;

        }
        return 1;
    }

    //初始化相关A2指令:采用ICReset指令
    //return true : a2指令执行成功
    //return false ：a2指令执行失败
    private boolean doA2() {
        // Returns true without doing anything for old devices or once the reset has succeeded; a
        // failed reset leaves isA2OK false so the next call retries it.
        boolean bRet = true;
        if (!isNewDev) return bRet;
        if (!isA2OK) {
            bRet = mObuInterface.iccReset();
            if (bRet) {
                logger.i("A2指令执行成功");
                isA2OK = true;
            } else {
                logger.e("A2指令执行失败");
            }
        }

        return bRet;
    }

    //获取设备MAC
    private void getOBUMAC(){
        // SysInfo is filled in place by QryReaderInfo, and its unit id becomes obuMac for getMac.
        SysInfo sysInfo = new SysInfo();
        mObuInterface.QryReaderInfo(sysInfo);
        obuMac = sysInfo.getObuId();
    }

    //金溢set证书特有流程之设备认证系统
    //实现调用connect接口自动认证
    //返回0: 成功或本身不需要认证
    //返回其它认证失败
    private int exDevAuth() {

        //返回值定义
        //-10: 金溢扩展认证，密钥为空
        //-11: 金溢扩展认证，重置返回异常
        //-12： 金溢扩展认证，MAC为空
        int result = -1;

        // Old devices and already-authenticated ones succeed without a device call, so repeated
        // connect calls authenticate only once.
        if(!isNewDev) return 0;
        if (isHadAuthed) return 0;

        // The UUID string is overwritten by mRandom a few lines below, so the value sent to the
        // device is always the one from setRandom.
        UUID randomuuid = UUID.randomUUID();
        String randomStr = randomuuid.toString().replaceAll("-", "");
        String deckey = "";

        if (TextUtils.isEmpty(mDevKey)) {
            return ERR_RESET_NO_KEY;
        }

        try {
            // Only the first eight characters of the key are sent; a key shorter than eight throws
            // here and the method returns -1 without touching mExAuthResult.
            deckey = mDevKey.substring(0, 8);
            randomStr = mRandom;
            Log.e("randomStr=====",randomStr);
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
        if (TextUtils.isEmpty(deckey)) {
            return ERR_RESET_NO_MAC;
        }

        try {
            // The first argument is the random value's byte count, its hex length halved; a
            // 16-character value gives 8.
            result = mObuInterface.intAuthDev(randomStr.length()/2, randomStr, deckey);
            if (result == 0) {
                Log.e("AUTH" , "设备认证系统成功:" + result);
                // Only this branch and the next set mExAuthResult, so the early returns above
                // leave it at its previous value, -1 initially, and transceive keeps refusing.
                isHadAuthed = true;
                mExAuthResult = 0;
            } else {
                Log.e("AUTH" , "设备认证系统失败:" + result);
                isHadAuthed = false;
                mExAuthResult = result;
            }
        } catch (Exception e) {

        }
        return result;
    }

    @Override
    public void close() {

    }

    /**
     * The authentication result is not checked here; connect always returns 0 and a failure
     * surfaces later when transceive returns an error.
     */
    @Override
    public int connect() throws MyException {

        exDevAuth();

        return 0;
    }


    @Override
    public void disconnect() {

    }

    @Override
    public int getTechTagID() {
        // newDevSeekCard compares CardManager's current tag with this value before scheduling.
        return SysConstant.TECH_TAG_GENVICT_REARVIEW;
    }

    @Override
    public boolean isConnected() {
        // Always reports connected, regardless of authentication or device state.
        return true;
    }

    @Override
    public int open() {

        return 0;
    }

    //返回签名后的数据
    public String getSignData() {

        //选择ESAM
        byte[] cmd2 = Util.HexStringToByteArray("00A4000002DF0A");
        // The select reply is only logged; signing goes ahead even if it is null.
        byte[] cmd2resp = tranceive(1, cmd2);
        logger.i("选择ESAM DF0A:%s", Util.ByteArrayToHexString(cmd2resp));

        // The first 38 characters of the certificate are converted to BCD; the result is only
        // logged here, and a shorter certificate throws StringIndexOutOfBoundsException.
        String certASCII = mObuInterface.GetCert().substring(0, 38);
        byte[] certNoBCD = certASCII.getBytes();
        byte[] bytes3 = StringTools.ASCII_To_BCD(certNoBCD, certNoBCD.length);
        String certNo = new String(bytes3);
        logger.i("证书号:%s", certNo);
        //随机数
        long getRandomStart = System.currentTimeMillis();
        long getRandomEnd = System.currentTimeMillis();
        logger.i("取种子时长 : %d ms", getRandomEnd - getRandomStart);
        String random = mRandom;
        logger.i("random : %s", random);
        // mRandom's characters are turned into a hex string and then into bytes, and those bytes
        // are signed rather than the string itself.
        random = StringTools.bcd2Str(random.getBytes());
        byte[] randombyte = Util.HexStringToByteArray(random);
        // The full 128-byte buffer is hex-encoded after signing, giving 256 hex characters
        // whatever length the device wrote.
        byte[] sigResult = new byte[128];
        logger.i("签名原数据 : %s(%d)", random, randombyte.length);
        int ret = mObuInterface.GetDataSign(randombyte, randombyte.length, sigResult);
        // A non-zero device result yields an empty string rather than an exception.
        if (ret != 0) {
            return "";
        }
        String signData = Util.ByteArrayToHexString(sigResult);
        logger.i("私钥签名结果:%s", signData);
        return signData;
    }

    //消息加密，参数1：保留参数，参数2：加密的数据
    //返回值：加密结果，加密失败抛异常
    @Override
    public String enCryptData(byte mode, String data) throws MyException {

        //金溢新端，使用JNI实现
        if(isNewDev) {
            // New devices hand the whole message to native code; the OBU is not involved.
            return Jni.EncryptNetReq(data, data.length());
        }

        //选择ESAM
        byte[] cmd2 = Util.HexStringToByteArray("00A4000002DF0A");
        // As in getSignData, the select reply only reaches the log.
        byte[] cmd2resp = tranceive(1, cmd2);
        logger.i("选择ESAM DF0A:%s", Util.ByteArrayToHexString(cmd2resp));

        String certASCII = mObuInterface.GetCert().substring(0, 38);
        byte[] certNoBCD = certASCII.getBytes();
        //证书号为阿斯克码
        byte[] bytes3 = StringTools.ASCII_To_BCD(certNoBCD, certNoBCD.length);
        String certNo = new String(bytes3);
        logger.i("证书号:%s", certNo);
        //随机数
        long getRandomStart = System.currentTimeMillis();
        String random = UUID.randomUUID().toString().replaceAll("-", "");
        long getRandomEnd = System.currentTimeMillis();
        logger.i("取种子时长 : %d ms", getRandomEnd - getRandomStart);
        // A fresh 32-character UUID string feeds Jni.getRandom, and the value it returns is both
        // signed by the OBU and passed to EncryptNetReqEx, so signature and random always match.
        String jniRandom = Jni.getRandom(4, random);
        logger.i("random : %s", jniRandom);
        String randomHexStr = StringTools.bcd2Str(jniRandom.getBytes());
        byte[] randombyte = Util.HexStringToByteArray(randomHexStr);
        byte[] sigResult = new byte[128];
        logger.i("签名原数据 : %s(%d)", randomHexStr, randombyte.length);
        // Signing failure throws MyException with the device's return code instead of returning an
        // empty string.
        int ret = mObuInterface.GetDataSign(randombyte, randombyte.length, sigResult);
        if (ret != 0) {
            throw new MyException("OBU签名失败:" + ret);
        }
        String signData = Util.ByteArrayToHexString(sigResult);
        logger.i("私钥签名结果:%s", signData);
        // The encrypted message carries the certificate number, the 256-hex-character signature
        // and the random string together.
        String jniResult = Jni.EncryptNetReqEx(data, data.length(), certNo, signData, jniRandom);
        logger.i("JNI加密结果:%s", jniResult);
        return jniResult;
    }

    //消息解密
    //参数1：保留参数，参数2：解密的数据
    //返回值：解密结果，解密失败抛异常
    @Override
    public String deCryptData(byte mode, String data) throws MyException {

        //金溢新端，使用JNI实现
        if(isNewDev) {
            // New devices decrypt entirely in native code.
            return Jni.DecryptNetResp(data, data.length());
        }

        //前半部分解密
        byte[] randombyte = Util.HexStringToByteArray(data.substring(0, 256));
        // The first 256 hex characters, 128 bytes, are decrypted with the OBU private key; data
        // shorter than 256 characters throws StringIndexOutOfBoundsException.
        byte[] sigResult = new byte[256];
        int ret = mObuInterface.PrikeyDecypt(randombyte, randombyte.length, sigResult);
        if (ret != 0){
            throw new MyException("OBU私钥解密失败:" + ret);
        }
        // The first output byte is a length: 0x10 selects bytes 1 to 16 and gives 32 hex
        // characters; the mask makes values from 0x80 read as 128 to 255.
        String signData = Util.ByteArrayToHexString(sigResult, 1, sigResult[0] & 0xff);
        byte[] signDataASCII = StringTools.ASCII_To_BCD(signData.getBytes(),signData.length());
        String signDataHexStr =new String(signDataASCII);
        logger.i("DEC ASCII:%s", signData);
        logger.i("DEC BCD:%s", signDataHexStr);
        // The converted plaintext and the complete original data, not just its remainder, go to
        // native decryption.
        return Jni.DecryptNetRespEx(signDataHexStr, data, data.length());
    }

    @Override
    public String getDevId() {
        // Returns the device serial number or an empty string; as a side effect it decides
        // isNewDev and, for new devices, runs doA2.
        String id = "";

        try {
            //获取设备ID
            logger.i("获取金溢设备ID>>>");
            DeviceInformation info = null;
            // With retry at 1 there are at most two queries: the first null drops retry to 0 and
            // sleeps 1 s, the second drops it to -1 and stops.
            int retry = 1;
            while (true) {
                long start = System.currentTimeMillis();
                info = mObuInterface.getDeviceInformation();

                long end = System.currentTimeMillis();
                logger.i("getDeviceInformation耗时:%d ms", end - start);
                if (info != null) {
                    mDevVerID =  info.VerId;
                    // A non-numeric VerId throws NumberFormatException, which the empty catch
                    // swallows, leaving isNewDev unchanged and returning "".
                    int verId = Integer.valueOf(mDevVerID);
                    logger.i("金溢设备<%s>版本号:%s(%d)", info.Sn, mDevVerID, verId);
                    // Example: VerId "150" marks an old device, "210" a new one.
                    if (verId < 200) {//小于200，老设备
                        isNewDev = false;
                        logger.e("金溢老设备");
                    } else {
                        isNewDev = true;
                        doA2();
                        logger.e("金溢新设备");
                    }
                    break;
                }
                logger.i("金溢getDeviceInformation is null:%d", retry);
                retry--;
                if (retry >= 0) {
                    logger.i("金溢getDeviceInformation is null, retry:%d", retry);
                    SystemClock.sleep(1000);
                    continue;
                } else {
                    logger.i("金溢getDeviceInformation is null, break, retry:%d", retry);
                    break;
                }
            }
            logger.i("获取金溢设备ID<<<");
            if (info != null)
                id = info.Sn;

        } catch (Exception e) {

        }
        return id;
    }

    @Override
    public void setTimeOut(int timeOut) {

    }

    //设置设备版本号密钥
    //参数1：密钥
    @Override
    public int setDevVerKey(String devKey) {
        // Must be set before connect for new devices; an empty key makes exDevAuth return -10 and
        // transceive return ERROR_NOKEY.
        mDevKey = devKey;
        return 0;
    }

    //设置随机数
    //参数1：随机数
    @Override
    public int setRandom(String ran) {
        // This value is both the authentication random sent by exDevAuth and the data signed in
        // getSignData.
        mRandom = ran;
        return 0;
    }

    //获取签名数据
    @Override
    public String getSign() {
        return getSignData();
    }

    @Override
    public String getMac() {
        if (TextUtils.isEmpty(obuMac)) {
            return "";
        } else {
            // The hex unit id is returned in decimal, so "00FF" gives "255"; non-hex text throws
            // NumberFormatException.
            return String.valueOf(Long.parseLong(obuMac, 16));
        }
    }

    //设置金溢类型
    @Override
    public int setType(String type) {
        // Read by transceive on every call, so it takes effect on the next command.
        mType = type;
        return 0;
    }
    @Override
    public String getObuId() {
        String sn = mObuInterface.getDeviceInformation().Sn;
        return null;
    }
    //查询门架状态
    @Override
    public int queryPlungerStatus() {
        // A device state of 0 maps to 1 and anything else to 0; plungerStatus stays -1 until this
        // method runs for the first time.
        int ret = sdObuInterface.GetActState();
        Log.e("GV","调用了"+ret);
        if (ret == 0) {
            plungerStatus = 1;
        } else {
            plungerStatus = 0;
        }
        return plungerStatus;
    }

    @Override
    public int setDevType(boolean isSG) {
        this.isSG = isSG;
        return 0;
    }


    @Override
    public String putCardTips() {
        // Fixed prompt text, independent of device type or connection state.
        return "请插卡或检查蓝牙是否连接";
    }

    @Override
    public String reputCardTips() {
        return "检测不到卡片，请重新放置鲁通卡";
    }

}
