package com.soldavan.cardsdk;

import android.bluetooth.BluetoothDevice;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.text.TextUtils;

import com.acs.smartcard.Reader;
import com.android.recharge.ObuInterface;
import com.artc.development.mylibrary.main.ArtcBleManager;
import com.centerm.smartpos.aidl.rfcard.AidlRFCard;
import com.cgutech.blesdk.ObuBleHandler;
import com.ctfo.bdqf.etc.obulib.ShanDongImpl;
import com.genvict.ble.sdk.manager.impl.GvObuInterface;
import com.umeng.analytics.MobclickAgent;
import com.aldaria.etcble.service2.WJBleAPIQL;
import com.watchdata.obusdkshandong.interf.ObuSdk;
import com.soldavan.cardsdk.config.SDKResultCode;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.config.SysTestParams;
import com.soldavan.cardsdk.impl.ArtcBleObu;
import com.soldavan.cardsdk.impl.CGBleObu;
import com.soldavan.cardsdk.impl.CentermTech;
import com.soldavan.cardsdk.impl.GenvictObu;
import com.soldavan.cardsdk.impl.GvQZObu;
import com.soldavan.cardsdk.impl.JLObu;
import com.soldavan.cardsdk.impl.JLQRObu;
import com.soldavan.cardsdk.impl.LandiSmartPos;
import com.soldavan.cardsdk.impl.LjAcsUsbTech;
import com.soldavan.cardsdk.impl.NFCTechIsoDep;
import com.soldavan.cardsdk.impl.QFObu;
import com.soldavan.cardsdk.impl.ShowLinObu;
import com.soldavan.cardsdk.impl.WQObu;
import com.soldavan.cardsdk.impl.WjObu;
import com.soldavan.cardsdk.impl.WjQzObu;
import com.soldavan.cardsdk.impl.ZFBltReader;

import etc.obu.service.OBUManager;

import jl.obu.com.obu.area.qirui.JLQiruiSDK;

import showlinx.etc.obu.showlinxobu.ShowLinxOBU;

import aldaria.etc.obu.service.WJBleAPI;

/**
 * Wraps whichever reader or OBU link was set last in one Iso7816.Tag, and records the link kind in
 * commMode_. Each setter replaces the previous channel.
 */
public class LuTongKa extends BaseCard implements SysConstant, SysTestParams,
        SDKResultCode {

    private Iso7816.Tag mTag = null;
    private Tag mNfcTag = null;
    private IsoDep mIsoDep = null;

    private NFCTechIsoDep mNfcTech;

    private Logger logger = Logger.getLogger(LuTongKa.class);

    private int commMode_ = 0;

    private int seekCardTimeOut = 30;

    private static final int SFI_INFO = 21;

    private String mLoadAmount;// 线下充值金额
    private String mCloudLoadAmout;// 充值金额
    private String mCardBalance;// 入卡余额
    private String mCardNO;// 卡片编号
    private String mCardNetNo;// 卡片网络编号
    private String mPlateNo;// 车牌号码
    private int mCardType;// 卡片类型
    public static final int LOAD_RESULT_DEFAULT = 5000;

    private String mCardNOFromApp = "";

    /**
     * Only tags exposing IsoDep get a channel. The tech list is logged to help diagnose tags that
     * do not.
     */
    @Override
    public void setTag(Tag mNfcTag) {
        this.mNfcTag = mNfcTag;
        this.commMode_ = 0;

        String[] techList = this.mNfcTag.getTechList();

        for (String tech : techList) {
            logger.e("NFC-" + tech);
        }

        // 获取
        mIsoDep = IsoDep.get(mNfcTag);
        if (mIsoDep != null) {
            mNfcTech = new NFCTechIsoDep(mIsoDep);
            mTag = new Iso7816.Tag(mNfcTech);
            if (mTag != null) {
                mTag.setTimeOut(10000);
            } else {
                logger.e("mTag is Null");
            }

        } else {
            logger.e("NFC Tag IsoDep is Null");
        }
    }

    @Override
    public void setTag(AidlRFCard mAidlRFCard) {
        if (mAidlRFCard != null) {
            this.commMode_ = 1;
            mTag = new Iso7816.Tag(new CentermTech(mAidlRFCard));
        }
    }

    boolean isCG = false;

    /**
     * Returns 1 when a ZF reader is recognised, 0 for any other device (mTag is then null), and -1
     * for a null device or any exception.
     */
    @Override
    public int setTag(BluetoothDevice info) {
        try {
            // Cleared first, so a device that is not recognised leaves no channel from an earlier
            // call.
            mTag = null;
            if (info != null) {
                logger.i("blue device mac:%s", info.getAddress());
                this.commMode_ = 2;

                String address = info.getAddress();
                String[] addressSplit = address.split(":");
                String deviceName = info.getName();
                // A device can report no name. Using "" lets the prefix test run without a null
                // check.
                if (deviceName == null) {
                    deviceName = "";
                }

                // ZF readers are recognised by name prefix or by a MAC starting with 5A:46
                if (deviceName.startsWith("ZF")
                        || (addressSplit.length == 6 && addressSplit[0].equals("5A")
                        && addressSplit[1].equals("46"))) {
                    ZFBltReader zfRed = new ZFBltReader(info);

                    mTag = new Iso7816.Tag(zfRed);

                    logger.i("this is ZF-BlueTooth Reader");
                    return 1;
                }
            } else {
                logger.e("蓝牙参数为null");
                return -1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Switches the mode only and leaves mTag untouched.
     */
    @Override
    public void setTag(String loginInfo) {
        this.commMode_ = 2;

    }

    @Override
    public void setArtcTag(ArtcBleManager info) {
        isCG = false;
        this.commMode_ = 18;
        mTag = new Iso7816.Tag(new ArtcBleObu(info));
    }

    @Override
    public void setShowLinTag(ShowLinxOBU info) {
        isCG = false;
        this.commMode_ = 20;
        mTag = new Iso7816.Tag(new ShowLinObu(info));
    }

    @Override
    public void setQFTag(ShanDongImpl sdi) {
        isCG = false;
        this.commMode_ = 22;
        mTag = new Iso7816.Tag(new QFObu(sdi));

    }

    @Override
    public void setJLTag(OBUManager jlObu) {
        isCG = false;
        this.commMode_ = 23;
        mTag = new Iso7816.Tag(new JLObu(jlObu));

    }

    @Override
    public void setJLQRTag(JLQiruiSDK jlObu) {
        isCG = false;
        this.commMode_ = 23;
        mTag = new Iso7816.Tag(new JLQRObu(jlObu));

    }

    @Override
    public void setGVQZTag(GvObuInterface etcSDK) {
        isCG = false;
        this.commMode_ = 17;
        mTag = new Iso7816.Tag(new GvQZObu(etcSDK));
    }

    /**
     * ShowLin, WJQZ and WJ all use 20, so commMode_ alone does not tell these links apart. JL and
     * JLQR share 23 in the same way.
     */
    @Override
    public void setWJQZTag(WJBleAPIQL etcSDK) {
        isCG = false;
        this.commMode_ = 20;
        mTag = new Iso7816.Tag(new WjQzObu(etcSDK));
    }

    @Override
    public void setWJTag(WJBleAPI bzApi, WJBleAPIQL qzApi) {
        isCG = false;
        this.commMode_ = 20;
        mTag = new Iso7816.Tag(new WjObu(bzApi, qzApi));
    }

    @Override
    public void setWQTag(ObuSdk sdi) {
        isCG = false;
        this.commMode_ = 24;
        mTag = new Iso7816.Tag(new WQObu(sdi));
    }

    /**
     * This is the only setter that sets isCG to true. The OBU setters reset it, but setTag for
     * NFC, AidlRFCard, Reader and Landi leave it as it was.
     */
    @Override
    public void setCGTag(ObuBleHandler info) {
        isCG = true;
        this.commMode_ = 19;
        mTag = new Iso7816.Tag(new CGBleObu(info));

    }

    /**
     * Returns 1 once the channel is built. A null interface returns 0 and leaves mode and channel
     * unchanged.
     */
    @Override
    public int setTag(ObuInterface gvobu, boolean isType4) {
        isCG = false;
        if (gvobu != null) {
            this.commMode_ = 2;

            logger.i("this is gv dev");
            GenvictObu gvtech = new GenvictObu(gvobu);
            gvtech.setNewDevFlag(isType4);
            mTag = new Iso7816.Tag(gvtech);
            return 1;
        }
        return 0;
    }

    /**
     * Reports only for one host package. Any failure is swallowed, so error reporting never
     * disturbs the caller.
     */
    private void reportError(String er) {
        try {
            String sPackName = CardSDK.instance().getPackageName();
            if (!TextUtils.isEmpty(sPackName)) {

                if (sPackName.equals("com.manyi.mobile.activity")) {
                    MobclickAgent.reportError(CardSDK.instance().getAppContext(), er);
                }
            }

        } catch (Exception e) {

        }
    }

    @Override
    public void setTag(Reader mtag) {
        this.commMode_ = 32;
        logger.i("this is longjie dev");
        mTag = new Iso7816.Tag(new LjAcsUsbTech(mtag));
    }

    @Override
    public void setLandiTag(String addr) {
        this.commMode_ = 35;
        logger.i("this is landi smart dev");
        mTag = new Iso7816.Tag(new LandiSmartPos(addr));

    }

    /**
     * Returns false until some setter has built a channel.
     */
    @Override
    public synchronized boolean isConnected() {
        if (this.mTag == null) {
            return false;
        }
        return this.mTag.isConnected();
    }

}
