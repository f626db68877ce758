/*
 * Drives a Landi SmartPOS contactless reader through the ICardCommTech interface. The constructor
 * picks either the built-in reader or an external one. connect() starts an asynchronous card
 * search; its card-pass callback chooses a driver name, stops the search and activates the card,
 * and the activation callback stores the resulting RFCpuCardDriver in mDriver. connect() blocks on
 * a one-count latch shared with those callbacks and decides success by whether the activation
 * callback added an entry to a shared list. transceive() and disconnect() then use mDriver, so a
 * successful connect() must come first; many other interface methods just return fixed values.
 */
package com.soldavan.cardsdk.impl;

import android.util.Log;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.SystemInfomation;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.config.SysConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 联迪SmartPOS方案
 */

public class LandiSmartPos implements ICardCommTech {
    private Logger logger = Logger.getLogger(LandiSmartPos.class);
    private RFCardReader reader;
    /**
     * Assigned only inside the onCardActivate callback, so it stays null until the first
     * successful activation; nothing in this class clears it afterwards.
     */
    private RFCpuCardDriver mDriver;
    private SystemInfomation.DeviceInfo deviceInfo;
    /**
     * Set by setDriverName from the card mode the search reports, then passed to reader.activate;
     * an unmapped mode leaves the previous value, or null, in place.
     */
    private String driverName;
    private boolean isSG = true;
    /**
     * Kept from the constructor so connect() can choose the extended search listener for the
     * external reader.
     */
    private String deviceType;

    public LandiSmartPos(String devType) {
        deviceType = devType;
        // Only the exact string "external" selects the named reader from getOtherInstance; any
        // other value, including null, gets the default instance.
        if("external".equals(devType)){
            reader = RFCardReader.getOtherInstance("EXTRFCARD");
        }else {
            reader = RFCardReader.getInstance();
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
    public int connect() throws MyException {
        // Counted down once by any activation outcome or by a searchCard request failure. The
        // search crash and fail callbacks only stop the search and log, so those cases end by the
        // wait below timing out.
        final CountDownLatch searchLatch = new CountDownLatch(1);
        // Gets one entry from onCardActivate; after the wait its size, not the latch, separates
        // success from failure.
        final List restArrayList = new ArrayList();
        Log.i("TEST", ">>>>>>>>>>>>>>>>>>>>>> start search card");
        // The external reader needs OnSearchListenerEx; apart from the listener type and the log
        // text, both branches behave identically.
        if(deviceType.equals("external")){
            try {
                reader.searchCard(new RFCardReader.OnSearchListenerEx() {
                    @Override
                    public void onCrash() {
                        try {
                            reader.stopSearch();
                        } catch (RequestException e) {
                            e.printStackTrace();
                        }
                        logger.e("寻卡崩溃");
                    }

                    @Override
                    public void onFail(int i) {
                        try {
                            reader.stopSearch();
                        } catch (RequestException e) {
                            e.printStackTrace();
                        }
                        logger.e("寻卡失败：%d", i);
                    }

                    @Override
                    public void onCardPass(int i) {
                        // The driver name has to be set before activeCard passes it to
                        // reader.activate, and the search is stopped before activation starts.
                        setDriverName(i);
                        try {
                            reader.stopSearch();
                        } catch (RequestException e) {
                            e.printStackTrace();
                        }
                        Log.e("TEST", ">>>>>>>>>>>>>>>>>> driverName ex:" + driverName);
                        activeCard(searchLatch, restArrayList);
                    }
                });
            } catch (RequestException e) {
                e.printStackTrace();
                searchLatch.countDown();
            }
        }else {
            try {
                reader.searchCard(new RFCardReader.OnSearchListener() {
                    @Override
                    public void onCrash() {
                        try {
                            reader.stopSearch();
                        } catch (RequestException e) {
                            e.printStackTrace();
                        }
                        logger.e("寻卡崩溃");
                    }

                    @Override
                    public void onFail(int i) {
                        try {
                            reader.stopSearch();
                        } catch (RequestException e) {
                            e.printStackTrace();
                        }
                        logger.e("寻卡失败：%d", i);
                    }

                    @Override
                    public void onCardPass(int i) {
                        // Same order as the external branch: choose the driver name, stop the
                        // search, then activate.
                        setDriverName(i);
                        try {
                            reader.stopSearch();
                        } catch (RequestException e) {
                            e.printStackTrace();
                        }
                        Log.e("TEST", ">>>>>>>>>>>>>>>>>> driverName:" + driverName);
                        activeCard(searchLatch, restArrayList);
                    }
                });
            } catch (RequestException e) {
                e.printStackTrace();
                searchLatch.countDown();
            }
        }

        try {
            // Waits at most 200 ms, and await's boolean is ignored, so a timeout and a released
            // latch are told apart only by restArrayList. Example: an onActivateError callback
            // releases the latch with the list still empty, so the search is stopped and
            // MyException is thrown.
            searchLatch.await(200, TimeUnit.MILLISECONDS);
            if (restArrayList.size() > 0) {
                logger.i(">>>>>>>>>>>>>>>>>联迪复位成功<<<<<<<<<<<<<<<<");
                return 0;
            }else {
                try {
                    reader.stopSearch();
                } catch (RequestException e) {
                    e.printStackTrace();
                }
                logger.i(">>>>>>>>>>>>>>>>>联迪复位超时<<<<<<<<<<<<<<<<");
                throw new MyException("联迪寻卡复位超时");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            reader.stopSearch();
        } catch (RequestException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void disconnect() {
        // mDriver is assigned only by a successful activation; without one there is nothing to halt.
        if (mDriver == null) {
            return;
        }
        try {
            mDriver.halt();
        } catch (RequestException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isConnected() {
        // Delegates to reader.exists(); a RequestException is reported as false rather than
        // thrown.
        try {
            return reader.exists();
        } catch (RequestException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int stopSeekCard() {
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
        // Device info is fetched again on every call and cached in deviceInfo before its serial
        // number is returned.
        deviceInfo = SystemInfomation.getDeviceInfo();
        return deviceInfo.getSerialNo();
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
        return "请重新将卡片放在射频感应区";
    }

    @Override
    public String putCardTips() {
        return "请将卡片放在射频读卡区域";
    }

    @Override
    public int queryPlungerStatus() {
        return 0;
    }

    @Override
    public int getTechTagID() {
        return SysConstant.TECH_TAG_LANDI;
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

    /**
     * Sends one APDU through the driver from activation. It returns the response bytes only when
     * exchangeApdu returns 0; any other code, an exception, or a call before activation yields
     * null.
     */
    @Override
    public byte[] transceive(byte[] Command) {
        try {
            if (mDriver == null) {
                logger.e("please power card first");
                return null;
            }
            BytesBuffer buffer = new BytesBuffer();
            int retCode = mDriver.exchangeApdu(Command, buffer);
            logger.i(">>>>>>>>>>>>>>>>>>联迪apdu执行结果:%d", retCode);
            if (retCode == 0) {
                return buffer.getData();
            }
        } catch (RequestException e) {
            e.printStackTrace();
            logger.e(">>>>>>>>>>>>>>>>>>联迪apdu执行异常");
        }
        return null;
    }

    @Override
    public int seekCard(int Time, XLResponseHandlerInterface handler) {
        return 0;
    }

    @Override
    public String enCryptData(byte flag, String data) throws MyException {
        // The length argument is the character count of data.
        return Jni.EncryptNetReq(data, data.length());
    }

    @Override
    public String deCryptData(byte flag, String data) throws MyException {
        return Jni.DecryptNetResp(data, data.length());
    }

    @Override
    public int seekCard() {
        return -1;
    }

    /**
     * 根据寻卡结果决定设置驱动方式
     */
    private void setDriverName(int cardMode) {
        // Modes 2, 3 and 4 share the PRO driver; for example, mode 3 sets "PRO". Any mode outside
        // 0–5 hits default and keeps the earlier name.
        switch (cardMode) {
            case 0:
                driverName = "S50";
                break;
            case 1:
                driverName = "S70";
                break;
            case 2:
            case 3:
            case 4:
                driverName = "PRO";
                break;
            case 5:
                driverName = "CPU";
                break;
            default:
                break;
        }
    }

    private void activeCard(final CountDownLatch searchLatch, final List<String> restArrayList) {
        try {
            // Every callback counts down the latch, so connect() stops waiting as soon as
            // activation finishes either way. Only onCardActivate stores the driver and adds the
            // success entry.
            reader.activate(driverName, new RFCardReader.OnActiveListener() {
                @Override
                public void onUnsupport(String s) {
                    logger.e("onUnsupport:%d", s);
                    searchLatch.countDown();
                }

                @Override
                public void onCrash() {
                    logger.e("onCrash");
                    searchLatch.countDown();
                }

                @Override
                public void onCardActivate(RFDriver rfDriver) {
                    mDriver = (RFCpuCardDriver) rfDriver;
                    restArrayList.add("succss");
                    logger.i(">>>>>>>>>>>>>>>>>>>>>>>>>onCardActivate Success");
                    searchLatch.countDown();
                }

                @Override
                public void onActivateError(int i) {
                    logger.e("onActivateError:%d", i);
                    searchLatch.countDown();
                }
            });
        } catch (RequestException e) {
            e.printStackTrace();
            searchLatch.countDown();
        }
    }

}
