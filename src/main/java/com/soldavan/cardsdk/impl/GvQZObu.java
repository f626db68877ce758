/*
 * Adapts an OBU SDK interface so card and ESAM APDUs can be exchanged as byte arrays. transceive
 * turns the command into hex and picks the card or ESAM channel from the type set by setType. It
 * then hands the command to tracnceive, which runs the SDK call on a worker thread while the
 * caller waits on a latch, so each exchange blocks. Results come back through one shared APDU
 * object, whose data and status word are joined into the returned bytes. connect must be called
 * first; until then transceive answers only with the status word EEEF.
 */
package com.soldavan.cardsdk.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.genvict.ble.sdk.manager.entity.ServiceStatus;
import com.genvict.ble.sdk.manager.impl.GvObuInterface;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.bean.EtcCardBean;
import com.soldavan.cardsdk.biz.Response;

import java.util.concurrent.CountDownLatch;

public class GvQZObu implements ICardCommTech {

    /**
     * getMacRequest leaves obuMac empty, so getMac on this class returns an empty string.
     */
    public GvQZObu(GvObuInterface obuInterface) {
        mObuInterface = obuInterface;
        isAuthed = false;
        getMacRequest();
    }

    private GvObuInterface mObuInterface;
    private Context mContext;
    private APDU mApdu = null;
    private volatile boolean isAuthed = false;
    private String mDevKey = "";
    private String mRandom = "";
    private String mType = "0";
    private String obuMac = "";
    private int plungerStatus = -1;
    /**
     * A one-slot array reused for every SDK command; tracnceive overwrites slot 0 before each
     * cardCommand or esamCommand call.
     */
    private String[] commands = new String[1];

    private class APDU {
        public String sw = "";
        public String data = "";
        public int result = 9999;
    }

    protected final String APDU_OK = "9000";

    /**
     * Resets the shared APDU to sw 9999 with empty data before each exchange, so a call that never
     * fills it in still yields a defined status word instead of the previous result.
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
     * Type 0 sends to the card and type 1 to the ESAM. The same mApdu instance is returned and
     * refilled by the next call, so its fields must be read before another exchange starts.
     */
    private APDU tracnceive(final int type,final String apdu) {
        initLock();
        final CountDownLatch latch = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServiceStatus ss = null;
                    if (type == 0) {
                        commands[0] = apdu;
                        ss = mObuInterface.cardCommand(commands);
                    } else if (type == 1) {
                        commands[0] = apdu;
                        ss = mObuInterface.esamCommand(commands);
                    }

                    // A code of 0 takes the first response string as data and reports 9000. A
                    // nonzero code such as -1 is masked to its low 16 bits, giving the status word
                    // FFFF.
                    if(ss.getCode() == 0) {
                        String[] result = (String[]) ss.getData();
                        mApdu.data = result[0];
                        mApdu.sw = APDU_OK;
                    } else {
                        // On failure the SDK code becomes the status word, as four hex digits, with
                        // no data.
                        mApdu.sw = String.format("%04X", ss.getCode() & 0xFFFF);
                        mApdu.data = "";
                    }
                } catch (Exception e) {
                    // a failed SDK call leaves the 9999 of initLock; the latch is still released
                    e.printStackTrace();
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
    public int open() {
        return 0;
    }

    @Override
    public void close() {

    }

    @Override
    public int getTechTagID() {
        return 22;
    }

    @Override
    public void setTimeOut(int timeout) {
    }

    @Override
    public int connect() throws MyException {
        // Only sets the authenticated flag; there is no exchange with the device, and the result
        // is 0 every time.
        isAuthed = true;
        return 0;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void disconnect() {

    }

    @Override
    public byte[] transceive(byte[] data) {
        String command = Util.ByteArrayToHexString(data);
        // While not authenticated, nothing is sent; the answer is the two bytes EE EF, with result
        // set to 6666.
        if (!isAuthed) {
            initLock();
            mApdu.sw = "EEEF";
            mApdu.data = "";
            mApdu.result = 6666;
            return Util.HexStringToByteArray(mApdu.data + mApdu.sw);
        }
        // Exactly "0" selects the card channel and any other value the ESAM. The reply is data
        // followed by the status word: "6F00" with "9000" gives the bytes 6F 00 90 00.
        if (mType.equals("0")) {
            mApdu = tracnceive(0, command);
        } else {
            mApdu = tracnceive(1, command);
        }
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

    /**
     * Returns 0 as soon as the reader thread starts. The outcome arrives later through
     * responseHandler: on success it carries the EtcCardBean filled by CardSDK.readCard, and
     * otherwise a Response with the nonzero result code.
     */
    @Override
    public int seekCard(final int timeout, final XLResponseHandlerInterface responseHandler) {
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

        return 0;
    }

    @Override
    public int stopSeekCard() {
        Log.e("", "断开设备");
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
        obuMac = "";
    }

    @Override
    public String getMac() {
        // A nonempty serial is read as hex and rendered in decimal, so "1A" becomes "26".
        if (TextUtils.isEmpty(obuMac)) {
            return "";
        }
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
        ServiceStatus serviceStatus = mObuInterface.getActStatus();
        // plungerStatus changes only to 1, and only when the SDK succeeds and reports "00". Any
        // other answer keeps the last value, which starts at -1, so once it is 1 it stays 1.
        if(serviceStatus.getCode() == 0) {
            String res = (String) serviceStatus.getData();
            if (res.equals("00")) {
                plungerStatus = 1;
            }
        }

        Log.e("plungerStatus", "errorCode:" + serviceStatus.getCode() + "  msg：" + serviceStatus.getMessage());
        return plungerStatus;

    }

    @Override
    public int setDevType(boolean isSG) {
        this.isSG = isSG;
        return 0;
    }

    private boolean isSG = true;
}
