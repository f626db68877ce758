/*
 * Drives an OBU through its manager so card and ESAM APDUs can be exchanged as byte arrays.
 * Authentication comes first: connect or seekCard calls inAuthenticate with the random and device
 * key stored by setRandom and setDevVerKey, and a successful authentication also resets the card.
 * After that, transceive sends each hex command through tracnceive, which runs sendApdu on a
 * worker thread while the caller waits. Before the first ESAM command, transceive resets the ESAM.
 * These methods share the authenticated and reset flags, and stopSeekCard closes the device and
 * clears them.
 */
package com.soldavan.cardsdk.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.bean.EtcCardBean;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.config.SDKResultCode;

import etc.obu.service.OBUManager;
import etc.obu.service.ServiceStatus;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class JLObu implements ICardCommTech {
    private Logger logger = Logger.getLogger(JLObu.class);

    /**
     * The constructor already queries the device, reading the serial that getMac reports.
     */
    public JLObu(OBUManager obuManager) {
        mObuManager = obuManager;
        isAuthed = false;
        getMacRequest();
    }

    private OBUManager mObuManager;
    private Context mContext;
    private APDU mApdu = null;
    private volatile boolean isAuthed = false;
    private String mDevKey = "";
    private String mRandom = "";
    private String mType = "0";
    private String obuMac = "";
    private int plungerStatus = -1;
    /**
     * Records whether the card reset after the last authentication succeeded; seekCard starts a
     * read only when it is true.
     */
    private boolean isCardRest = false;
    /**
     * Set after the first successful ESAM reset, so later ESAM commands skip the reset.
     */
    private boolean isEsamRest = false;

    private class APDU {
        public String sw = "";
        public String data = "";
        public int result = 9999;
    }

    protected final String APDU_OK = "9000";

    /**
     * Resets the shared APDU to sw 9999 with empty data, so each exchange starts from a known
     * state.
     */
    private void initLock() {
        if (mApdu == null) {
            mApdu = new APDU();
        }
        mApdu.sw = "9999";
        mApdu.data = "";
        mApdu.result = 9999;
    }

    /**
     * Type 0 addresses the card and type 1 the ESAM. A zero service code takes data and status
     * word from the "rvapdu" and "sw" map entries, and any other code gives EEEE with no data. The
     * caller blocks on the latch until the worker thread finishes.
     */
    private APDU tracnceive(final int type, final String apdu) {
        initLock();
        final CountDownLatch latch = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceStatus ss = mObuManager.sendApdu(type, apdu);
                Log.e("ssssssss", "=====" + ss.getServiceCode());
                if (ss.getServiceCode() == 0) {
                    Map result = ss.getMapData();
                    mApdu.data = (String) result.get("rvapdu");
                    mApdu.sw = (String) result.get("sw");

                } else {
                    mApdu.sw = "EEEE";
                    mApdu.data = "";
                }
                latch.countDown();
            }
        }).start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            mApdu.sw = "EEEE";
            mApdu.data = e.getMessage();
        }
        return mApdu;
    }

    @Override
    public int getTechTagID() {
        return 22;
    }

    /**
     * The length passed is the random's byte count, half its hex length, so a 16-character random
     * gives 8. A failed authentication clears isAuthed and leaves isCardRest unchanged. The latch
     * is released on the calling thread before return, and the result is 0 in every case.
     */
    private int inAuthenticate(CountDownLatch latch) {
        ServiceStatus ss = mObuManager.intAuthDev(mRandom, mRandom.length() / 2, mDevKey);
        if (ss.getServiceCode() == 0) {
            isAuthed = true;
            Log.e("OBU====", "OBU认证成功");

            ss = mObuManager.cardReset();
            Log.e("OBU====", ss.getServiceCode() + "==" + ss.getServiceInfo());
            if (ss.getServiceCode() != 0) {
                isCardRest = false;
                Log.e("卡片复位", "失败" + ss.getServiceCode());
            } else {
                isCardRest = true;
            }

        } else {
            isAuthed = false;
            Log.e("OBU====", "OBU认证失败:%d" + ss.getServiceCode());
        }
        latch.countDown();
        return 0;
    }

    /**
     * Authenticates only when not yet authenticated, so setRandom and setDevVerKey must come
     * first. The result is 0 whether or not authentication worked; a failure shows up later as
     * EEEF from transceive.
     */
    @Override
    public int connect() throws MyException {
        // 检测 obu是否已认证
        if (!isAuthed) {
            Log.e("sssss", "cccccccccc");
            CountDownLatch latch = new CountDownLatch(1);
            inAuthenticate(latch);
            try {
                latch.await();
            } catch (InterruptedException e) {
                Log.e("connect-error", e.toString());
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public void disconnect() {

    }

    @Override
    public byte[] transceive(byte[] data) {
        String command = Util.ByteArrayToHexString(data);
        // While not authenticated, nothing is sent and the answer is the bytes EE EF.
        if (!isAuthed) {
            initLock();
            mApdu.sw = "EEEF";
            mApdu.data = "";
            mApdu.result = 6666;
            return Util.HexStringToByteArray(mApdu.data + mApdu.sw);
        }
        if (mType.equals("0")) {
            mApdu = tracnceive(0, command);
        } else {
            // A failed ESAM reset leaves the flag false, so the reset is tried again before the
            // next ESAM command. The command itself is sent either way.
            if (!isEsamRest) {
                ServiceStatus ss = mObuManager.EsamReset(5000);
                if (ss.getServiceCode() != 0) {
                    isEsamRest = false;
                    Log.e("Esam复位", "失败" + ss.getServiceCode());
                } else {
                    Log.e("Esam复位", "Esam复位成功");
                    isEsamRest = true;
                }
            }
            mApdu = tracnceive(1, command);
        }
        // Data and status word are joined as hex, so "6F00" with "9000" gives 6F 00 90 00.
        return Util.HexStringToByteArray(mApdu.data + mApdu.sw);
    }

    @Override
    public String enCryptData(byte keyindex, String data) throws MyException {
        return null;
    }

    @Override
    public String deCryptData(byte keyindex, String data) throws MyException {
        return null;
    }

    @Override
    public String getDevId() {
        return null;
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
    public int seekCard() {
        return 0;
    }

    @Override
    public int seekCard(final int timeout, final XLResponseHandlerInterface responseHandler) {

        if (!isAuthed) {
            CountDownLatch latch = new CountDownLatch(1);
            inAuthenticate(latch);
            try {
                latch.await();
            } catch (InterruptedException e) {
                Log.e("connect-error", e.toString());
                e.printStackTrace();
            }
        }

        // Without a successful card reset, the ERR_NO_CARD failure is reported at once on the
        // calling thread. Otherwise the outcome arrives later from the reader thread. Either way
        // the result is 0.
        if (isCardRest) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    EtcCardBean etcInfo = new EtcCardBean();

                    int result = CardSDK.getInstance().readCard(etcInfo);

                    if (result == 0) {
                        responseHandler.sendSuccessMessage(etcInfo);
                    } else {
                        Response responseBloc = new Response();
                        responseBloc.setResult(result);
                        responseBloc.setDesc("读卡异常");
                        responseHandler.sendFailureMessage(responseBloc.toString());
                    }
                }
            }).start();

        } else {
            Response responseBloc = new Response();
            responseBloc.setResult(SDKResultCode.ERR_NO_CARD);
            responseBloc.setDesc("读卡异常");
            responseHandler.sendFailureMessage(responseBloc.toString());
        }

        return 0;
    }

    @Override
    public int stopSeekCard() {
        Log.e("", "断开Juli设备");
        mObuManager.closeDevice();
        // a closed device is authenticated and reset again before the next command
        isAuthed = false;
        isCardRest = false;
        isEsamRest = false;
        return 0;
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

        ServiceStatus ss = mObuManager.getObuInfo();

        // On a nonzero code the serial stays empty, and getMac then returns an empty string.
        if (ss.getServiceCode() == 0) {
            Map result = ss.getMapData();
            obuMac = (String) result.get("obusn");
        } else {
            obuMac = "";
        }

    }

    @Override
    public String getMac() {
        if (TextUtils.isEmpty(obuMac)) {
            return "";
        }
        // The serial is read as hex and rendered in decimal, so "0A" gives "10". A value that is
        // not hex or exceeds a long throws NumberFormatException.
        return "" + Long.parseLong(obuMac, 16);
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
    public int setType(String type) {
        mType = type;
        return 0;
    }

    @Override
    public int queryPlungerStatus() {
        ServiceStatus serviceStatus = mObuManager.getActState();
        // The service info is parsed as the status itself (the interface lists -1 unknown, 0 card
        // out, 1 card in). A failed query returns the last known value, which starts at -1.
        if (serviceStatus.getServiceCode() == 0) {
            plungerStatus = Integer.parseInt(serviceStatus.getServiceInfo().toString());
            Log.e("obu弹柱", serviceStatus.getServiceInfo().toString());
        }
        return plungerStatus;
    }


    @Override
    public int setDevType(boolean isSG) {
        this.isSG = isSG;
        return 0;
    }

    private boolean isSG = true;

    @Override
    public void setTimeOut(int timeout) {

    }

    @Override
    public int open() {
        return 0;
    }

    @Override
    public void close() {

    }

    @Override
    public boolean isConnected() {
        return false;
    }
}
