/*
 * Adapts a Bluetooth OBU reached through WJBleAPIQL to the ICardCommTech interface. The
 * constructor starts a background read of device info that caches a MAC string for getMac. connect
 * must run before transceive, because transceive answers with status "EEEF" until the isAuthed
 * flag is set. Each APDU is framed, sent on a worker thread and awaited on a latch, and the reply
 * lands in the shared mApdu buffer. seekCard initialises the device on its own thread, reads the
 * card through CardSDK and reports to the handler.
 */
package com.soldavan.cardsdk.impl;

import android.text.TextUtils;
import android.util.Log;

import com.aldaria.etcble.service2.WJBleAPIQL;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.bean.EtcCardBean;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.config.SysConstant;

import java.util.concurrent.CountDownLatch;

import aldaria.etc.obu.bean.DeviceInfo;
import aldaria.etc.obu.bean.ServiceStatus;

public class WjQzObu implements ICardCommTech {
    private Logger logger = Logger.getLogger(WjQzObu.class);
    private WJBleAPIQL mQlBleAPI;
    private APDU mApdu = null;
    /**
     * Set only by connect and read by transceive, which may run on another thread.
     */
    private volatile boolean isAuthed = false;
    private String mDevKey = "";
    private String mRandom = "";
    /**
     * transceive sends on channel 0 when this is "0" and on channel 2 for any other value set
     * through setType.
     */
    private String mType = "0";
    /**
     * Written by the getMacRequest thread, so it stays "" until that read finishes; getMac parses
     * it as hexadecimal.
     */
    private String obuMac = "";
    private int plungerStatus = -1;
    private DeviceInfo deviceInfo = new DeviceInfo();
    private boolean isQl = false;

    // Data数据缓存
    private class APDU {
        public String sw = "";
        public String data = "";
        public int result = 9999;
    }

    /**
     * The MAC read starts here without waiting, so a getMac call made right after construction can
     * still return "".
     */
    public WjQzObu(WJBleAPIQL bleAPIQL) {
        mQlBleAPI = bleAPIQL;
        getMacRequest();
    }

    /**
     * Resets the shared buffer before each exchange, so an exchange whose worker fails reports
     * these defaults rather than the previous reply.
     */
    private void initLock() {
        //sw: "9999"  data: ""  result: 9999
        if (this.mApdu == null) {
            this.mApdu = new APDU();
        }
        this.mApdu.sw = "9999";
        this.mApdu.data = "";
        this.mApdu.result = 9999;
    }
    /**
     * Blocks the caller until the worker thread has filled mApdu, then returns that same shared
     * object rather than a copy.
     */
    private APDU tracnceive(final int type, final String apdu){
        this.initLock();
        final CountDownLatch latch = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("apdu", apdu);
                    // The frame is "01", then the byte count as two hex digits, then the APDU;
                    // "0084000008" is 5 bytes, giving "01050084000008", and 20 bytes give "0114".
                    String command = "01" + ((apdu.length() / 2) < 16 ? "0" + Integer.toHexString(
                            apdu.length() / 2) : Integer.toHexString(apdu.length() / 2)) + apdu;
                    ServiceStatus status = mQlBleAPI.sendApdu(type, command);
                    if (status.getServiceCode() == 0) {
                        Log.e("result", status.getServiceInfo());
                        String apduraw = status.getServiceInfo();

                        // On success, the last four hex digits are the status word and data is the
                        // text between the first four digits and the status word; a reply of only a
                        // status word has no data. A shorter reply keeps the "9999" defaults.
                        if (apduraw.length() >= 4) {
                            mApdu.sw = (String) apduraw.subSequence(apduraw.length() - 4, apduraw.length());
                            mApdu.data = (String) apduraw.subSequence(Math.min(4, apduraw.length() - 4), apduraw.length() - 4);
                        }
                    } else {
                        String apduraw = status.getServiceInfo();

                        // On failure there is no data, and a reply that does not end in four hex
                        // digits (a failure text such as "send fail") gives sw "EEEE".
                        if (apduraw.length() >= 4 && apduraw.substring(apduraw.length() - 4).matches("[0-9A-Fa-f]{4}")) {
                            mApdu.sw = (String) apduraw.subSequence(apduraw.length() - 4, apduraw.length());
                        } else {
                            mApdu.sw = "EEEE";
                        }
                        mApdu.data = "";
                    }
                } catch (Exception e) {
                    // a failed send leaves the 9999 of initLock; the latch is still released
                    e.printStackTrace();
                }
                latch.countDown();
            }
        }).start();
        try {
            // Returns only after countDown, which sits outside the worker's try block and so also
            // runs when the send throws.
            latch.await();
            return mApdu;
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted wait marks the exchange with status "EEEE" and puts the exception
            // message in data.
            mApdu.sw = "EEEE";
            mApdu.data = e.getMessage();
            return mApdu;
        }
    }

    @Override
    public int open() {
        return 0;
    }

    @Override
    public void close() {

    }

    @Override
    public byte[] transceive(byte[] data) {
        String apdu = Util.ByteArrayToHexString(data);
        // Before connect, nothing is sent to the device; mApdu may not exist yet because initLock
        // has not run.
        if (!isAuthed) {
            if (this.mApdu == null) {
                this.mApdu = new APDU();
            }
            mApdu.sw = "EEEF";
            mApdu.data = "";
            return Util.HexStringToByteArray(new StringBuilder(String.valueOf(mApdu.data)).append(
                    mApdu.sw)
                    .toString());
        }
        if (mType.equals("0")) {
            mApdu = tracnceive(0, apdu);
        } else {
            mApdu = tracnceive(2, apdu);
        }
        // The reply is data followed by the two status bytes; data "AB" with sw "9000" gives
        // {0xAB, 0x90, 0x00}.
        return Util.HexStringToByteArray(new StringBuilder(String.valueOf(mApdu.data)).append(mApdu.sw)
                .toString());
    }

    @Override
    public int seekCard(final int timeout, final XLResponseHandlerInterface handler) {
        // Returns 0 at once, and the outcome arrives later through the handler, on the worker
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceStatus serviceStatus = mQlBleAPI.initDevice();
                Log.e("cardState", serviceStatus.getServiceCode() + "," + serviceStatus.getServiceInfo());
                if (serviceStatus.getServiceCode() == 0) {
                    // 表示连接完成,读卡
                    EtcCardBean bean = new EtcCardBean();
                    int readCard = CardSDK.getInstance().readCard(bean);

                    // Only a readCard result of 0 reports the filled bean as success; any other
                    // value is a failure.
                    if (readCard == 0) {
                        handler.sendSuccessMessage(bean);
                    } else {
                        Response loadRes = new Response();
                        loadRes.setResult(readCard);
                        loadRes.setDesc("读卡异常");
                        handler.sendFailureMessage(loadRes.toString());
                        return;
                    }
                } else {
                    // 插卡失败了
                    handler.sendPrgressMessage(serviceStatus.getServiceCode(), "请插卡");
                }
            }
        }).start();

        return 0;
    }

    @Override
    public int stopSeekCard() {
        Log.e("", "断开万集设备");
        mQlBleAPI.closeDev();
        return 0;
    }

    @Override
    public int seekCard() {
        return 0;
    }

    @Override
    public int connect() throws MyException {
        // Makes no device exchange; it only opens the gate in transceive.
        isAuthed = true;
        return 0;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isConnected() {
        return false;
    }


    private int inAuthenticate(CountDownLatch looper) {
        return 0;
    }


    @Override
    public String enCryptData(byte type, String fixedHeader) throws MyException {
        return null;
    }

    @Override
    public String deCryptData(byte type, String cipherData) throws MyException {
        return null;
    }

    @Override
    public String getDevId() {
        return null;
    }

    @Override
    public int getTechTagID() {
        return SysConstant.TECH_TAG_ALDARIA_REARVIEW;
    }

    @Override
    public String putCardTips() {
        return null;
    }

    @Override
    public String reputCardTips() {
        return null;
    }

    @Override
    public int setDevVerKey(String devKey) {
        mDevKey = devKey;
        return 0;
    }

    @Override
    public int setRandom(String random) {
        mRandom = random;
        return 0;
    }

    private void getMacRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The MAC is stored only when the call succeeds and the device reports a non-null
                // serial; a null serial leaves obuMac unchanged.
                ServiceStatus deviceId = mQlBleAPI.getDeviceInfo(0, deviceInfo);
                if (deviceId.getServiceCode() == 0){
                    if (deviceInfo.getObusn() != null) {
                        if (deviceInfo.getMAC() != null) {
                            obuMac = deviceInfo.getMAC();
                        }else {
                            obuMac = "";
                        }
                    }
                }else {
                    obuMac = "";
                }
            }
        }).start();
    }

    @Override
    public String getMac() {
        if (TextUtils.isEmpty(obuMac)) {
            return "";
        }else {
            // Turns the hex MAC into a decimal string; "1A2B" becomes "6699".
            return String.valueOf(Long.parseLong(obuMac, 16));
        }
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
    public void setTimeOut(int timeout) {

    }

    @Override
    public int setType(String type) {
        mType = type;
        return 0;
    }

    @Override
    public int queryPlungerStatus() {
        // Gives 1 only when the call succeeds and the info is exactly "cb01", and 0 otherwise; the
        // field holds -1 until the first query.
        ServiceStatus actStateLw = mQlBleAPI.getActState_LW();
        if (actStateLw.getServiceCode() == 0) {
            if (actStateLw.getServiceInfo().equals("cb01")) {
                plungerStatus = 1;
            } else {
                plungerStatus = 0;
            }
        } else {
            plungerStatus = 0;
        }

        return plungerStatus;
    }

    @Override
    public int setDevType(boolean isSG) {
        // Stores the flag in the isSG field, which starts as true.
        this.isSG = isSG;
        return 0;
    }

    /**所有apdu响应正常的标志*/
    protected final String APDU_OK = "9000";
    private boolean isSG = true;
}
