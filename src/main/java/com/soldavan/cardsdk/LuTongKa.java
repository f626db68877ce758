/*
 * Runs ETC card and OBU work over the one Iso7816.Tag channel the last setter installed: balance
 * loading, card and OBU issuing with activation, second activation, validity change, plate checks,
 * unlock, postponement, transaction listing and OBU device state. Each operation connects mTag,
 * picks the card side with setType("0") or the OBU side with setType("1"), selects the application
 * or master file, reads the base file at 0x15 where card data is needed, trades a fresh challenge
 * for a server-built APDU through SDKBussinessApi, writes it, reports the write, then builds JSON
 * and disconnects. The card fields are shared state that each base-file read overwrites. Several
 * confirm steps store their inputs in SharedPrefUtil when they fail. handleLoadFailed is the
 * recovery loop load uses after a failed write.
 */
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
import android.os.SystemClock;
import com.soldavan.cardsdk.bean.CardBean;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.biz.SDKBussinessApi;
import com.soldavan.cardsdk.utils.SharedPrefUtil;
import com.soldavan.cardsdk.utils.StringTools;
import org.json.JSONException;
import org.json.JSONObject;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONArray;

/**
 * Wraps whichever reader or OBU link was set last in one Iso7816.Tag, and records the link kind in
 * commMode_. Each setter replaces the previous channel.
 *
 * 功能说明:山东高速卡工具类
 *
 * Runs card issuing and then OBU issuing and activation over one Iso7816.Tag. The card fields
 * below are filled from the card's base file during obuApply.
 *
 * Card that runs OBU second activation over mTag. Both entry points return a JSON string with
 * result, desc and data. Once the backend answers, data carries its code and errmsg, and
 * data.status is always "9000".
 *
 * Card handler for the validity-change and ETC-check operations. Each public method returns a JSON
 * string with "result" and "desc", and checkETC also returns "data". Every return path disconnects
 * mTag when it is non-null, so the tag never stays connected after a call.
 *
 * Card handler for NFC cards whose number starts with "37". Each public method connects, runs a
 * fixed APDU sequence, disconnects on every exit path, and returns a JSON string with "result" and
 * "desc".
 *
 * Every public card operation connects, exchanges APDUs, returns JSON with result and desc (plus
 * data where it has any), and calls disconnect before each return.
 */
public class LuTongKa extends BaseCard implements SysConstant, SysTestParams,
        SDKResultCode {

    /**
     * The channel every operation talks through; the last setter wins. It stays null until a
     * setter installs an adapter. setTag(Tag) sets it to null when the tag has no IsoDep, and
     * setTag(BluetoothDevice) clears it before deciding. Most operations call connect on it inside
     * a catch of Exception, so a null channel there ends as ERR_SEEK_CARD with the
     * NullPointerException's message.
     */
    private Iso7816.Tag mTag = null;//ais卡封装tag
    /**
     * Kept from the last setTag(Tag) call. It is only read there, to log its technologies and to
     * get its IsoDep. Other setters leave it as it was.
     */
    private Tag mNfcTag = null;
    /**
     * IsoDep of the last NFC tag. load, checkETC, obuVehicleInfo and read stop in commMode_ 0 when
     * it or mTag is null. Other setters do not clear it, and that guard is skipped in every other
     * mode.
     */
    private IsoDep mIsoDep = null;

    private NFCTechIsoDep mNfcTech;

    private Logger logger = Logger.getLogger(LuTongKa.class);

    /**
     * Channel kind, written by the setters: 0 for NFC, 1 for the RF-card service, 2 for a
     * Bluetooth device, the login string or an ObuInterface, and separate values for the OBU
     * adapters, where 20 and 23 are each shared by more than one setter. Within this class only 0
     * is tested, to decide whether the mIsoDep/mTag guard applies.
     */
    private int commMode_ = 0;

    /**
     * Seconds that handleLoadFailed counts down while it waits for the card to come back.
     * setSeekCardTime keeps it between 1 and 120, and it starts at 30.
     */
    private int seekCardTimeOut = 30;// 30是默认值

    /**
     * Holds 21, the same value as the 0x15 the operations pass to readBinary for the card's base
     * file. They pass the literal, not this name.
     */
    private static final int SFI_INFO = 21;

    /**
     * Raw loadamount string from the load request. load parses it with Integer.parseInt and ends
     * with ERR_LOADAMOUNT_ARG when that fails, for example on an empty, fractional or non-numeric
     * value.
     */
    private String mLoadAmount;// 线下充值金额
    private String mCloudLoadAmout;// 充值金额
    /**
     * Decimal balance string. Operations that read the base file set it to "0" for card type 0x17
     * (23) without asking the card, and otherwise to the parsed balance. read returns it as
     * data.balance.
     */
    private String mCardBalance;// 入卡余额
    /**
     * Filled from the card's base file. The re-read after a failed write overwrites them.
     * mCardNO, mCardType and mPlateNo are overwritten on every base-file read, including the
     * re-read after a failed write, so they always hold the latest read.
     */
    private String mCardNO;// 卡片编号
    private String mCardNetNo;// 卡片网络编号
    /**
     * Plate decoded as GBK from hex characters 56 to 80 of the base file, then trimmed. It is
     * empty when those characters start with FFFF or when the charset is missing.
     */
    private String mPlateNo;// 车牌号码
    /**
     * Card type, parsed as one hex byte from characters 16 to 18 of the base file. 0x17 (23) is
     * treated as an A card whose balance is never read. For example "17" gives 23, and "16" gives
     * 22, a B card.
     */
    private int mCardType;// 卡片类型
    /**
     * Equals the 5000 that load uses for an outcome it cannot determine, which is also what
     * handleLoadFailed returns when its wait ends without a verdict.
     */
    public static final int LOAD_RESULT_DEFAULT = 5000;

    /**
     * Card number the app expects, without its four-digit network prefix. load cuts a 20-character
     * cardno with substring(4), so "37010000000000001234" becomes "0000000000001234". It compares
     * that with the card's own number cut the same way. handleLoadFailed overwrites this field
     * with its samID_from_app argument before it compares.
     */
    private String mCardNOFromApp = "";// 应用侧传给我的卡号，用来校验即将读取到的卡号是否一致

    /**
     * Switches to the NFC channel: wraps the tag's IsoDep in NFCTechIsoDep and an Iso7816.Tag with
     * timeout 10000. commMode_ becomes 0 even when the tag lacks IsoDep. In that case mTag is
     * null, so the mode-0 guard in load, read, checkETC and obuVehicleInfo answers
     * ERR_NOT_SUPPORTED_TAG before any connect is tried.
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
            // no channel is left from a reader or OBU set earlier
            mTag = null;
        }
    }

    /**
     * Switches to the RF-card service channel through its adapter, with commMode_ 1. A null
     * service changes nothing: commMode_ and mTag keep their earlier values, and isCG is not
     * touched here.
     */
    @Override
    public void setTag(AidlRFCard mAidlRFCard) {
        if (mAidlRFCard != null) {
            this.commMode_ = 1;
            mTag = new Iso7816.Tag(new CentermTech(mAidlRFCard));
        }
    }

    /**
     * True only after setCGTag. Every other OBU setter and setTag(ObuInterface, boolean) set it to
     * false; the NFC, RF-card, Bluetooth, string, USB and POS setters leave it alone.
     * obuSecondActive and obuSecondActiveFast read it to call ObuSetSleepTime(300).
     */
    boolean isCG = false;

    /**
     * Returns 1 after installing a ZF Bluetooth reader, 0 for any other device, and -1 for a null
     * device or any exception. For a device that is not a ZF reader, commMode_ becomes 2 but mTag
     * stays null from the reset below, so later operations fail at connect.
     */
    @Override
    public int setTag(BluetoothDevice info) {
        try {
            mTag = null;
            if (info != null) {
                logger.i("blue device mac:%s", info.getAddress());
                this.commMode_ = 2;

                String address = info.getAddress();
                // Example: a MAC such as "5A:46:00:11:22:33" splits into six parts whose first two
                // are "5A" and "46". That selects the ZF reader even when the device reports no
                // name.
                String[] addressSplit = address.split(":");
                String deviceName = info.getName();
                // A missing name becomes empty, so the prefix test below cannot throw and the MAC
                // test alone decides.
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
     * Only switches commMode_ to 2. loginInfo is ignored, and mTag keeps whatever channel was set
     * before.
     */
    @Override
    public void setTag(String loginInfo) {
        this.commMode_ = 2;

    }

    /**
     * Each OBU setter below wraps the given SDK handle in its adapter, clears isCG (only setCGTag
     * sets it) and records its own commMode_. None of them checks its argument for null.
     */
    @Override
    public void setArtcTag(ArtcBleManager info) {
        isCG = false;
        this.commMode_ = 18;
        mTag = new Iso7816.Tag(new ArtcBleObu(info));
    }

    /**
     * ShowLin adapter with commMode_ 20. setWJQZTag and setWJTag also use 20, so the mode alone
     * does not identify the adapter.
     */
    @Override
    public void setShowLinTag(ShowLinxOBU info) {
        isCG = false;
        this.commMode_ = 20;
        mTag = new Iso7816.Tag(new ShowLinObu(info));
    }

    /**
     * QF adapter with commMode_ 22.
     */
    @Override
    public void setQFTag(ShanDongImpl sdi) {
        isCG = false;
        this.commMode_ = 22;
        mTag = new Iso7816.Tag(new QFObu(sdi));

    }

    /**
     * JL adapter with commMode_ 23, the same value setJLQRTag uses.
     */
    @Override
    public void setJLTag(OBUManager jlObu) {
        isCG = false;
        this.commMode_ = 23;
        mTag = new Iso7816.Tag(new JLObu(jlObu));

    }

    /**
     * Shares commMode_ 23 with setJLTag. Only the adapter class inside mTag tells the two apart.
     */
    @Override
    public void setJLQRTag(JLQiruiSDK jlObu) {
        isCG = false;
        this.commMode_ = 23;
        mTag = new Iso7816.Tag(new JLQRObu(jlObu));

    }

    /**
     * Adapter built on GvObuInterface, with commMode_ 17.
     */
    @Override
    public void setGVQZTag(GvObuInterface etcSDK) {
        isCG = false;
        this.commMode_ = 17;
        mTag = new Iso7816.Tag(new GvQZObu(etcSDK));
    }

    /**
     * Adapter built on WJBleAPIQL alone, with commMode_ 20.
     */
    @Override
    public void setWJQZTag(WJBleAPIQL etcSDK) {
        isCG = false;
        this.commMode_ = 20;
        mTag = new Iso7816.Tag(new WjQzObu(etcSDK));
    }

    /**
     * Adapter given both APIs, with commMode_ 20. It replaces any channel set by setWJQZTag.
     */
    @Override
    public void setWJTag(WJBleAPI bzApi, WJBleAPIQL qzApi) {
        isCG = false;
        this.commMode_ = 20;
        mTag = new Iso7816.Tag(new WjObu(bzApi, qzApi));
    }

    /**
     * Adapter built on ObuSdk, with commMode_ 24.
     */
    @Override
    public void setWQTag(ObuSdk sdi) {
        isCG = false;
        this.commMode_ = 24;
        mTag = new Iso7816.Tag(new WQObu(sdi));
    }

    /**
     * The only setter that sets isCG. With it set, both second-activation methods call
     * ObuSetSleepTime(300) right after the OBU master file is selected.
     */
    @Override
    public void setCGTag(ObuBleHandler info) {
        isCG = true;
        this.commMode_ = 19;
        mTag = new Iso7816.Tag(new CGBleObu(info));

    }

    /**
     * Returns 1 after installing the adapter with isType4 passed to setNewDevFlag. Returns 0 for a
     * null handle. The 0 case still clears isCG, but leaves commMode_ and mTag as they were.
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
     * Forwards er to the analytics library's reportError only when the host package name equals
     * one fixed value. Every exception is swallowed, so an analytics failure cannot break the card
     * flow that called it.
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

    /**
     * Switches to a USB smart-card reader through LjAcsUsbTech, with commMode_ 32. The reader
     * argument is not checked for null.
     */
    @Override
    public void setTag(Reader mtag) {
        this.commMode_ = 32;
        logger.i("this is longjie dev");
        mTag = new Iso7816.Tag(new LjAcsUsbTech(mtag));
    }

    /**
     * Switches to the smart-POS adapter built from addr, with commMode_ 35.
     */
    @Override
    public void setLandiTag(String addr) {
        this.commMode_ = 35;
        logger.i("this is landi smart dev");
        mTag = new Iso7816.Tag(new LandiSmartPos(addr));

    }

    /**
     * Returns false when no channel has been set; otherwise returns the adapter's own connection
     * state. It shares the object lock with the synchronized card operations.
     */
    @Override
    public synchronized boolean isConnected() {
        if (this.mTag == null) {
            return false;
        }
        return this.mTag.isConnected();
    }

	// 圈存：读卡、申请圈存、写卡、确认结果，以JSON返回结果
	@Override
	public synchronized String load(String cardparam, XLResponseHandlerInterface responseHandlerInterface) {
		// Runs one online load in order: check the card, verify the PIN, run initLoad, ask the
		// backend for MAC2, write it with mTag.load, confirm the outcome. resultCode also marks
		// the phase: 3001 while applying, 3003 once MAC2 arrived, 0 after a checked write, 5000
		// when the result cannot be determined. The code after the try block reads it to pick
		// recovery and the confirm call. The do/while(false) lets each check break straight to the
		// JSON assembly.
		int resultCode = 0;
		JSONObject jo = new JSONObject();
		
		// Reported as data.status. It keeps the last status word that was recorded, so a failure
		// after a good base-file read still reports that read's 9000.
		String SW12="9000";
		String errdesc="";
		JSONObject subObj = new JSONObject();
		
		// The new backend API, when CardSDK provides one, handles both the apply and the confirm.
		// Otherwise SDKBussinessApi handles both.
		boolean is_use_new_ETC=false;
		if(CardSDK.instance().getNewEtcApi()!=null)
		{
			is_use_new_ETC=true;
		}
		
		do  	{
			JSONObject cardInfo = null;
			try {
				cardInfo = new JSONObject(cardparam);
			} catch (JSONException e) {
				e.printStackTrace();
				resultCode = ERR_LOAD_ARG;
				errdesc="圈存参数不合法";
				break;
			}
			
			logger.setTagName("load");
			logger.i("圈存参数:%s", cardparam);
			//开始圈存流程
			String device_sn = cardInfo.optString("device_sn");
			String user_id = cardInfo.optString("user_id");
			String wastesn = cardInfo.optString("wastesn");
			mCardNOFromApp= cardInfo.optString("cardno");
			// A 20-character number from the app carries the four-digit network prefix. Dropping
			// it makes the number comparable with the last 16 digits of the card number below.
			// Other lengths are kept unchanged.
			if( mCardNOFromApp.length()==20)
			{
				mCardNOFromApp=mCardNOFromApp.substring(4);
			}
			
			mLoadAmount = cardInfo.optString("loadamount");
			int load_amount_int=0;
	   		// Integer.parseInt rejects empty, fractional and non-numeric text, and values above
	   		// 2147483647. Each of those ends the call with ERR_LOADAMOUNT_ARG before the card is
	   		// touched.
	   		try {
	   			load_amount_int = Integer.parseInt(mLoadAmount);	
			} catch (NumberFormatException e) {
				resultCode = ERR_LOADAMOUNT_ARG;
				errdesc="圈存金额不合法";
				break;
			}		
			
			// In NFC mode, a null IsoDep or channel means setTag(Tag) could not use the tag, so
			// the call stops before connect. Other modes skip this check; a null mTag there fails
			// at connect instead.
			if(commMode_==0)
			{
				if((mIsoDep  == null) || (mTag == null) ){
					resultCode = ERR_NOT_SUPPORTED_TAG;
					errdesc = "不能识别的读卡器，请先设置读卡器标签";
					logger.e("mIsoDep or mTag is null, maybe the tag is not supported");
					break;
				}
			}
			
    		try {
				mTag.connect();
			} catch (Exception e1) {
				resultCode = ERR_SEEK_CARD;
				// The NFC text asks the user to take the card away and place it again. Other
				// channels supply their own text through putCardTips, and a null channel gets the
				// generic seek-card text.
				if( mTag!=null && mTag.getID() == TECH_TAG_NFC){
					errdesc = "请移开卡片重新贴置于NFC感应区";
				}else{
					errdesc = mTag != null ? mTag.putCardTips() : "寻卡异常";
				}
				logger.e("寻卡异常2");
				break;
			}
    		// Type "0" addresses the card side of the channel. OBU steps elsewhere switch to "1"
    		// before they send OBU commands.
    		mTag.setType("0");
		   		
			//开始处理
			Iso7816.Response tmpRsp =  mTag.selectByID(DFI_PSE);
	    	// 6A82 from the select means the application is absent and is reported as an
	    	// unsupported card. Any other status asks for a retry. CheckNFCStatus2Desc then swaps
	    	// either text for the placement hint when the channel has dropped.
	    	if (!tmpRsp.isOkey()) {
				SW12 = tmpRsp.getSw12S();
				errdesc = SW12.equalsIgnoreCase("6A82")?"该卡无法识别，目前仅支持山东ETC卡充值圈存":("选择应用失败，请重试:"+SW12);
				errdesc=CheckNFCStatus2Desc(errdesc);
				resultCode = - 5002;
				break;
			} 
	    	// The start message goes out only after the application answered the select, so the
	    	// host sees progress only for a card that responded.
	    	responseHandlerInterface.sendStartMessage();
	    	
	    	//获取卡余额
    		int balanceoriginal=0;
	    	// The balance before loading is kept in balanceoriginal. The post-write check and
	    	// handleLoadFailed both compare against it plus the load amount. A negative value from
	    	// parseBalance counts as unparseable.
	    	tmpRsp =  mTag.getBalance(true);
	    	if (tmpRsp.isOkey()) {
				balanceoriginal = parseBalance(tmpRsp);
				if(balanceoriginal<0)
				{
					resultCode=ERR_PARSE_BALANCE;
					errdesc = "解析余额失败";
					SW12="9000";
					break;
				}
				this.mCardBalance=String.valueOf(balanceoriginal);
	    	}else
	    	{
				SW12 = tmpRsp.getSw12S();
				resultCode = ERR_READ_BALANCE;
				errdesc = "查询余额失败";
				break;
	    	}

			//readbindary  获取usercard number,usertype
			tmpRsp =  mTag.readBinary(21);	
			if (!tmpRsp.isOkey()) {
				SW12 = tmpRsp.getSw12S();	
				logger.e("readBinary failed:%s",SW12);
				errdesc = "读取基本文件失败:"+SW12;
				resultCode = - 5003;
				break;
			}
			String userCardInfo=tmpRsp.toString();
			SW12 = tmpRsp.getSw12S();
			logger.e("readBinary ok:%s",SW12);
			// The two hex characters at 18-20 are turned into their ASCII bytes and passed through
			// bcd2Str. The second character of the result picks the PIN check: "1" calls
			// verify_old, "4" calls verify1, and any other value skips verification.
			String pin_type=userCardInfo.substring(18,20);
			pin_type = StringTools.bcd2Str(pin_type.getBytes()).substring(1, 2);
			
			mCardType=Integer.parseInt(userCardInfo.substring(16,18),16);
			mCardNO=userCardInfo.substring(20,40);
			
			// Only numbers starting with 37 are accepted. Most operations here that read the base
			// file apply the same test.
			if(!mCardNO.startsWith("37"))
			{
				resultCode = - 5013;
				errdesc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
				logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s",mCardNO);
				break;
			}
			// The app's number and the card's are compared without the four-digit prefix. Placing
			// a different card than the one the app looked up stops the call with -5010 before any
			// value changes.
			String cardnoFromcard=mCardNO.substring(4);
			if(!cardnoFromcard.equals(mCardNOFromApp))
			{
				resultCode = - 5010;
				errdesc = "圈存卡号不一致";
				logger.e("圈存卡号不一致,之前卡号:%s,现在卡号:%s",mCardNOFromApp,cardnoFromcard);				
				break;
			}
			//PIN校验：pin_type为1校验旧的PIN，为4校验新的PIN
			if(pin_type.equals("1"))
			{
				tmpRsp = mTag.verify_old();
				if (!tmpRsp.isOkey()) {
					SW12 = tmpRsp.getSw12S();
					logger.e("verify pin failed:%s",SW12);
					short sw=tmpRsp.getSw12();
					// Status words 63C0 to 63CF keep the tries left in their low four bits, for
					// example 63C1 gives 1. 6983 is reported as a locked PIN, and other statuses
					// are shown with the raw status word.
					if((sw&0xFFF0)==0x63C0 ){ 
						sw&=0x000F;
						errdesc = String.format("PIN校验失败,剩余%d次机会", sw);
					}else
					{
						if(SW12.equals("6983"))
						{
							errdesc = "PIN被锁定，无法圈存，请尽快联系客服";
						}else
						{
							errdesc = "PIN校验失败，请联系客服:"+SW12;
						}
					}
					resultCode=ERR_PIN_VER;
					break;
				}
	    			
			}else if(pin_type.equals("4"))
			{
				tmpRsp = mTag.verify1();
				if (!tmpRsp.isOkey()) {
					SW12 = tmpRsp.getSw12S();
					logger.e("verify pin failed:%s",SW12);
					short sw=tmpRsp.getSw12();
					if((sw&0xFFF0)==0x63C0 ){ 
						sw&=0x000F;
						errdesc = String.format("PIN校验失败,剩余%d次机会", sw);
					}else
					{
						if(SW12.equals("6983"))
						{
							errdesc = "PIN被锁定，无法圈存，请尽快联系客服";
						}else
						{
							errdesc = "PIN校验失败，请联系客服:"+SW12;
						}
					}
					resultCode=ERR_PIN_VER;
					break;
				}
			}
    			
	    	//初始化圈存
			CardSDK.instance().getTermID();
			// Amount for initLoad: the int is formatted as upper-case hex with at least two
			// digits, for example 100 becomes "64" and 5000 becomes "1388". Util.parseStr then
			// brings it to length 8 with "0" as filler.
			String mCardBalanceSet = Util.parseStr(String.format("%02X",load_amount_int), 8, "0", true, true);
			// Only the last 12 characters of a longer device_sn go to initLoad; a 16-character
			// number loses its first four. Shorter numbers pass unchanged. The full number still
			// goes into the request record.
			String device_sn_short = device_sn.length()>12 ? device_sn.substring(device_sn.length()-12, device_sn.length()) : device_sn;
			tmpRsp = mTag.initLoad(mCardBalanceSet, device_sn_short);
	    			
			if(!tmpRsp.isOkey()){
				SW12 = tmpRsp.getSw12S();
				logger.e("card int load failed:%s",SW12);
				errdesc = "圈存初始化失败:"+SW12;
				resultCode=ERR_LOAD_INIT;
				break;
			}
	    	// initLoad's reply is sliced from its end, with the last four hex characters left out.
	    	// For a 36-character reply: balance at 0-8, online serial at 8-12, card random at
	    	// 16-24, MAC1 at 24-32; characters 12-16 are not read.
	    	String initload_mac = tmpRsp.toString();
	    	int length=initload_mac.length();
	    	logger.e("圈存初始化结果:%s",initload_mac);
	    	
	        CardBean cb =new CardBean();
	        // The balance is read as hex and rewritten as ten decimal digits, for example
	        // "000003E8" becomes "0000001000".
	        int balance=Integer.parseInt(initload_mac.substring(length-36, length-28), 16);
	        String str3 = String.format("%010d",balance);
	        cb.setCardBalance(str3);
	        String onlineserial=initload_mac.substring(length-28, length-24);
	        cb.setonlineSN(onlineserial);
	        
	        // The eight-character card random gets four leading zeros, making twelve characters,
	        // before it goes into the request.
	        cb.setCardRandom("0000"+initload_mac.substring(initload_mac.length()-20, initload_mac.length()-12));
	        
	        cb.setMAC1(initload_mac.substring(initload_mac.length()-12, initload_mac.length()-4));
	        cb.setAppWasteSN(wastesn);
    		cb.setCardNo(mCardNO);
    		// The request carries card type "01" whatever mCardType holds.
    		cb.setCardType("01");
    		
    		cb.setDevice_sn(device_sn);
    		cb.setUser_id(user_id);
    		cb.setToken(SharedPrefUtil.getString("authtoken"));    		
    		// The amount goes to the backend in decimal, through Util.parseStr with length 10 and
    		// "0" filler. initLoad got the hex form instead.
    		cb.setLoadAmount(Util.parseStr(String.valueOf(load_amount_int), 10, "0", true, true));
    		
    		logger.i("圈存请求参数:%s",cb.toPrintString());

    		try{
    			String responseStr = "";
    			// 3001 marks the apply phase. If the request or its parsing throws, the code after
    			// this try still sees 3001: it sets TAC 33333333 and sends the confirm as a failed
    			// load.
    			resultCode=3001; //申请阶段出错时的结果码
    			if(is_use_new_ETC)
    			{
    				responseStr = CardSDK.instance().getNewEtcApi().etcLoadRequest(cb);
    			}else
    			{	
    				responseStr = SDKBussinessApi.instance().cardLoadApply(cb);
    			}
				JSONObject respObject = new JSONObject(responseStr);
				// A missing code defaults to 999999, which falls into the generic -5018 branch.
				// "000000" goes on to the write, and "000010" gives -5033.
				String code = respObject.optString("code", "999999");
				
				subObj.put("code",code);
				String errmsg = respObject.optString("errmsg", "deault");
				subObj.put("errmsg", errmsg);
				if(code.equals("000000"))
				{
					JSONObject dataObject = null;
					String syswasteid="";
					String loadTime="";
					String mac2="";
					// The backends name the serial differently: syswasteid under data in the new
					// API, store_sn under plaindata in the old one. Both supply mac2 and
					// store_time. A missing object makes optString throw NullPointerException; the
					// generic catch below reports that as a write exception, with resultCode still
					// 3001.
					if(is_use_new_ETC)
					{
						dataObject = respObject.optJSONObject("data");
						syswasteid=dataObject.optString("syswasteid");
					}else
					{
						dataObject = respObject.optJSONObject("plaindata");
						syswasteid=dataObject.optString("store_sn");					
					}
					
					mac2 = dataObject.optString("mac2");
					loadTime = dataObject.optString("store_time");
					cb.setMAC2(mac2);
					cb.setSysWasteSN(syswasteid);
					cb.setLoadTime(loadTime);
					// 3003 marks that MAC2 arrived. An exception after this point makes the code
					// after this try run handleLoadFailed again, with TAC 30000003.
					resultCode=3003; //写卡阶段出错时的结果码
					
					//执行圈存指令
	    			str3="66666666";
	    			tmpRsp=mTag.load(loadTime, mac2);
	    			 if(!tmpRsp.isOkey()){
	     				SW12 = tmpRsp.getSw12S();

	     				cb.setFlag("1");
	     				logger.e("圈存失败，进入异常处理流程：%s",SW12);
	     				// 9302 ends without recovery: resultCode -1, TAC 11111111 and an empty
	     				// description go straight to the confirm step.
	     				if(SW12.equals("9302"))
	     				{
	     					resultCode = -1;
	     					cb.setTAC("11111111");
	     					errdesc = "";
	     				}else
	     				{
	     					// Every other failure status goes to handleLoadFailed. It waits for
	     					// the card and decides from the balance or a prevent-draw command,
	     					// returning 0, 9406, ERR_LOAD_BALANCE_NOT_ADD or 5000. Its
	     					// load_amount_hex parameter receives onlineserial from initLoad.
	     					resultCode = handleLoadFailed(cb, SW12,balanceoriginal,load_amount_int, "11111111", onlineserial, mCardNOFromApp,responseHandlerInterface);
	     					
		     				if( resultCode== 0)
		     				{
		     					errdesc="load success";
		     					logger.e("圈存异常处理结束:%d",resultCode);
		     				}else
		     				{
	     						logger.e("card maybe load failed:%s",SW12);
		     					// 9406 from the recovery is named in the text so it stays distinct
		     					// from other failures. Every non-zero outcome here records TAC
		     					// FFFFFFFF.
		     					if(resultCode==9406)
		     					{
		     						errdesc = "圈存失败:"+SW12+"(9406)";
		     					}else
		     					{
		     						errdesc="圈存失败:"+SW12;
		     					}
		     					
	    						cb.setTAC("FFFFFFFF");
		     				}
	     				}

		     			// Only non-zero outcomes are sent to the error reporter, together with the
		     			// status word and the printable request.
		     			if(resultCode!=0)
		     			{
		     				reportError(String.valueOf( SW12+":"+cb.toPrintString()));
		     			}
	     			} else{
	     				//核对写卡后的余额
	     				resultCode=0;
	     				// After a write the card accepted, a balance of 0 or less counts as
	     				// unknown (5000). Example with 1000 before and 500 loaded: 1500 confirms
	     				// success and updates the record; 1000 gives 5000; any other value leaves
	     				// 0 and keeps the initLoad balance in the record.
	     				int balanceAfter = parseBalance(mTag.getBalance(true));
	     				if(balanceAfter>0)
	     				{
	     					int balanceExpected = balanceoriginal + load_amount_int;
	     					if(balanceAfter==balanceExpected)
	     					{
	     						logger.i("卡片余增加,%d:%d,圈存成功", balanceoriginal, balanceExpected);
	     						cb.setCardBalance(String.format("%010d", balanceAfter));
	     					}else if(balanceAfter==balanceoriginal)
	     					{
	     						logger.e("查询余额并未增加：%d--%d", balanceoriginal, balanceoriginal);
	     						resultCode=5000;
	     					}
			     			//获取圈存返回的TAC
	     					try {
	     						// The card's reply without its status word must be exactly eight
	     						// characters to be taken as the TAC. Anything else, or a throw,
	     						// turns the outcome into 5000, and a throw also records 55555555.
	     						str3 = tmpRsp.toStringNoSW();
	     						if(TextUtils.isEmpty(str3) || str3.length() != 8){
	     							resultCode=5000;
	     						}
	     					} catch (Exception e) {
	     						str3 = "55555555";
	     						resultCode=5000;
	     					}
	     				}else
	     				{
	     					resultCode=5000;
	     				}
		     			cb.setFlag("0");
		     			cb.setTAC(str3);
		     			errdesc="success";
	    			}
	     			
				} else if(code.equals("000010")) {
					errdesc = String.format("圈存申请失败：%s(%s)", errmsg,code);
					resultCode = - 5033;
					break;
				}else	{
					errdesc = String.format("圈存申请失败：%s(%s)", errmsg,code);
					resultCode = - 5018;
					break;
				}
			}catch (MyException me) {
				me.printStackTrace();
				errdesc=me.getMessage();
				reportError(errdesc+":"+cb.toPrintString());
			} catch (JSONException e) {
				e.printStackTrace();
				errdesc="解析圈存申请结果异常";
			}catch (Exception e) {
	
				errdesc="写卡异常:"+e.getMessage();
				reportError(errdesc+":"+e.getMessage());
			}
			
			// Every outcome except 5000 is confirmed to the backend. 5000 skips the confirm and
			// ends with a contact-support message, leaving data.code as whatever the apply reply
			// stored.
			if(resultCode!=5000){
				logger.i("圈存结果确定:%d",resultCode);
				int wait_count=2;
				String onlineResponse=null;
				String sync_result="失败";
				if(resultCode==0) {
		    		sync_result="成功";
		    		errdesc="圈存成功";
		    	}else
		    	{
		    		// Each failure phase writes its own fixed TAC: 33333333 when the apply failed,
		    		// 30000003 when the write was attempted and recovery runs again, and 30000005
		    		// when that recovery does not report success.
		    		if(resultCode==3001)
		    		{
		    			cb.setTAC("33333333");
		    		}else if(resultCode==3003)
		    		{
		    			cb.setTAC("30000003");
		    			try {
		    				// An exception from this second recovery counts as 5000. The confirm
		    				// step below is still entered. With the old API no validation call is
		    				// made for 5000, so data.code becomes 999008.
		    				resultCode = handleLoadFailed(cb, SW12, balanceoriginal, load_amount_int, "30000003", onlineserial, mCardNOFromApp, responseHandlerInterface);
		    			} catch (MyException e) {
		    				e.printStackTrace();
		    				resultCode=5000;
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    				resultCode=5000;
		    			}
		    			if(resultCode==0)
		    			{
		    				errdesc="load success2";
		    				logger.e("圈存异常处理结束2:%d",resultCode);
		    			}else
		    			{
		    				logger.e("card maybe load failed:%s",SW12);
		    				errdesc = resultCode==9406 ? "圈存失败:"+SW12+"(9406)" : "圈存失败:"+SW12;
		    				cb.setTAC("30000005");
		    			}
		    		}
		    		//重新读取卡余额
		    		try {
		    			Iso7816.Response balanceRsp = mTag.getBalance(true);
		    			if(balanceRsp.isOkey())
		    			{
		    				int balanceNow = parseBalance(balanceRsp);
		    				if(balanceNow>=0)
		    				{
		    					cb.setCardBalance(String.format("%010d", balanceNow));
		    				}
		    			}
		    		} catch (Exception e) {
		    		}
		    	}
				// wait_count 2 allows two passes, which the progress text numbers 1 and 2. A call
				// that throws saves the record through saveLoadRequest and sleeps 1 s after the
				// first failure and 2 s after the second. The loop repeats only while resultCode
				// is not 0, so a successful load gets one attempt. A call that returns without
				// throwing leaves the loop at once.
				do
				{
					if(resultCode!=5000){
						responseHandlerInterface.sendPrgressMessage(160, String.format("正在同步写卡%s信息(%d)",sync_result,(3-wait_count)));
					}					
					try{
						if(is_use_new_ETC){					
							onlineResponse=CardSDK.instance().getNewEtcApi().etcLoadConfirm(resultCode, cb);
							// a confirm the server took is not sent again
							break;
						}else{
							// 同步最终圈存结果
							if(resultCode==0 || resultCode==5000){
							}else{
								reportError("正在上送圈存确认失败"+(3-wait_count)+":"+cb.toPrintString());
							}

							if(resultCode!=5000){
								onlineResponse = SDKBussinessApi.instance().cardLoadValidation(resultCode, cb);
							}
							break;
					    }
					}catch(MyException e)
					{
						try {
							SDKBussinessApi.instance().saveLoadRequest(cb);// 本地保存结果
						} catch (MyException e1) {
							e1.printStackTrace();
						}										
						logger.e("圈存确认异常：%s",e.getMessage());
						reportError("圈存确认异常"+(3-wait_count)+e.getMessage()+":"+cb.toPrintString());						
					}catch(Exception e)
					{
						try {
							SDKBussinessApi.instance().saveLoadRequest(cb);// 本地保存结果
						} catch (MyException e1) {
							e1.printStackTrace();
						}
						logger.e("圈存确认异常：%s",e.getMessage());						
					}
					
				    SystemClock.sleep(1000*(3-wait_count));
				    wait_count-=1;
				}while(wait_count>0 && resultCode!=0)	;
				// The confirm reply's code and errmsg replace the apply ones in data, and
				// data.balance carries the record's balance. 999009 marks a reply that would not
				// parse, and 999008 marks no reply.
				if(!TextUtils.isEmpty(onlineResponse))
				{
		    		logger.e("圈存确认结果：%s", onlineResponse);
					try {
	    				JSONObject responseJson = new JSONObject(onlineResponse);								
						String code = responseJson.optString("code", "999999");
	    				subObj.put("code",code);					
	    				subObj.put("balance", cb.getCardBalance());
	    				String errdesc2 = responseJson.optString("errmsg", "deault");
	    				subObj.put("errmsg", errdesc2);
					} catch (JSONException e2) {
						e2.printStackTrace();
						try {
							subObj.put("code","999009");
							subObj.put("balance", cb.getCardBalance());
							subObj.put("errmsg", errdesc);
						} catch (JSONException e) {
						}
					}
				}else
				{
					try {
						subObj.put("code","999008");
						subObj.put("balance", cb.getCardBalance());
						subObj.put("errmsg", errdesc);
					} catch (JSONException e) {
					}
				}
			}
			else
			{
				errdesc="圈存结果异常，请及时联系客服处理";
				logger.i("圈存结果异常，请及时联系客服处理");
				break;
			}
			
		} while(false);
		
		// result is the phase or outcome code, and data.status the last status word. Every path
		// that breaks out of the do block reaches this assembly and the disconnect below.
		try {
			jo.put("result", resultCode);
			subObj.put("status", SW12);
			jo.put("data", subObj);
			jo.put("desc", errdesc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(mTag!=null){
			mTag.disconnect();
		}
		
		return jo.toString();
	}

    /**
     * obu 前置激活
     */
    @Override
    public synchronized String obuApplyPreActive(String req, XLResponseHandlerInterface callback) {
        // Issues the card and then the OBU for the order id saved under obuOrderId, then
        // pre-activates the OBU. The order is: card checks, card issue write, issue confirm, OBU
        // date and issue writes with obuNotice, activation requests with obuActivateNotice. Each
        // stage trades a fresh challenge for a server APDU and reports the write result. A failure
        // at any stage leaves the labeled block done, so the reply is built and the channel closed
        // in one place.
        String errmsg = "";  //错误信息
        String status = "9000"; //卡片状态
        String cardDate = "";
        JSONObject response = new JSONObject();//外层
        JSONObject respData = new JSONObject();   //内层结果 data

        // result starts at -1. Each server reply overwrites it, so a server refusal that breaks
        // without setting its own code returns the server's value.
        int result = -1;
        // 各分支设置好 result / errmsg 后跳出，统一组装返回结果
        done:
        {
            JSONObject json;
            try {
                json = new JSONObject(req);
            } catch (JSONException e) {
                e.printStackTrace();
                result = ERR_SDK_IN_PARAMS;
                errmsg = "接入参数不合法";
                break done;
            }

            // The order id comes from preferences, not from req. It is logged and then sent to
            // every backend call below.
            String saveOrderId = SharedPrefUtil.getString("obuOrderId");
            Log.e("obuOrderId====", saveOrderId);
            json.optString("plate_no");
            String obuId = json.optString("obu_id");

            try {
                mTag.connect();
            } catch (Exception e) {
                result = ERR_SEEK_CARD;
                // Uses the NFC re-placement text for NFC channels. Unlike load, other channels get
                // the generic seek-card text rather than putCardTips.
                errmsg = mTag != null && mTag.getID() == TECH_TAG_NFC ? "请移开卡片重新贴置于NFC感应区" : "寻卡异常";
                logger.e("寻卡异常2");
                break done;
            }

            //选择基本目录
            mTag.setType("0");//设置类型
            Iso7816.Response selectResp = mTag.selectByID(DFI_PSE);
            if (!selectResp.isOkey()) {
                status = selectResp.getSw12S();
                Log.e("选择应用===", selectResp.getSw12S());
                if (!status.equalsIgnoreCase("6A82")) {
                    String retryMsg = "选择应用失败，请重试:" + status;
                }
                errmsg = "选择应用失败" + status;
                result = ERR_COMN_SELECT_DF;
                break done;
            }

            //*********************读基本文件****************************************
            callback.sendStartMessage();
            Iso7816.Response readBinaryResp = mTag.readBinary(0x15);
            if (!readBinaryResp.isOkey()) {
                status = readBinaryResp.getSw12S();
                logger.e("readBinary failed:%s", status);
                errmsg = "读取基本文件失败:" + status;
                result = ERR_COMN_READ_BASE;
                break done;
            }
            String result18 = readBinaryResp.toString();
            status = readBinaryResp.getSw12S();
            logger.e("readBinary ok:%s", status);

            String str_hm = result18.substring(18, 20);
            String strhm = StringTools.bcd2Str(str_hm.getBytes()).substring(1, 2);//提取卡护照标志

            mCardType = Integer.parseInt(result18.substring(16, 18), 16);
            mCardNO = result18.substring(20, 40);
            Log.e("carNo", mCardNO + mCardType);
            if (!mCardNO.startsWith("37")) {
                result = ERR_NOT_LTK;
                errmsg = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
                break done;
            }

            // Plate bytes are hex characters 56-80 of the base file. A value starting with FFFF
            // means no plate; otherwise it is decoded as GBK and trimmed.
            String plate = result18.substring(56, 80);
            if (plate.substring(0, 4).equals("FFFF")) {
                mPlateNo = "";
            } else {
                try {
                    mPlateNo = new String(Util.HexStringToByteArray(plate), "GBK").trim();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    mPlateNo = "";
                    logger.e("the car plate encode gbk exception:%s", e.getMessage());
                }
            }
            logger.e("车牌号:%s,(%s)", mPlateNo, plate);

            //进行pin校验流程 strhm 卡护照标志
            if (strhm.equals("1")) {

                Iso7816.Response verifyResponse = mTag.verify_old();
                if (verifyResponse.isOkey()) {

                } else {
                    status = verifyResponse.getSw12S();
                    logger.e("verify pin failed:%s", status);
                    short sw12 = verifyResponse.getSw12();
                    if ((sw12 & 0xfff0) == 0x63C0){
                        errmsg = String.format("PIN校验失败,剩余%d次机会",sw12 & 0xf);
                    } else if (status.equals("6983")) {
                        errmsg = "PIN被锁定，无法圈存，请尽快联系客服";
                    } else {
                        errmsg = "PIN校验失败，请联系客服:" + status;
                    }
                    result = ERR_PIN_VER;
                    break done;
                }
            } else if (strhm.equals("4")) {
                Iso7816.Response verifyResponse = mTag.verify1();
                if (verifyResponse.isOkey()) {

                } else {
                    status = verifyResponse.getSw12S();
                    logger.e("verify pin failed:%s", status);
                    short sw12 = verifyResponse.getSw12();
                    if ((sw12 & 0xfff0) == 0x63C0){
                        errmsg = String.format("PIN校验失败,剩余%d次机会",sw12 & 0xf);
                    } else if (status.equals("6983")) {
                        errmsg = "PIN被锁定，无法圈存，请尽快联系客服";
                    } else {
                        errmsg = "PIN校验失败，请联系客服:" + status;
                    }
                    result = ERR_PIN_VER;
                    break done;
                }
            }
            // The card's four-byte challenge goes, with the card number, to aCardApply2. Its reply
            // carries the issue APDU written below.
            String apduGetRandom = "0084000004";
            byte[] responseData = mTag.transceive(Util.HexStringToByteArray(apduGetRandom));
            //获取卡片随机数
            Iso7816.Response getRandomResp = new Iso7816.Response(responseData);
            if (!getRandomResp.isOkey()) {
                result = ERR_CARD_RANDOM;
                errmsg = "获取卡片随机数异常:" + getRandomResp.getSw12S();
                break done;
            }
            String randomDate = getRandomResp.toStringNoSW();
            String desc = "";
            String issuSn = "";//交易序列号
            String issueFlag = "1";    //0:成功，1:失败; failed until the write is known to have worked
            int apiResult = -1;
            try {
                Log.e("LuTongka===", "开始卡片二发......");

                // The backend steps run in order: register the order, verify the vehicle, collect,
                // apply. A non-zero result stops the chain with that step's own error code.
                // data.code and data.errmsg hold the result and desc of the most recent reply.
                String jsonStr = SDKBussinessApi.instance().orderRegist(saveOrderId);
                JSONObject orderJson = new JSONObject(jsonStr);
                apiResult = orderJson.optInt("result");
                respData.put("code", apiResult);
                desc = orderJson.optString("desc");
                respData.put("errmsg", desc);
                if (apiResult == 0) {
                    //车辆验证
                    jsonStr = SDKBussinessApi.instance().vehicleVerify(saveOrderId);
                    JSONObject vehicleJson = new JSONObject(jsonStr);
                    apiResult = vehicleJson.optInt("result");
                    respData.put("code", apiResult);
                    desc = vehicleJson.optString("desc");
                    respData.put("errmsg", desc);
                    if (apiResult == 0) {
                        //车辆采集
                        jsonStr = SDKBussinessApi.instance().aCardCollect(saveOrderId);
                        JSONObject acardApplyJson = new JSONObject(jsonStr);
                        apiResult = acardApplyJson.optInt("result");
                        respData.put("code", apiResult);
                        desc = acardApplyJson.optString("desc");
                        respData.put("errmsg", desc);
                        if (apiResult == 0) {
                            //发卡申请
                            jsonStr = SDKBussinessApi.instance().aCardApply2(saveOrderId, mCardNO, randomDate);
                            JSONObject jb = new JSONObject(jsonStr);
                            apiResult = jb.optInt("result");
                            respData.put("code", apiResult);
                            desc = jb.optString("desc");
                            respData.put("errmsg", desc);
                            // On 0, the server's apdu is written to the card. The issue_sn from
                            // the reply is what the confirm reports later.
                            if (apiResult == 0) {//发卡申请成功
                                JSONObject dataJson = jb.optJSONObject("data");
                                String apdu = dataJson.optString("apdu");
                                issuSn = dataJson.optString("issue_sn");
                                Log.e("LuTongka===", "卡片二发申请成功,开始写卡......");

                                byte[] cmdResponseData = mTag.transceive(Util.HexStringToByteArray(apdu));
                                Iso7816.Response cmdWriteResp = new Iso7816.Response(cmdResponseData);
                                if (cmdWriteResp.isOkey()) {
                                    Log.e("LuTongka===", "写卡成功......");
                                    issueFlag = "0";
                                    errmsg = "";
                                    result = 0;
                                } else {
                                    Log.e("LuTongka===", "写卡失败......");
                                    // A failed write is checked by reading the base file again. A
                                    // plate present afterwards counts as issued (issueFlag 0,
                                    // result 0). A missing plate or a failed read counts as not
                                    // issued (issueFlag 1, result -1). A card that no longer
                                    // starts with 37 ends the call.
                                    Iso7816.Response readResp = mTag.readBinary(0x15);
                                    if (!readResp.isOkey()) {//读卡失败
                                        Log.e("LuTongka===", "写卡失败,读卡信息失败......");
                                        issueFlag = "1";
                                        errmsg = "";
                                        result = -1;
                                    } else {
                                        String readBaseCardMsg = readResp.toString();
                                        status = readResp.getSw12S();

                                        logger.e("readBinary ok:%s", status);

                                        String hzhxbz = readBaseCardMsg.substring(18, 20);
                                        strhm = StringTools.bcd2Str(hzhxbz.getBytes()).substring(1, 2);//提取卡护照标志

                                        mCardType = Integer.parseInt(readBaseCardMsg.substring(16, 18), 16);
                                        mCardNO = readBaseCardMsg.substring(20, 40);//提取卡号
                                        Log.e("carNo", mCardNO + mCardType);
                                        if (!mCardNO.startsWith("37")) {
                                            result = ERR_NOT_LTK;
                                            errmsg = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                                            logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
                                            break done;
                                        }

                                        //提取车牌号码
                                        String plate1 = readBaseCardMsg.substring(56, 80);
                                        if (plate1.substring(0, 4).equals("FFFF")) {
                                            mPlateNo = "";
                                        } else {
                                            try {
                                                mPlateNo = new String(Util.HexStringToByteArray(plate1), "GBK").trim();
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                                mPlateNo = "";
                                                logger.e("the car plate encode gbk exception:%s", e.getMessage());
                                            }
                                        }

                                        if (TextUtils.isEmpty(mPlateNo)) {
                                            Log.e("LuTongka===", "写卡失败,读卡信息没有车牌,下一步二发确认失败......");

                                            issueFlag = "1";
                                            errmsg = "";
                                            result = -1;
                                        } else {
                                            Log.e("LuTongka===", "写卡失败,读卡信息有车牌,下一步二发确认成功......");

                                            issueFlag = "0";
                                            errmsg = "";
                                            result = 0;
                                        }
                                    }

                                }
                            } else if (apiResult == 102) {
                                Log.e("LuTongka===", "卡片已经二发......");
                                errmsg = "";
                                result = 3001;
                            } else {
                                result = ERR_CARD_APPLY;
                                errmsg = "发卡申请失败：" + desc + "(" + apiResult + ")";
                                break done;
                            }
                        } else {
                            result = ERR_VEHICL_INFO_COLLECT;
                            errmsg = "车辆采集失败：" + desc + "(" + apiResult + ")";
                            break done;
                        }

                    } else {
                        result = ERR_VEHICL_VERIFY;
                        errmsg = "车辆验证失败：" + desc + "(" + apiResult + ")";
                        break done;
                    }

                } else {
                    result = ERR_ORDER_REGISR;
                    errmsg = "用户注册失败：" + desc + "(" + apiResult + ")";
                    break done;
                }
            } catch (JSONException e) {
                // Neither catch leaves the block. The confirmation below still runs, with
                // issueFlag and issuSn as they stood when the exception was thrown: issueFlag
                // starts as "1" (failed) and issuSn as empty.
                result = 3001;
                e.printStackTrace();
                Log.e("LuTongka===", "解析发卡申请结果异常");
                errmsg = "解析发卡申请结果异常";
            } catch (Exception e) {
                result = 3001;
                errmsg = "写卡异常:" + e.getMessage();
                reportError(errmsg + ":" + e.getMessage());
                Log.e("LuTongka===", "写卡异常:" + e.getMessage());
            }

            //*********************发起写卡确认************************************
            String result1 = null;
            // Up to two confirm attempts. Each failure stores the confirm inputs under saveType
            // card, then sleeps 1 s and 2 s. When result is already 0, the first failure ends the
            // loop: result1 stays null and the call fails with ERR_CARD_APPLY.
            if (apiResult != 102) {
                int count = 0;
                int retry = 1;
                while (true) {
                    try {
                        Date curDate = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        // Each attempt stamps its own time as fourteen digits in the form
                        // yyyyMMddHHmmss. The stamp is also what gets stored if the attempt fails.
                        cardDate = sdf.format(curDate);
                        Log.e("LuTongka===", "发起写卡确认.....");
                        result1 = SDKBussinessApi.instance().aCardConfirm(saveOrderId, mCardNO, issuSn, issueFlag, cardDate);
                        break;
                    } catch (Exception e) {
                        Log.e("LuTongka===", "写卡确认请求异常....." + e.getMessage());
                        logger.e("写卡确认异常：%s", e.getMessage());
                        SharedPrefUtil.putString("saveType", "card");
                        SharedPrefUtil.putString("orderId", saveOrderId);
                        SharedPrefUtil.putString("cardNo", mCardNO);
                        SharedPrefUtil.putString("issueSn", issuSn);
                        SharedPrefUtil.putString("issueResult", issueFlag);
                        SharedPrefUtil.putString("cardDate", cardDate);
                        reportError("写卡确认异常" + retry + e.getMessage());
                        SystemClock.sleep(retry++ * 1000);
                        count++;
                        // 最多两次；写卡已成功时不再重试
                        if (count >= 2 || result == 0) {
                            break;
                        }
                    }
                }
                if (!TextUtils.isEmpty(result1)) {
                    logger.e("写卡确认结果：%s", result1);
                    Log.e("LuTongka===", "写卡确认结果...." + result1);
                    JSONObject confirmJson;
                    try {
                        confirmJson = new JSONObject(result1);
                        apiResult = confirmJson.optInt("result");
                        desc = confirmJson.optString("desc");
                        // An accepted confirm of a failed write (issueFlag 1) still ends as
                        // ERR_CARD_APPLY, with the record saved. Only an accepted confirm of a
                        // successful write lets the OBU steps run.
                        if (apiResult == 0) {
                            if (issueFlag.equals("1")) {
                                Log.e("LuTongka===", "写卡确认结果....-5037");
                                SharedPrefUtil.putString("saveType", "card");
                                SharedPrefUtil.putString("orderId", saveOrderId);
                                SharedPrefUtil.putString("cardNo", mCardNO);
                                SharedPrefUtil.putString("issueSn", issuSn);
                                SharedPrefUtil.putString("issueResult", issueFlag);
                                SharedPrefUtil.putString("cardDate", cardDate);

                                result = ERR_CARD_APPLY;
                                errmsg = "写卡失败!";
                                break done;
                            } else {
                                Log.e("LuTongka===", "写卡确认成功....");
                            }
                        } else {
                            SharedPrefUtil.putString("saveType", "card");
                            SharedPrefUtil.putString("orderId", saveOrderId);
                            SharedPrefUtil.putString("cardNo", mCardNO);
                            SharedPrefUtil.putString("issueSn", issuSn);
                            SharedPrefUtil.putString("issueResult", issueFlag);
                            SharedPrefUtil.putString("cardDate", cardDate);

                            errmsg = "写卡确认异常：" + desc + "(" + apiResult + ")";
                            result = ERR_CARD_APPLY;
                            break done;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SharedPrefUtil.putString("saveType", "card");
                        SharedPrefUtil.putString("orderId", saveOrderId);
                        SharedPrefUtil.putString("cardNo", mCardNO);
                        SharedPrefUtil.putString("issueSn", issuSn);
                        SharedPrefUtil.putString("issueResult", issueFlag);
                        SharedPrefUtil.putString("cardDate", cardDate);

                        errmsg = "写卡确认解析异常：" + desc + "(" + apiResult + ")";
                        result = ERR_CARD_APPLY;
                        break done;
                    }
                } else {
                    SharedPrefUtil.putString("saveType", "card");
                    SharedPrefUtil.putString("orderId", saveOrderId);
                    SharedPrefUtil.putString("cardNo", mCardNO);
                    SharedPrefUtil.putString("issueSn", issuSn);
                    SharedPrefUtil.putString("issueResult", issueFlag);
                    SharedPrefUtil.putString("cardDate", cardDate);
                    errmsg = "写卡确认异常：" + desc + "(" + apiResult + ")";
                    result = ERR_CARD_APPLY;
                    break done;
                }
            }
            //*********************发起OBU二发指令申请********************************
            String obuMacStr;
            String obuRandom;
            String obuApdu;

            //选择obu-主应用
            String apduSelectObuAppMain = "00A40000023F00";
            String apduObuRandom = "0084000004";
            String obuwritestatus = "0";
            int applyResult;
            // getMac is read while the card side is still selected. Its value goes with the OBU
            // challenge to obuApply.
            obuMacStr = mTag.getMac();
            // Type "1" addresses the OBU side; every command from here on goes to the OBU.
            mTag.setType("1");//设置类型
            responseData = mTag.transceive(Util.HexStringToByteArray(apduSelectObuAppMain));
            Iso7816.Response obuselectmainappResp10 = new Iso7816.Response(responseData);
            if (obuselectmainappResp10.isOkey()) {
                responseData = mTag.transceive(Util.HexStringToByteArray(apduObuRandom));
                Iso7816.Response randomData1 = new Iso7816.Response(responseData);
                if (randomData1.isOkey()) {
                    obuRandom = randomData1.toStringNoSW();
                    Log.e("obuRandom", obuRandom);
                    try {
                        String orderApply = SDKBussinessApi.instance().obuApply(saveOrderId, obuId, obuMacStr, obuRandom);
                        JSONObject json1 = new JSONObject(orderApply);
                        result = json1.optInt("result");
                        respData.put("code", result);
                        desc = json1.optString("desc");
                        respData.put("errmsg", desc);
                        // obuApply result 0 writes its apdu, the date update. 102 means the OBU is
                        // already issued and goes straight to activation. Any other result ends
                        // the call with the server's result, and its desc in errmsg.
                        if (result == 0) {//obu更新日期申请成功
                            JSONObject dataJson = json1.optJSONObject("data");
                            obuApdu = dataJson.optString("apdu");
                            byte[] oburesponseData = mTag.transceive(Util.HexStringToByteArray(obuApdu));
                            Iso7816.Response obuWriteResp = new Iso7816.Response(oburesponseData);
                            if (obuWriteResp.isOkey()) {
                                Log.e("LuTongKa", "obu更新日期指令成功");
                                applyResult = 0;
                                obuwritestatus = "0";
                            } else {
                                //写卡失败
                                applyResult = -1;
                                obuwritestatus = "1";
                                errmsg = "obu更新日期失败:" + obuWriteResp.getSw12S();
                                Log.e("LuTongKa", "obu更新日期指令失败");
                            }
                        } else if (result == 102) {
                            applyResult = 102;
                            obuwritestatus = "0";
                        } else {
                            errmsg = "obu更新日期请求失败:" + desc + ":" + result;
                            break done;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errmsg = "解析obu更新日期请求结果异常";
                        result = ERR_OBU_APPLY;
                        break done;
                    } catch (Exception e) {
                        errmsg = "obu更新日期请求异常:" + e.getMessage();
                        reportError(errmsg + ":" + e.getMessage());
                        result = ERR_OBU_APPLY;
                        break done;
                    }

                    // ---------------二发申请成功，进行二发指令执行
                    if (applyResult != 102) {
                        if (applyResult == 0) {
                            try {
                                //选择obu-主应用
                                apduSelectObuAppMain = "00A40000023F00";
                                byte[] resultMainApp = mTag.transceive(Util.HexStringToByteArray(apduSelectObuAppMain));
                                Iso7816.Response obuselectmainappResp = new Iso7816.Response(resultMainApp);
                                if (obuselectmainappResp.isOkey()) {
                                    ;
                                } else {
                                    errmsg = "选择obu主应用失败:" + obuselectmainappResp.getSw12S();
                                    result = ERR_COMN_SELECT_DF;
                                    break done;
                                }

                                ///////////////////////////start obu选择应用////////////////////////////////////////////
                                //选择obu-应用
                                String apduObuSelectApp = "00A4000002DF01";
                                resultMainApp = mTag.transceive(Util.HexStringToByteArray(apduObuSelectApp));
                                Iso7816.Response obuSelectAppResp = new Iso7816.Response(resultMainApp);
                                if (obuSelectAppResp.isOkey()) {
                                    ;
                                } else {
                                    errmsg = "选择obu应用失败:" + obuSelectAppResp.getSw12S();
                                    result = ERR_COMN_SELECT_DF;
                                    break done;
                                }
                                ///////////////////////////end obu选择应用////////////////////////////////////////////

                                //////////////////////// start obu 二发 /////////////////////////////////////////////////////////////

                                byte[] oburesponseData1 = mTag.transceive(Util.HexStringToByteArray(apduObuRandom));
                                Iso7816.Response obuRandomData = new Iso7816.Response(oburesponseData1);
                                if (obuRandomData.isOkey()) {
                                    ;
                                } else {
                                    errmsg = "获取obu随机数异常:" + obuRandomData.getSw12S();
                                    result = ERR_OBU_RANDOM;
                                    break done;
                                }

                                String obudate = SDKBussinessApi.instance().obuDate(obuId, obuRandomData.toStringNoSW(), saveOrderId);
                                JSONObject obudataJson = new JSONObject(obudate);
                                result = obudataJson.optInt("result");
                                respData.put("code", result);
                                desc = obudataJson.optString("desc");
                                respData.put("errmsg", desc);
                                if (result == 0) {
                                    JSONObject dataJson = obudataJson.optJSONObject("data");
                                    String apdu = dataJson.optString("apdu");
                                    byte[] responseData1 = mTag.transceive(Util.HexStringToByteArray(apdu));
                                    Iso7816.Response obuResp = new Iso7816.Response(responseData1);
                                    if (obuResp.isOkey()) {
                                        obuwritestatus = "0";
                                        Log.e("LuTongKa", "obu二发执行指令成功");
                                    } else {
                                        //写卡失败
                                        obuwritestatus = "1";
                                        errmsg = "obu二发失败!" + obuResp.getSw12S();
                                        Log.e("LuTongKa", "obu二发执行指令失败");
                                    }
                                } else {
                                    errmsg = "obu二发请求失败:" + desc + ":" + result;
                                    break done;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                errmsg = "解析obu二发结果异常";
                                result = ERR_OBU_APPLY;
                                break done;
                            } catch (Exception e) {
                                errmsg = "obu二发异常:" + e.getMessage();
                                reportError(errmsg + ":" + e.getMessage());
                                result = ERR_OBU_APPLY;
                                break done;
                            }
                            //////////////////////// end obu-二发 /////////////////////////////////////////////////////////////
                        }

                        // obuNotice reports the write status. A failed or rejected notice stores
                        // saveType obu with the order id and flag, and ends with ERR_OBU_COMFIRM.
                        // An accepted notice of a failed write ends with -1.
                        try {
                            //obu二发执行结果确认
                            result1 = SDKBussinessApi.instance().obuNotice(saveOrderId, obuwritestatus);
                        } catch (Exception e) {
                            logger.e("obu二发确认异常：%s", e.getMessage());
                            result1 = null;
                            reportError("obu二发确认异常" + e.getMessage());
                        }
                        if (!TextUtils.isEmpty(result1)) {
                            logger.e("obu二发确认结果：%s", result1);
                            try {
                                JSONObject jb = new JSONObject(result1);
                                result = jb.optInt("result");
                                desc = jb.optString("desc");
                                if (result != 0) {
                                    errmsg = "obu二发确认异常：" + desc + "(" + result + ")";
                                    SharedPrefUtil.putString("saveType", "obu");
                                    SharedPrefUtil.putString("orderId", saveOrderId);
                                    SharedPrefUtil.putString("write_flag", obuwritestatus);
                                    result = ERR_OBU_COMFIRM;
                                    break done;
                                } else {
                                    if (obuwritestatus.equals("1")) {
                                        result = -1;
                                        break done;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                errmsg = "obu二发确认解析异常：" + desc + "(" + result + ")";
                                SharedPrefUtil.putString("saveType", "obu");
                                SharedPrefUtil.putString("orderId", saveOrderId);
                                SharedPrefUtil.putString("write_flag", obuwritestatus);
                                result = ERR_OBU_COMFIRM;
                                break done;
                            }
                        } else {
                            errmsg = "obu二发确认异常：" + desc + "(" + result + ")";
                            SharedPrefUtil.putString("saveType", "obu");
                            SharedPrefUtil.putString("orderId", saveOrderId);
                            SharedPrefUtil.putString("write_flag", obuwritestatus);
                            result = ERR_OBU_COMFIRM;
                            break done;
                        }

                    } else {
                        logger.e("obu二发结果：%s", "obu设备已经二发,进行激活");
                        //如果已经二发，则进行激活
                    }
                    //////////////////////// start obu 前置激活 /////////////////////////////////////////////////////////////
                    String obuActivita;
                    int activateResult;
                    try {

                        //选择obu-主应用
                        apduSelectObuAppMain = "00A40000023F00";
                        byte[] resultMainApp = mTag.transceive(Util.HexStringToByteArray(apduSelectObuAppMain));
                        Iso7816.Response obuselectmainappResp = new Iso7816.Response(resultMainApp);
                        if (obuselectmainappResp.isOkey()) {
                            ;
                        } else {
                            errmsg = "选择obu主应用失败:" + obuselectmainappResp.getSw12S();
                            result = ERR_COMN_SELECT_DF;
                            break done;
                        }

                        byte[] oburesponseData1 = mTag.transceive(Util.HexStringToByteArray(apduObuRandom));
                        Iso7816.Response obuRandomData = new Iso7816.Response(oburesponseData1);
                        if (obuRandomData.isOkey()) {
                            ;
                        } else {
                            errmsg = "获取obu随机数异常:" + obuRandomData.getSw12S();
                            result = ERR_OBU_RANDOM;
                            break done;
                        }

                        //obu激活指令
                        String obuActivity = SDKBussinessApi.instance().obuActivate(saveOrderId, obuId, obuRandomData.toStringNoSW());
                        JSONObject obuActivityJson = new JSONObject(obuActivity);
                        result = obuActivityJson.optInt("result");
                        respData.put("code", result);
                        desc = obuActivityJson.optString("desc");
                        respData.put("errmsg", desc);
                        if (result != 0) {
                            errmsg = "obu激活指令获取失败:" + desc + ":" + result;
                            break done;
                        }

                        byte[] oburesponseData2 = mTag.transceive(Util.HexStringToByteArray(apduObuRandom));
                        Iso7816.Response obuRandomData2 = new Iso7816.Response(oburesponseData2);
                        if (!obuRandomData2.isOkey()) {
                            errmsg = "获取obu随机数异常:" + obuRandomData2.getSw12S();
                            result = ERR_OBU_RANDOM;
                            break done;
                        }

                        String obuPrefunctionActivity = SDKBussinessApi.instance().obuPreActivate(saveOrderId, obuId, obuRandomData2.toStringNoSW());
                        JSONObject obuPrefunctionactivityJson = new JSONObject(obuPrefunctionActivity);
                        result = obuPrefunctionactivityJson.optInt("result");
                        respData.put("code", result);
                        desc = obuPrefunctionactivityJson.optString("desc");
                        respData.put("errmsg", desc);
                        if (result == 0) {
                            JSONObject dataJson = obuPrefunctionactivityJson.optJSONObject("data");
                            String apdu = dataJson.optString("apdu");
                            byte[] responseData1 = mTag.transceive(Util.HexStringToByteArray(apdu));

                            Iso7816.Response obuResp = new Iso7816.Response(responseData1);
                            if (obuResp.isOkey()) {
                                errmsg = "obu预激活成功!";
                                Log.e("obu激活====", "激活成功!!!");
                                activateResult = 0;
                                obuActivita = "0";
                            } else {
                                errmsg = "obu预激活失败:" + obuResp.getSw12S();
                                Log.e("obu激活====", "激活失败!!!");
                                activateResult = -1;
                                obuActivita = "1";
                            }
                        } else {
                            errmsg = "obu预激活指令获取失败:" + desc + ":" + result;
                            break done;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = ERR_OBU_ACTIVE;
                        errmsg = "解析obu激活结果异常";
                        break done;
                    } catch (Exception e) {
                        result = ERR_OBU_ACTIVE;
                        errmsg = "obu激活异常:" + e.getMessage();
                        reportError(errmsg + ":" + e.getMessage());
                        break done;
                    }
                    //////////////////////// end obu 前置激活 /////////////////////////////////////////////////////////////

                    try {
                        //obu激活确认
                        result1 = SDKBussinessApi.instance().obuActivateNotice(saveOrderId, obuId, obuActivita, errmsg);
                    } catch (Exception e) {
                        logger.e("obu激活确认异常：%s", e.getMessage());
                        SharedPrefUtil.putString("saveType", "obuActive");
                        SharedPrefUtil.putString("orderId", saveOrderId);
                        SharedPrefUtil.putString("obuId", obuId);
                        SharedPrefUtil.putString("status", obuActivita);
                        SharedPrefUtil.putString("statusDesc", errmsg);
                        reportError("obu激活确认异常" + e.getMessage());
                        result1 = null;
                    }
                    if (!TextUtils.isEmpty(result1)) {
                        logger.e("obu激活确认结果：%s", result1);
                        JSONObject jb;
                        try {
                            jb = new JSONObject(result1);
                            result = jb.optInt("result");
                            desc = jb.optString("desc");
                            if (result == 0) {
                                if (obuActivita.equals("0")) {
                                    errmsg = "obu激活确认成功";
                                    result = 0;
                                    break done;
                                } else if (obuActivita.equals("1")) {
                                    result = -1;
                                    break done;
                                }
                                result = activateResult;
                            } else {
                                SharedPrefUtil.putString("saveType", "obuActive");
                                SharedPrefUtil.putString("orderId", saveOrderId);
                                SharedPrefUtil.putString("obuId", obuId);
                                SharedPrefUtil.putString("status", obuActivita);
                                SharedPrefUtil.putString("statusDesc", errmsg);
                                errmsg = "obu激活确认异常：" + desc + "(" + result + ")";
                                result = ERR_OBU_COMFIRM;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SharedPrefUtil.putString("saveType", "obuActive");
                            SharedPrefUtil.putString("orderId", saveOrderId);
                            SharedPrefUtil.putString("obuId", obuId);
                            SharedPrefUtil.putString("status", obuActivita);
                            SharedPrefUtil.putString("statusDesc", errmsg);
                            errmsg = "obu激活确认解析异常：" + desc + "(" + result + ")";
                            result = ERR_OBU_COMFIRM;

                        }
                    } else {
                        SharedPrefUtil.putString("saveType", "obuActive");
                        SharedPrefUtil.putString("orderId", saveOrderId);
                        SharedPrefUtil.putString("obuId", obuId);
                        SharedPrefUtil.putString("status", obuActivita);
                        SharedPrefUtil.putString("statusDesc", errmsg);
                        errmsg = "obu激活确认异常：" + desc + "(" + result + ")";
                        result = ERR_OBU_COMFIRM;

                    }

                } else {
                    errmsg = "获取obu随机数异常:" + randomData1.getSw12S();
                    result = ERR_OBU_RANDOM;
                    break done;
                }
            } else {
                errmsg = "选择obu主应用失败:" + obuselectmainappResp10.getSw12S();
                result = ERR_COMN_SELECT_DF;
                break done;
            }
        }
        // data.status holds the last card status word recorded, or 9000 when none was. data.code
        // and data.errmsg hold the last server reply.
        try {
            response.put("result", result);
            respData.put("status", status);
            response.put("data", respData);
            response.put("desc", errmsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mTag != null) {
            mTag.disconnect();
        }
        return response.toString();
    }

    /**
     * obu发行申请：卡片二发及写卡确认，随后进行obu二发与激活
     */
    @Override
    public synchronized String obuApply(String reqeustInfo, XLResponseHandlerInterface callback) {
        // Runs the same card issue and OBU issue sequence as obuApplyPreActive, but finishes by
        // writing the APDU from obuActivate itself instead of a pre-activation APDU. A server
        // refusal breaks out with the server's result as rc and its desc as rD. Local failures set
        // their own codes.
        int rc = -1;
        String rD = "";
        String status = "9000";
        JSONObject result = new JSONObject();
        JSONObject resultData = new JSONObject();

        JSONObject reqeustInfoObject = null;
        String obuOrderId = "";
        String plateNo = "";
        String obuId = "";
        String cardDate = "";
        // "1" (failed) until the card write is known to have worked
        String issueResult = "1";
        String issue_sn = "";

        // 任一步骤结束时跳出此块，统一组装返回结果
        process:
        {
            try {
                reqeustInfoObject = new JSONObject(reqeustInfo);
            } catch (JSONException e) {
                rc = ERR_SDK_IN_PARAMS;
                rD = "接入参数不合法";
                e.printStackTrace();
                break process;
            }
            // The order id comes from preferences. plate_no and obu_id come from the request, and
            // only obu_id is used later.
            obuOrderId = SharedPrefUtil.getString("obuOrderId");
            plateNo = reqeustInfoObject.optString("plate_no");
            obuId = reqeustInfoObject.optString("obu_id");

            try {
                mTag.connect();
            } catch (Exception e) {
                if (mTag != null) {
                    mTag.getID();
                }
                rc = ERR_SEEK_CARD;
                logger.e("寻卡异常2");
                rD = "寻卡异常!";
                break process;
            }

            mTag.setType("0");


            // 选择 PSE
            Iso7816.Response rsp = mTag.selectByID(DFI_PSE);
            if (rsp.isOkey()) {
                callback.sendStartMessage();
                // 读取基本信息文件
                rsp = mTag.readBinary(21);
                if (rsp.isOkey()) {

                    String baseFile = rsp.toString();
                    status = rsp.getSw12S();
                    logger.e("readBinary ok:%s", status);
                    String hex_cardType = baseFile.substring(18, 20);
                    byte[] cardType = hex_cardType.getBytes();
                    String bcdCardType = StringTools.bcd2Str(cardType);
                    // Same PIN flag derivation as load: pinType "1" uses verify_old, "4" uses
                    // verify1, any other value skips the check.
                    String pinType = bcdCardType.substring(1, 2);
                    String cardType1 = baseFile.substring(16, 18);
                    mCardType = Integer.parseInt(cardType1, 16);
                    mCardNO = baseFile.substring(20, 40); // 20~40
                    Log.e("carNo", mCardNO + mCardType);
                    if (!mCardNO.startsWith("37")) {
                        rc = ERR_NOT_LTK;
                        rD = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                        logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
                        break process;
                    }
                    String hex_bind_plate = baseFile.substring(56, 80);
                    if (hex_bind_plate.substring(0, 4).equals("FFFF")) {
                        mPlateNo = "";
                    } else {
                        try {
                            byte[] bind_plate_bytes = Util.HexStringToByteArray(hex_bind_plate);
                            mPlateNo = new String(bind_plate_bytes, "GBK").trim();
                        } catch (UnsupportedEncodingException e) {
                            mPlateNo = "";
                            e.printStackTrace();
                            logger.e("the car plate encode gbk exception:%s", e.getMessage());
                        }
                    }
                    logger.e("车牌号:%s,(%s)", mPlateNo, hex_bind_plate);

                    // 按卡片类型校验PIN
                    if (pinType.equals("1")) {
                        rsp = mTag.verify_old();
                        if (!rsp.isOkey()) {
                            status = rsp.getSw12S();
                            logger.e("verify pin failed:%s", status);
                            short sw12 = rsp.getSw12();
                            // Status words 63C0..63CF carry the remaining tries in the low four
                            // bits, e.g. 63C3 gives 3 tries left. 6983 is reported as locked.
                            // Every failure ends with -5011.
                            if ((sw12 & 0xFFF0) == 0x63C0) {
                                int onced = sw12 & 0x0F;
                                rD = String.format("PIN校验失败,剩余%d次机会", onced);
                            } else  if (status.equals("6983")){
                                rD = "PIN被锁定，无法圈存，请尽快联系客服";
                            } else {
                                rD = "PIN校验失败，请联系客服:"+status;
                            }
                            rc = ERR_PIN_VER;
                            break process;
                        }
                    } else if (pinType.equals("4")) {
                        rsp = mTag.verify1();
                        if (!rsp.isOkey()) {
                            status = rsp.getSw12S();
                            logger.e("verify pin failed:%s", status);
                            short sw12 = rsp.getSw12();
                            if ((sw12 & 0xFFF0) == 0x63C0) {
                                int onced = sw12 & 0x0F;
                                rD = String.format("PIN校验失败,剩余%d次机会", onced);
                            } else  if (status.equals("6983")){
                                rD = "PIN被锁定，无法圈存，请尽快联系客服";
                            } else {
                                rD = "PIN校验失败，请联系客服:"+status;
                            }
                            rc = ERR_PIN_VER;
                            break process;
                        }
                    }

                    // 获取卡片随机数
                    byte[] rspbys = mTag.transceive(Util.HexStringToByteArray("0084000004"));
                    rsp = new Iso7816.Response(rspbys);
                    if (rsp.isOkey()) {
                        String catGetRandomStr = rsp.toStringNoSW();
                        rc = -1;
                        String failDesc = "";
                        int writeCode;
                        try {
                            Log.e("LuTongka===", "开始卡片二发......");
                            //订单登记
                            String orderRegint = SDKBussinessApi.instance().orderRegist(obuOrderId);
                            JSONObject orderRegintJson = new JSONObject(orderRegint);
                            rc = orderRegintJson.optInt("result");
                            resultData.put("code", rc);
                            rD = orderRegintJson.optString("desc");
                            resultData.put("errmsg", rD);
                            if (rc != 0) {
                                break process;
                            }

                            //车辆校验
                            String vehicleVerify = SDKBussinessApi.instance().vehicleVerify(obuOrderId);
                            JSONObject vehicleVerifyJson = new JSONObject(vehicleVerify);
                            rc = vehicleVerifyJson.optInt("result");
                            resultData.put("code", rc);
                            rD = vehicleVerifyJson.optString("desc");
                            resultData.put("errmsg", rD);
                            if (rc != 0) {
                                break process;
                            }

                            //卡片采集
                            String aCardCollect = SDKBussinessApi.instance().aCardCollect(obuOrderId);
                            JSONObject aCardCollectJson = new JSONObject(aCardCollect);
                            rc = aCardCollectJson.optInt("result");
                            resultData.put("code", rc);
                            rD = aCardCollectJson.optString("desc");
                            resultData.put("errmsg", rD);
                            if (rc != 0) {
                                break process;
                            }

                            //卡片二发申请
                            String apply = SDKBussinessApi.instance().aCardApply2(obuOrderId, mCardNO, catGetRandomStr);
                            JSONObject applyJson = new JSONObject(apply);
                            rc = applyJson.optInt("result");

                            resultData.put("code", rc);
                            rD = applyJson.optString("desc");
                            resultData.put("errmsg", rD);

                            // 0 writes the apdu. 102 means already issued: writeCode 3001, and the
                            // confirm is skipped. Any other value ends with the server's reply.
                            if (rc == 0) {
                                JSONObject data = applyJson.optJSONObject("data");
                                String apdu = data.optString("apdu");
                                issue_sn = data.optString("issue_sn");
                                Log.e("LuTongka===", "卡片二发申请成功,开始写卡......");
                                Iso7816.Response cardResponse = new Iso7816.Response(mTag.transceive(Util.HexStringToByteArray(apdu)));
                                if (cardResponse.isOkey()) {
                                    //一次写卡成功，不需要读卡信息
                                    Log.e("LuTongka===", "写卡成功......");
                                    issueResult = "0";
                                    writeCode = 0;
                                }else {
                                    Log.e("LuTongka===", "写卡失败......");
                                    //一次写卡失败 需要读取卡片信息
                                    rsp = mTag.readBinary(21);
                                    if (rsp.isOkey()) {
                                        String _baseFile = rsp.toString();
                                        status = rsp.getSw12S();
                                        logger.e("readBinary ok:%s", status);
                                        String _hex_cardType = _baseFile.substring(18, 20);
                                        byte[] _cardType = _hex_cardType.getBytes();
                                        String _bcdCardType = StringTools.bcd2Str(_cardType);
                                        String _pinType = _bcdCardType.substring(1, 2);
                                        String _cardType1 = _baseFile.substring(16, 18);
                                        mCardType = Integer.parseInt(_cardType1, 16);
                                        mCardNO = _baseFile.substring(20, 40); // 20~40
                                        Log.e("carNo", mCardNO + mCardType);
                                        if (!mCardNO.startsWith("37")) {
                                            logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
                                            rD = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                                            rc = ERR_NOT_LTK;
                                            break process;
                                        }
                                        String _hex_bind_plate = _baseFile.substring(56, 80);
                                        if (_hex_bind_plate.substring(0, 4).equals("FFFF")) {
                                            mPlateNo = "";
                                        } else {
                                            try {
                                                byte[] bind_plate_bytes = Util.HexStringToByteArray(_hex_bind_plate);
                                                mPlateNo = new String(bind_plate_bytes, "GBK").trim();
                                            } catch (UnsupportedEncodingException e) {
                                                mPlateNo = "";
                                                e.printStackTrace();
                                                logger.e("the car plate encode gbk exception:%s", e.getMessage());
                                            }
                                        }

                                        // After a failed write, a plate on the card counts as
                                        // issued. writeCode 0 also stops the confirm loop below
                                        // from retrying.
                                        if (!TextUtils.isEmpty(mPlateNo)) {
                                            Log.e("LuTongka===", "写卡失败,读卡信息有车牌,下一步二发确认成功......");
                                            issueResult = "0";
                                            writeCode = 0;
                                        }else {
                                            Log.e("LuTongka===", "写卡失败,读卡信息没有车牌,下一步二发确认失败......");
                                            issueResult = "1";
                                            writeCode = -1;
                                        }
                                    } else {
                                        Log.e("LuTongka===", "写卡失败,读卡信息失败......");
                                        issueResult = "1";
                                        writeCode = -1;
                                    }
                                }
                            } else if (rc == 102) {
                                Log.e("LuTongka===", "卡片已经二发......");
                                writeCode = 3001;
                            } else {
                                break process;
                            }
                        } catch (JSONException e) {
                            writeCode = 3001;
                            e.printStackTrace();
                            Log.e("LuTongka===", "解析发卡申请结果异常");
                            failDesc = "解析发卡申请结果异常";
                        } catch (Exception e) {
                            writeCode = 3001;
                            failDesc = "写卡异常:" + e.getMessage();
                            reportError(failDesc+":"+e.getMessage());
                            Log.e("LuTongka===", "写卡异常:" + e.getMessage());
                        }

                        // Example: with writeCode -1, the first failed call retries after 1 s, and
                        // the second gives up after a 2 s wait. With writeCode 0, it gives up
                        // after the first 1 s wait. Giving up stores the record and ends the call
                        // with rc from the last reply.
                        if (rc != 102) {
                            // 写卡确认，请求异常时间隔递增重试，仅在写卡未成功时再次发起
                            int delay = 1;
                            int times = 2;
                            while (true) {
                                String aCardConfirm;
                                try {
                                    Date date = new Date();
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                                    cardDate = simpleDateFormat.format(date);
                                    Log.e("LuTongka===", "发起写卡确认.....");
                                    aCardConfirm = SDKBussinessApi.instance().aCardConfirm(obuOrderId, mCardNO, issue_sn, issueResult, cardDate);
                                } catch (Exception e) {
                                    Log.e("LuTongka===", "写卡确认请求异常....." + e.getMessage());
                                    logger.e("写卡确认异常：%s", e.getMessage());
                                    SharedPrefUtil.putString("saveType", "card");
                                    SharedPrefUtil.putString("orderId", obuOrderId);
                                    SharedPrefUtil.putString("cardNo", mCardNO);
                                    SharedPrefUtil.putString("issueSn", issue_sn);
                                    SharedPrefUtil.putString("issueResult", issueResult);
                                    SharedPrefUtil.putString("cardDate", cardDate);
                                    reportError("写卡确认异常" + delay + e.getMessage());
                                    SystemClock.sleep(delay * 1000);
                                    --times;
                                    ++delay;
                                    if (times > 0 && writeCode != 0) {
                                        continue;
                                    }
                                    aCardConfirm = null;
                                }

                                if (!TextUtils.isEmpty(aCardConfirm)) {
                                    logger.e("写卡确认结果：%s", aCardConfirm);
                                    Log.e("LuTongka===", "写卡确认结果...." + aCardConfirm);
                                    try {
                                        JSONObject jsonObject = new JSONObject(aCardConfirm);
                                        rc = jsonObject.optInt("result");
                                        rD = jsonObject.optString("desc");
                                        // A non-zero confirm ends with the server's result and
                                        // desc. An accepted confirm of a failed write becomes
                                        // ERR_CARD_APPLY. Both keep the record saved under
                                        // saveType card.
                                        if (rc != 0) {
                                            SharedPrefUtil.putString("saveType", "card");
                                            SharedPrefUtil.putString("orderId", obuOrderId);
                                            SharedPrefUtil.putString("cardNo", mCardNO);
                                            SharedPrefUtil.putString("issueSn", issue_sn);
                                            SharedPrefUtil.putString("issueResult", issueResult);
                                            SharedPrefUtil.putString("cardDate", cardDate);
                                            break process;
                                        }else {
                                            if (issueResult.equals("1")){
                                                Log.e("LuTongka===", "写卡确认结果...." + "-5037");
                                                rc = ERR_CARD_APPLY;
                                                SharedPrefUtil.putString("saveType", "card");
                                                SharedPrefUtil.putString("orderId", obuOrderId);
                                                SharedPrefUtil.putString("cardNo", mCardNO);
                                                SharedPrefUtil.putString("issueSn", issue_sn);
                                                SharedPrefUtil.putString("issueResult", issueResult);
                                                SharedPrefUtil.putString("cardDate", cardDate);

                                                rD = "写卡失败!";
                                                break process;
                                            }else {
                                                Log.e("LuTongka===", "写卡确认成功....");
                                                break;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        SharedPrefUtil.putString("saveType", "card");
                                        SharedPrefUtil.putString("orderId", obuOrderId);
                                        SharedPrefUtil.putString("cardNo", mCardNO);
                                        SharedPrefUtil.putString("issueSn", issue_sn);
                                        SharedPrefUtil.putString("issueResult", issueResult);
                                        SharedPrefUtil.putString("cardDate", cardDate);
                                        break process;
                                    }
                                }else {
                                    SharedPrefUtil.putString("saveType", "card");
                                    SharedPrefUtil.putString("orderId", obuOrderId);
                                    SharedPrefUtil.putString("cardNo", mCardNO);
                                    SharedPrefUtil.putString("issueSn", issue_sn);
                                    SharedPrefUtil.putString("issueResult", issueResult);
                                    SharedPrefUtil.putString("cardDate", cardDate);
                                    break process;
                                }
                            }
                        }

                        // obu二发
                        String mac = mTag.getMac();
                        mTag.setType("1");
                        byte[] selApp = mTag.transceive(Util.HexStringToByteArray("00A40000023F00"));
                        Iso7816.Response obuResponse = new Iso7816.Response(selApp);
                        if (obuResponse.isOkey()) {
                            byte[] getRdmBt = mTag.transceive(Util.HexStringToByteArray("0084000004"));
                            Iso7816.Response responseRandom = new Iso7816.Response(getRdmBt);
                            if (responseRandom.isOkey()) {
                                String obuRandom = responseRandom.toStringNoSW();
                                Log.e("obuRandom", obuRandom);

                                String writeFlag;
                                int obuIssueCode;
                                try {
                                    String apply = SDKBussinessApi.instance().obuApply(obuOrderId, obuId, mac, obuRandom);
                                    JSONObject applyJson = new JSONObject(apply);
                                    rc = applyJson.optInt("result");
                                    resultData.put("code", rc);
                                    rD = applyJson.optString("desc");
                                    resultData.put("errmsg", rD);
                                    if (rc == 0) {
                                        JSONObject data = applyJson.optJSONObject("data");
                                        String apdu = data.optString("apdu");

                                        // responseRandom is reused for the write reply. The -1
                                        // branch further down takes its status word from this
                                        // write.
                                        responseRandom = new Iso7816.Response(mTag.transceive(Util.HexStringToByteArray(apdu)));
                                        if (responseRandom.isOkey()) {
                                            Log.e("LuTongKa", "obu更新日期指令成功");
                                            obuIssueCode = 0;
                                            writeFlag = "0";
                                        } else {
                                            failDesc = "obu更新日期失败:"+responseRandom.getSw12S();
                                            writeFlag = "1";
                                            Log.e("LuTongKa", "obu更新日期指令失败" );
                                            obuIssueCode = -1;
                                        }
                                    } else if (rc == 102){
                                        obuIssueCode = 102;
                                        writeFlag = "0";
                                    }else {
                                        break process;
                                    }
                                } catch (JSONException e) {
                                    rc = ERR_OBU_APPLY;
                                    rD = "解析obu更新日期请求结果异常";
                                    e.printStackTrace();
                                    break process;
                                } catch (Exception e) {
                                    rc = ERR_OBU_APPLY;
                                    rD = "obu更新日期请求异常:" + e.getMessage();
                                    reportError(rD+":"+e.getMessage());
                                    break process;
                                }
                                // 102 skips both the issue write and obuNotice and goes to
                                // activation.
                                if (obuIssueCode == 102) {
                                    logger.e("obu二发结果：%s", "obu设备已经二发,进行激活");
                                } else {
                                    if (obuIssueCode == 0) {
                                        try {
                                            selApp = mTag.transceive(Util.HexStringToByteArray("00A40000023F00"));
                                            Iso7816.Response mainApp = new Iso7816.Response(selApp);
                                            if (mainApp.isOkey()) {

                                                selApp = mTag.transceive(Util.HexStringToByteArray("00A4000002DF01"));
                                                Iso7816.Response appS = new Iso7816.Response(selApp);
                                                if (appS.isOkey()) {

                                                    byte[] getRdmOBU = mTag.transceive(Util.HexStringToByteArray("0084000004"));
                                                    Iso7816.Response responseRandomOBU = new Iso7816.Response(getRdmOBU);
                                                    if (responseRandomOBU.isOkey()) {
                                                        String obuRandomOBU = responseRandomOBU.toStringNoSW();
                                                        String obuDate = SDKBussinessApi.instance().obuDate(obuId, obuRandomOBU, obuOrderId);
                                                        JSONObject obuDateServerResult = new JSONObject(obuDate);
                                                        rc = obuDateServerResult.optInt("result");
                                                        resultData.put("code", rc);
                                                        rD = obuDateServerResult.optString("desc");
                                                        resultData.put("errmsg", rD);

                                                        if (rc == 0) {
                                                            JSONObject obuData = obuDateServerResult.optJSONObject("data");
                                                            String date_apdu = obuData.optString("apdu");
                                                            byte[] cmdRes_date = mTag.transceive(Util.HexStringToByteArray(date_apdu));
                                                            Iso7816.Response updateRes = new Iso7816.Response(cmdRes_date);
                                                            if (updateRes.isOkey()) {
                                                                Log.e("LuTongKa", "obu二发执行指令成功");
                                                                writeFlag = "0";
                                                            } else {
                                                                writeFlag = "1";
                                                                failDesc = "obu二发失败!"+updateRes.getSw12S();
                                                                Log.e("LuTongKa", "obu二发执行指令失败");
                                                            }
                                                        } else {
                                                            break process;
                                                        }

                                                    } else {
                                                        rc = ERR_OBU_RANDOM;
                                                        rD = "获取obu随机数异常";
                                                        break process;
                                                    }
                                                } else {
                                                    rc = ERR_COMN_SELECT_DF;
                                                    rD = "选择obu应用失败:" + appS.getSw12S();
                                                    break process;
                                                }
                                            } else {
                                                rc = ERR_COMN_SELECT_DF;
                                                rD = "选择obu主应用失败:" + mainApp.getSw12S();
                                                break process;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            rc = ERR_OBU_APPLY;
                                            rD = "解析obu二发结果异常";
                                            break process;
                                        } catch (Exception e) {
                                            rc = ERR_OBU_APPLY;
                                            rD = "obu二发异常:" + e.getMessage();
                                            reportError(rD+":"+e.getMessage());
                                            break process;
                                        }
                                    } else if (obuIssueCode == -1) {
                                        failDesc = "obu二发失败!"+responseRandom.getSw12S();
                                    }

                                    String update;
                                    try {
                                        // A failed, empty or rejected notice stores saveType obu
                                        // with the order id and write flag, and ends with the rc
                                        // last set.
                                        update = SDKBussinessApi.instance().obuNotice(obuOrderId, writeFlag);
                                    } catch (Exception e) {
                                        logger.e("obu二发确认异常：%s", e.getMessage());
                                        reportError("obu二发确认异常" + e.getMessage());
                                        update = null;
                                    }
                                    if (!TextUtils.isEmpty(update)) {
                                        logger.e("obu二发确认结果：%s", update);
                                        try {
                                            JSONObject updateJson = new JSONObject(update);
                                            rc = updateJson.optInt("result");
                                            rD = updateJson.optString("desc");
                                            if (rc != 0) {
                                                SharedPrefUtil.putString("saveType", "obu");
                                                SharedPrefUtil.putString("orderId", obuOrderId);
                                                SharedPrefUtil.putString("write_flag", writeFlag);
                                                break process;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            SharedPrefUtil.putString("saveType", "obu");
                                            SharedPrefUtil.putString("orderId", obuOrderId);
                                            SharedPrefUtil.putString("write_flag", writeFlag);
                                            break process;
                                        }
                                        // An accepted notice of a failed write ends with -1 and
                                        // the stored failDesc.
                                        if (writeFlag.equals("1")) {
                                            rD = failDesc;
                                            rc = -1;
                                            break process;
                                        }
                                    } else {
                                        SharedPrefUtil.putString("saveType", "obu");
                                        SharedPrefUtil.putString("orderId", obuOrderId);
                                        SharedPrefUtil.putString("write_flag", writeFlag);
                                        break process;
                                    }
                                }

                                // obu激活
                                String activeStatus;
                                String activeDesc;
                                int activeCode;
                                try {
                                    selApp = mTag.transceive(Util.HexStringToByteArray("00A40000023F00"));
                                    Iso7816.Response mainApp = new Iso7816.Response(selApp);
                                    if (mainApp.isOkey()) {

                                        getRdmBt = mTag.transceive(Util.HexStringToByteArray("0084000004"));
                                        responseRandom = new Iso7816.Response(getRdmBt);
                                        if (responseRandom.isOkey()) {
                                            String obuRandomActive = responseRandom.toStringNoSW();
                                            String obuActive = SDKBussinessApi.instance().obuActivate(obuOrderId, obuId, obuRandomActive);
                                            JSONObject obuActiveServerResult = new JSONObject(obuActive);
                                            rc = obuActiveServerResult.optInt("result");
                                            resultData.put("code", rc);
                                            rD = obuActiveServerResult.optString("desc");
                                            resultData.put("errmsg", rD);

                                            if (rc == 0) {
                                                JSONObject obuData = obuActiveServerResult.optJSONObject("data");
                                                String date_apdu = obuData.optString("apdu");
                                                byte[] cmdRes_active = mTag.transceive(Util.HexStringToByteArray(date_apdu));
                                                Iso7816.Response activeRes = new Iso7816.Response(cmdRes_active);
                                                if (activeRes.isOkey()) {
                                                    activeCode = 0;
                                                    activeStatus = "0";
                                                    activeDesc = "obu激活成功!";
                                                } else {
                                                    activeCode = -1;
                                                    activeStatus = "1";
                                                    activeDesc = "obu激活失败:"+activeRes.getSw12S();
                                                }
                                            } else {
                                                break process;
                                            }
                                        } else {
                                            rc = ERR_OBU_RANDOM;
                                            rD = "获取obu随机数异常";
                                            break process;
                                        }
                                    } else {
                                        rc = ERR_COMN_SELECT_DF;
                                        rD = "选择obu主应用失败:" + mainApp.getSw12S();
                                        break process;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    rc = ERR_OBU_ACTIVE;
                                    rD = "解析obu激活结果异常";
                                    break process;
                                } catch (Exception e) {
                                    rc = ERR_OBU_ACTIVE;
                                    rD = "obu激活异常:" + e.getMessage();
                                    reportError(rD+":"+e.getMessage());
                                    break process;
                                }

                                String active;
                                try {
                                    // If the notice call throws or returns nothing, the record is
                                    // stored under saveType obuActive, and the call ends with rc
                                    // and rD still holding the obuActivate reply.
                                    active = SDKBussinessApi.instance().obuActivateNotice(obuOrderId, obuId, activeStatus, activeDesc);
                                } catch (Exception e) {
                                    logger.e("obu激活确认异常：%s", e.getMessage());
                                    SharedPrefUtil.putString("saveType", "obuActive");
                                    SharedPrefUtil.putString("orderId", obuOrderId);
                                    SharedPrefUtil.putString("obuId", obuId);
                                    SharedPrefUtil.putString("status", activeStatus);
                                    SharedPrefUtil.putString("statusDesc", activeDesc);
                                    reportError("obu激活确认异常" + e.getMessage());
                                    active = null;
                                }
                                if (TextUtils.isEmpty(active)) {
                                    SharedPrefUtil.putString("saveType", "obuActive");
                                    SharedPrefUtil.putString("orderId", obuOrderId);
                                    SharedPrefUtil.putString("obuId", obuId);
                                    SharedPrefUtil.putString("status", activeStatus);
                                    SharedPrefUtil.putString("statusDesc", activeDesc);
                                    break process;
                                }
                                logger.e("obu激活确认结果：%s", active);
                                try {
                                    JSONObject activeJson = new JSONObject(active);
                                    rc = activeJson.optInt("result");
                                    rD = activeJson.optString("desc");

                                    if (rc != 0) {
                                        SharedPrefUtil.putString("saveType", "obuActive");
                                        SharedPrefUtil.putString("orderId", obuOrderId);
                                        SharedPrefUtil.putString("obuId", obuId);
                                        SharedPrefUtil.putString("status", activeStatus);
                                        SharedPrefUtil.putString("statusDesc", activeDesc);
                                        break process;
                                    }
                                    // An accepted notice with activeStatus "0" ends with 0. With
                                    // "1" it continues to the line that sets -1, with activeDesc
                                    // as the text.
                                    if (activeStatus.equals("0")) {
                                        rD = "obu激活确认成功";
                                        rc = 0;
                                        break process;
                                    }
                                    if (!activeStatus.equals("1")) {
                                        rD = activeDesc;
                                        rc = activeCode;
                                        break process;
                                    }
                                    rD = activeDesc;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    SharedPrefUtil.putString("saveType", "obuActive");
                                    SharedPrefUtil.putString("orderId", obuOrderId);
                                    SharedPrefUtil.putString("obuId", obuId);
                                    SharedPrefUtil.putString("status", activeStatus);
                                    SharedPrefUtil.putString("statusDesc", activeDesc);
                                    break process;
                                }
                                rc = -1;

                            } else {
                                // These branches do not break, but nothing follows them inside
                                // process, so the reply is built with their codes.
                                rc = ERR_OBU_RANDOM;
                                rD = "获取obu随机数异常";
                            }
                        } else {
                            rc = ERR_COMN_SELECT_DF;
                            rD = "选择obu主应用失败" + obuResponse.getSw12S();
                        }

                    } else {
                        rc = ERR_CARD_RANDOM;
                        rD = "获取卡片随机数异常";
                    }

                } else {
                    status = rsp.getSw12S();
                    logger.e("readBinary failed:%s", status);
                    rD = "读取基本文件失败:" + status;
                    rc = ERR_COMN_READ_BASE;
                }
            } else {
                status = rsp.getSw12S();
                // 6A82 is shown as an unsupported card, and anything else asks for a retry.
                // CheckNFCStatus2Desc swaps in the placement hint when the channel dropped.
                if (status.equalsIgnoreCase("6A82"))
                    rD = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                else
                    rD = "选择应用失败，请重试:" + status;
                rD = CheckNFCStatus2Desc(rD);
                rc = ERR_COMN_SELECT_DF;
            }
        }
        try {
            result.put("result", rc);
            resultData.put("status", status);
            result.put("data", resultData);
            result.put("desc", rD);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mTag != null) {
            mTag.disconnect();
        }
        return result.toString();
    }

    /**
     * 快速二次激活
     */
    @Override
    public String obuSecondActiveFast(String betp,XLResponseHandlerInterface handlerInterface) {
        // Fast second activation. The OBU must report plug status 1. Then the master file is
        // selected on the OBU side, a challenge goes to obuSecondActivateFast, the returned APDU
        // is written, and status "2" or "1" is committed with request_id. The final result ignores
        // the commit: 0 when the APDU was accepted, 1 otherwise. Commit failures are only stored
        // in preferences.
        JSONObject resultJson = new JSONObject();
        JSONObject dataJson = new JSONObject();
        String errmsg = "";
        int resultCode = -1;
        try {
            JSONObject obj = new JSONObject(betp);
            String request_id = obj.optString("request_id");

            String obuId = obj.optString("obu_id");
            // 出错时跳出，统一组装结果并断开连接
            process:
            {
                // 连接通道
                try {
                    mTag.connect();
                } catch (Exception e) {
                    resultCode = ERR_SEEK_CARD;
                    if (null != mTag && 0 == mTag.getID()) {
                        errmsg = "请移开卡片重新贴置于NFC感应区";
                    } else {
                        errmsg = null != mTag ? mTag.putCardTips() : "寻卡异常";
                    }
                    logger.e("寻卡异常2");
                    break process;
                }
                // 检查插件状态
                int ret = mTag.queryPlungerStatus();
                // queryPlungerStatus must return exactly 1; any other value ends with ERR_NO_PLUG
                // before a command is sent.
                if (ret != 1) {
                    resultCode = ERR_NO_PLUG;
                    errmsg = "请正确安装obu";
                    break process;
                }
                mTag.setType("1");

                //选择目录
                byte[] info = mTag.transceive(Util.HexStringToByteArray("00A40000023F00"));
                Iso7816.Response r1 = new Iso7816.Response(info);
                if (r1.isOkey()) {

                    // On the channel set by setCGTag, the OBU is given sleep time 300 before the
                    // challenge. Other channels skip this.
                    if(isCG){
                        ObuBleHandler.getInstance().ObuSetSleepTime(300);
                    }

                    //读取随机数
                    byte[] info2 = mTag.transceive(Util.HexStringToByteArray("0084000004"));
                    Iso7816.Response r2 = new Iso7816.Response(info2);
                    if (r2.isOkey()) {
                        String rand = r2.toStringNoSW();
                        //调用二次激活,快速激活
                        String secondActivate = SDKBussinessApi.instance().obuSecondActivateFast(obuId, rand);
                        Log.e("loadQryPlainRespInfo", secondActivate);
                        Log.e("LuTongka===", "开始二次激活......");

                        String status = "";
                        String statusdesc = "";
                        // is_fail turns true only when the OBU accepts the activation APDU, and
                        // then the call returns 0.
                        boolean is_fail = false;
                        try {
                            JSONObject activateObj = new JSONObject(secondActivate);
                            resultCode = activateObj.optInt("result");

                            dataJson.put("code", resultCode);
                            errmsg = activateObj.optString("desc");
                            dataJson.put("errmsg", errmsg);

                            if (resultCode == 0) {
                                JSONObject dataObj;
                                try {
                                    // getJSONObject throws when data is missing or not an object.
                                    // That ends the call with ERR_JSON_EXCEPTION before anything
                                    // is written or committed.
                                    dataObj = activateObj.getJSONObject("data");
                                } catch (Exception e) {
                                    resultCode = ERR_JSON_EXCEPTION;
                                    errmsg = "JSON数据解析异常!";
                                    break process;
                                }

                                //二次激活命令
                                String apdu = dataObj.optString("apdu");
                                byte[] info3 = mTag.transceive(Util.HexStringToByteArray(apdu));
                                Iso7816.Response r3 = new Iso7816.Response(info3);

                                if (r3.isOkey()) {
                                    status = "2";
                                    statusdesc = "obu激活成功";//改为成功
                                    is_fail = true;
                                } else {
                                    status = "1";//回滚
                                    statusdesc = "obu激活失败:" + r3.getSw12S();
                                }
                            } else {
                                // A non-zero server result is returned with its desc. Nothing is
                                // written or committed.
                                break process;
                            }
                        } catch (JSONException e) {
                            // A reply that does not parse is only logged. The commit still runs
                            // with empty status and description, and the call ends with 1.
                            e.printStackTrace();
                        }
                        String confirmMsg = null;
                        try {
                            // A commit that fails, comes back empty, does not parse or is rejected
                            // stores request_id, obu_id, status and status_desc in preferences.
                            // obuSecondActive uses the same keys, so a later failure overwrites an
                            // earlier one.
                            confirmMsg = SDKBussinessApi.instance().obuSecondCommit(request_id, obuId, status, statusdesc);    //二次激活确认
                        } catch (Exception e) {
                            logger.e("obu激活确认异常：%s", e.getMessage());
                            SharedPrefUtil.putString("request_id",request_id);
                            SharedPrefUtil.putString("obu_id",obuId);
                            SharedPrefUtil.putString("status",status);
                            SharedPrefUtil.putString("status_desc",statusdesc);
                        }

                        if (!TextUtils.isEmpty(confirmMsg)) {
                            logger.e("obu激活确认结果：%s", confirmMsg);
                            try {
                                JSONObject confirmObj = new JSONObject(confirmMsg);
                                int rescode = confirmObj.optInt("result");
                                String resdesc = confirmObj.optString("desc");
                                if (rescode != 0) {
                                    SharedPrefUtil.putString("request_id",request_id);
                                    SharedPrefUtil.putString("obu_id",obuId);
                                    SharedPrefUtil.putString("status",status);
                                    SharedPrefUtil.putString("status_desc",statusdesc);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SharedPrefUtil.putString("request_id",request_id);
                                SharedPrefUtil.putString("obu_id",obuId);
                                SharedPrefUtil.putString("status",status);
                                SharedPrefUtil.putString("status_desc",statusdesc);
                            }
                        } else {
                            SharedPrefUtil.putString("request_id",request_id);
                            SharedPrefUtil.putString("obu_id",obuId);
                            SharedPrefUtil.putString("status",status);
                            SharedPrefUtil.putString("status_desc",statusdesc);
                        }

                        if (is_fail) {
                            //二次激活成功
                            resultCode = 0;
                            errmsg = "obu激活成功";
                        } else {
                            resultCode = 1;
                            errmsg = "obu激活失败";
                        }

                    } else {
                        resultCode = ERR_OBU_RANDOM;
                        errmsg = "获取obu随机数异常";
                    }
                } else {
                    resultCode = ERR_COMN_SELECT_DF;
                    errmsg = "选择obu主应用失败:" + r1.getSw12S();
                }
            }

        } catch (JSONException e) {
            resultCode = ERR_SDK_IN_PARAMS;
            errmsg = "接入参数不合法";
            e.printStackTrace();
        }

        try {
            resultJson.put("result", resultCode);
            dataJson.put("status", "9000");
            resultJson.put("data", dataJson);
            resultJson.put("desc", errmsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mTag != null) {
            mTag.disconnect();
        }

        return resultJson.toString();
    }



    /**
     * 二次激活
     */
    @Override
    public String obuSecondActive(String betp,XLResponseHandlerInterface handlerInterface) {
        // Same flow as obuSecondActiveFast, but obuSecondActivate also takes request_id, and the
        // server's data.status decides. "2" writes the APDU and commits. "4" ends with the
        // server's result 0 and audit_desc, with no write or commit. Any other value ends with
        // ERR_OBU_ACTIVE and audit_desc.
        JSONObject resultJson = new JSONObject();
        JSONObject dataJson = new JSONObject();
        String errmsg = "";
        int resultCode = -1;
        try {
            JSONObject obj = new JSONObject(betp);
            String request_id = obj.optString("request_id");
            String obuId = obj.optString("obu_id");
            // 出错时跳出，统一组装结果并断开连接
            process:
            {
                // 连接通道
                try {
                    mTag.connect();
                } catch (Exception e) {
                    resultCode = ERR_SEEK_CARD;
                    if (null != mTag && 0 == mTag.getID()) {
                        errmsg = "请移开卡片重新贴置于NFC感应区";
                    } else {
                        errmsg = null != mTag ? mTag.putCardTips() : "寻卡异常";
                    }
                    logger.e("寻卡异常2");
                    break process;
                }

                // 检查插件状态
                int ret = mTag.queryPlungerStatus();
                if (ret != 1) {
                    resultCode = ERR_NO_PLUG;
                    errmsg = "请正确安装obu";
                    break process;
                }

                mTag.setType("1");

                //选择目录
                byte[] info = mTag.transceive(Util.HexStringToByteArray("00A40000023F00"));
                Iso7816.Response r1 = new Iso7816.Response(info);
                if (r1.isOkey()) {

                    if(isCG){
                        ObuBleHandler.getInstance().ObuSetSleepTime(300);
                    }

                    //读取随机数
                    byte[] info2 = mTag.transceive(Util.HexStringToByteArray("0084000004"));
                    Iso7816.Response r2 = new Iso7816.Response(info2);
                    if (r2.isOkey()) {
                        String rand = r2.toStringNoSW();
                        //调用二次激活
                        String secondActivate = SDKBussinessApi.instance().obuSecondActivate(obuId, rand, request_id);

                        Log.e("loadQryPlainRespInfo", secondActivate);
                        Log.e("LuTongka===", "开始二次激活......");

                        String status = "";
                        String statusdesc = "";
                        boolean is_fail = false;
                        try {
                            JSONObject activateObj = new JSONObject(secondActivate);
                            resultCode = activateObj.optInt("result");

                            dataJson.put("code", resultCode);
                            errmsg = activateObj.optString("desc");
                            dataJson.put("errmsg", errmsg);

                            if (resultCode == 0) {
                                JSONObject dataObj;
                                String statusFromSvr;
                                try {
                                    // optJSONObject returns null for a missing data. The optString
                                    // call on it then throws NullPointerException, which the catch
                                    // turns into ERR_JSON_EXCEPTION.
                                    dataObj = activateObj.optJSONObject("data");
                                    statusFromSvr = dataObj.optString("status");
                                } catch (Exception e) {
                                    resultCode = ERR_JSON_EXCEPTION;
                                    errmsg = "JSON数据解析异常!";
                                    break process;
                                }

                                if (statusFromSvr.equals("2")) {
                                    //二次激活命令
                                    String apdu = dataObj.optString("apdu");
                                    byte[] info3 = mTag.transceive(Util.HexStringToByteArray(apdu));
                                    Iso7816.Response r3 = new Iso7816.Response(info3);

                                    if (r3.isOkey()) {
                                        status = "2";
                                        statusdesc = "obu激活成功";//改为成功

                                        is_fail = true;
                                    } else {
                                        status = "1";//回滚
                                        statusdesc = "obu激活失败:" + r3.getSw12S();
                                    }
                                } else if (statusFromSvr.equals("4")) {
                                    // 结果码保持为0，不再确认
                                    errmsg = dataObj.optString("audit_desc");
                                    break process;
                                } else {
                                    resultCode = ERR_OBU_ACTIVE;
                                    errmsg = dataObj.optString("audit_desc");//状态异常
                                    break process;
                                }
                            } else {
                                break process;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String confirmMsg = null;
                        try {
                            confirmMsg = SDKBussinessApi.instance().obuSecondCommit(request_id, obuId, status, statusdesc);    //二次激活确认
                        } catch (Exception e) {
                            logger.e("obu激活确认异常：%s", e.getMessage());
                            SharedPrefUtil.putString("request_id",request_id);
                            SharedPrefUtil.putString("obu_id",obuId);
                            SharedPrefUtil.putString("status",status);
                            SharedPrefUtil.putString("status_desc",statusdesc);
                        }

                        if (!TextUtils.isEmpty(confirmMsg)) {
                            logger.e("obu激活确认结果：%s", confirmMsg);
                            try {
                                JSONObject confirmObj = new JSONObject(confirmMsg);
                                int rescode = confirmObj.optInt("result");
                                String resdesc = confirmObj.optString("desc");
                                if (rescode != 0) {
                                    SharedPrefUtil.putString("request_id",request_id);
                                    SharedPrefUtil.putString("obu_id",obuId);
                                    SharedPrefUtil.putString("status",status);
                                    SharedPrefUtil.putString("status_desc",statusdesc);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SharedPrefUtil.putString("request_id",request_id);
                                SharedPrefUtil.putString("obu_id",obuId);
                                SharedPrefUtil.putString("status",status);
                                SharedPrefUtil.putString("status_desc",statusdesc);
                            }
                        } else {
                            SharedPrefUtil.putString("request_id",request_id);
                            SharedPrefUtil.putString("obu_id",obuId);
                            SharedPrefUtil.putString("status",status);
                            SharedPrefUtil.putString("status_desc",statusdesc);
                        }

                        if (is_fail) {
                            //二次激活成功
                            resultCode = 0;
                            errmsg = "obu激活成功";
                        } else {
                            resultCode = 1;
                            errmsg = "obu激活失败";
                        }

                    } else {
                        resultCode = ERR_OBU_RANDOM;
                        errmsg = "获取obu随机数异常";
                    }
                } else {
                    resultCode = ERR_COMN_SELECT_DF;
                    errmsg = "选择obu主应用失败:" + r1.getSw12S();
                }
            }

        } catch (JSONException e) {
            resultCode = ERR_SDK_IN_PARAMS;
            errmsg = "接入参数不合法";
            e.printStackTrace();
        }

        try {
            resultJson.put("result", resultCode);
            dataJson.put("status", "9000");
            resultJson.put("data", dataJson);
            resultJson.put("desc", errmsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mTag != null) {
            mTag.disconnect();
        }

        return resultJson.toString();
    }

    @Override
    public String cardValidChange(String params, XLResponseHandlerInterface handler) {
        // Changes the card's validity dates. It reads the base file, reads the balance for cards
        // other than 0x17, checks the 37 prefix, and sends the challenge with enable_date and
        // expire_date to the backend. It writes the returned data behind a fixed command header
        // and confirms the outcome with the list number and a timestamp. The reply has only result
        // and desc; the server code gathered in dataObj is not added to it.
        JSONObject jsonobject = new JSONObject();
        JSONObject dataObj = new JSONObject();
        int ret = -1;
        String msg = "";
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
            ret = ERR_SDK_IN_PARAMS;
            msg = "接入参数不合法";
            try {
                jsonobject.put("result", ret);
                jsonobject.put("desc", msg);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (null != mTag) {
                mTag.disconnect();
            }
            return jsonobject.toString();
        }

        // Both dates go to both server calls as given. A missing key becomes an empty string
        // through optString.
        String enable_date = jsonData.optString("enable_date");
        String expire_date = jsonData.optString("expire_date");

        //先连接卡片
        try {
            // No mode-0 guard here: a null mTag throws NullPointerException from connect, and this
            // catch returns ERR_SEEK_CARD with the exception's message.
            mTag.connect();
        } catch (Exception e) {
            ret = ERR_SEEK_CARD;
            msg = e.getMessage();
            Log.e("connect card error:%s", e.toString());
            logger.e("connect card error:%s", e.getMessage());
            try {
                jsonobject.put("result", ret);
                jsonobject.put("desc", msg);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (null != mTag) {
                mTag.disconnect();
            }
            return jsonobject.toString();
        }

        //选择应用
        mTag.setType("0");
        Iso7816.Response select_pse = mTag.selectByID(DFI_PSE);
        if (select_pse.isOkey()) {     //如果选择应用返回成功
            //读取基本信息文件
            Iso7816.Response read_basic_info = mTag.readBinary(21);
            if (read_basic_info.isOkey()) {
                String mCardBasicInfo = read_basic_info.toString();
                String swStr = read_basic_info.getSw12S();
                logger.e("readBinary ok:%s,(%s)", mCardBasicInfo, swStr);
                //解析基本信息文件
                String cardNo = StringTools.bcd2Str(mCardBasicInfo.substring(18, 20).getBytes());
                String cardMainCode = cardNo.substring(1, 2);

	            mCardType = Integer.parseInt(mCardBasicInfo.substring(16, 18), 16);   //卡片子类型
                // An A card (0x17) gets balance "0" without a balance read. Other cards must
                // return a balance that parses, or the call returns before the card number is
                // checked.
                if (mCardType == 0x17) {
                    logger.i("这是一张鲁通A卡:%d", mCardType);
                    //如果是A卡就直接置字符串0
                    mCardBalance = "0";
                } else {
                    logger.i("这是一张鲁通B卡:%d", mCardType);
                    //如果是B卡需要读取余额
                    Iso7816.Response read_balance = mTag.getBalance(true);
                    if (read_balance.isOkey()) {                             //如果读余额成功
                        //解析余额
                        int balance = parseBalance(read_balance);
                        if (balance < 0) {
                            logger.e("parseBalance:%d,%s", ERR_PARSE_BALANCE, read_balance.getBytes());
                            ret = ERR_PARSE_BALANCE;
                            msg = "解析余额失败";
                            try {
                                jsonobject.put("result", ret);
                                jsonobject.put("desc", msg);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            if (null != mTag) {
                                mTag.disconnect();
                            }
                            return jsonobject.toString();
                        } else {
                            mCardBalance = String.valueOf(balance);
                        }
                    } else {
                        String swStr1 = read_balance.getSw12S();
                        ret = ERR_READ_BALANCE;
                        msg = "查询余额失败";
                        try {
                            jsonobject.put("result", ret);
                            jsonobject.put("desc", msg);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        if (null != mTag) {
                            mTag.disconnect();
                        }
                        return jsonobject.toString();
                    }
                }

                mCardNO = mCardBasicInfo.substring(20, 40);
                if (!mCardNO.startsWith("37")) {      //如果不是山东的卡
                    ret = ERR_NOT_LTK;
                    logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
                    msg = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                    try {
                        jsonobject.put("result", ret);
                        jsonobject.put("desc", msg);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    if (null != mTag) {
                        mTag.disconnect();
                    }
                    return jsonobject.toString();
                }

                //取卡片随机数
                byte[] getRandomReq = Util.HexStringToByteArray("0084000004");
                byte getRandomRsp[] = mTag.transceive(getRandomReq);
                Iso7816.Response getRandomResp = new Iso7816.Response(getRandomRsp);
                // The challenge is sent with the card number and dates. The server's reply
                // supplies the data to write and a list number for the confirm.
                if (getRandomResp.isOkey()) {
                    String random = getRandomResp.toStringNoSW();
                    String random1 = "";
                    String listNo = "";
                    boolean applyRejected = false;
                    //有效期变更申请
                    try {
                        String resultStr = SDKBussinessApi.instance().cardValidChange(enable_date, expire_date, mCardNO, random);
                        Log.e("loadQryPlainRespInfo", resultStr);
                        JSONObject onlineJson = new JSONObject(resultStr);
                        ret = onlineJson.optInt("result");
                        dataObj.put("code", ret);
                        msg = onlineJson.optString("desc");
                        dataObj.put("errmsg", msg);
                        if (ret != 0) {
                            applyRejected = true;
                        } else {
                            // data is read as text and parsed again. A missing data becomes an
                            // empty string, which makes the parse throw JSONException and ends as
                            // the apply exception, with ret -1.
                            JSONObject onlineDataObj = new JSONObject(onlineJson.optString("data"));
                            random1 = onlineDataObj.optString("apdu");
                            listNo = onlineDataObj.optString("list_no");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("LuTongka===", "有效期变更申请异常");
                        applyRejected = true;
                        ret = -1;
                        msg = "有效期变更申请异常";
                    } catch (Exception e) {
                        String errMsg = "有效期变更申请异常:" + e.getMessage();
                        reportError(errMsg + ":" + e.getMessage());
                        Log.e("LuTongka===", "有效期变更申请异常:" + e.getMessage());
                        applyRejected = true;
                        ret = -1;
                        msg = errMsg;
                    }
                    if (!applyRejected) {
                        // ret is reset to -1, so a throw from the write or the confirm leaves -1
                        // with the exception text in msg.
                        ret = -1;
                        try {
                            //把服务端下发的指令写入卡片，确认请求带上写卡结果（0 成功，1 失败）
                            String cmd9407 = "04D695140C";
                            // The server's apdu field is appended to the fixed header "04D695140C"
                            // to form the whole write command.
                            cmd9407 = cmd9407 + random1;
                            byte[] write9407 = Util.HexStringToByteArray(cmd9407);
                            byte[] sw9407 = mTag.transceive(write9407);
                            Iso7816.Response sw9407Resp = new Iso7816.Response(sw9407);
                            Date curDate = new Date();
                            SimpleDateFormat sdfHmdhms = new SimpleDateFormat("yyyyMMddHHmmss");
                            String transTime = sdfHmdhms.format(curDate);
                            //确认请求
                            String resultStr1 = SDKBussinessApi.instance().cardValidChangeConfirm(enable_date, expire_date, mCardNO, listNo, sw9407Resp.isOkey() ? "0" : "1", transTime);
                            Log.e("loadQryPlainRespInfo1", resultStr1);
                            JSONObject onlineJson1 = new JSONObject(resultStr1);
                            int confirmResult = onlineJson1.optInt("result");
                            msg = onlineJson1.optString("desc");
                            // The card is written before the confirm. A failed write that the
                            // server takes note of is reported as ret 1 with the card's status word.
                            if (confirmResult == 0) {
                                if (sw9407Resp.isOkey()) {
                                    msg = "卡片有效期变更成功";
                                    ret = 0;
                                } else {
                                    ret = 1;
                                    msg = "卡片有效期变更失败:" + sw9407Resp.getSw12S();
                                }
                            } else {
                                // A non-zero confirm result is returned as is, with the server's
                                // desc.
                                ret = confirmResult;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("LuTongka===", "有效期变更确认异常");
                            msg = "有效期变更确认解析异常";
                        } catch (Exception e) {
                            msg = "有效期变更确认确认异常:" + e.getMessage();
                            reportError(msg + ":" + e.getMessage());
                            Log.e("LuTongka===", "有效期变更确认异常:" + e.getMessage());
                        }
                    }
                } else {
                    ret = ERR_CARD_RANDOM;
                    msg = "获取卡片随机数异常";
                }

            } else {//读取基本信息文件失败
                String withdrawFea_res_str = read_basic_info.getSw12S();
                logger.e("readBinary failed:%s", withdrawFea_res_str);
                ret = ERR_COMN_READ_BASE;
                msg = CheckNFCStatus2Desc("读取基本信息文件失败:" + withdrawFea_res_str);
            }
        } else { //选择应用失败
            //判断响应内容。如果是6A82文件不存在报该卡不支持
            String select_pse_str = select_pse.getSw12S();
            logger.e("选择应用 失败:%s", select_pse_str);
            ret = ERR_COMN_SELECT_DF;
            msg = CheckNFCStatus2Desc(select_pse_str.equalsIgnoreCase("6A82") ? "该卡无法识别，目前仅支持山东ETC卡充值圈存"
                    : "选择应用失败,请重试:" + select_pse_str);
        }
        try {
            jsonobject.put("result", ret);
            jsonobject.put("desc", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null != mTag) {
            mTag.disconnect();
        }
        return jsonobject.toString();
    }

    @Override
    public String checkETC(String params, XLResponseHandlerInterface handler) {
        // Checks that a card and its OBU match. It reads the card's base file and plate, then the
        // OBU vehicle file from the master file, and compares plate bytes and colour. When they
        // agree, it reads an encrypted record from DF01 using an eight-byte challenge and sends it
        // for local or online verification. data carries the card's dates and the OBU's plate,
        // plus cardId and obuId after a verified reply.
        JSONObject jsonobject = new JSONObject();
        JSONObject dataObj = new JSONObject();
        int ret = -1;
        // The default desc is the unsupported-card text, which the mode-0 guard below returns
        // unchanged.
        String msg = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
        JSONObject jsonData;
        String obuType;
        String checkType;
        try {
            jsonData = new JSONObject(params);
            obuType = jsonData.optString("obu_type");
            checkType = jsonData.optString("check_type");
        } catch (JSONException e) {
            e.printStackTrace();
            ret = ERR_SDK_IN_PARAMS;
            msg = "接入参数不合法";
            try {
                jsonobject.put("result", ret);
                jsonobject.put("data", dataObj);
                jsonobject.put("desc", msg);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (null != mTag) {
                mTag.disconnect();
            }
            return jsonobject.toString();
        }
        // In NFC mode a null IsoDep or channel stops here with ERR_NOT_SUPPORTED_TAG. Other modes
        // go straight to connect.
        if (commMode_ == 0x00) {
            if (mIsoDep == null || mTag == null) {
                ret = ERR_NOT_SUPPORTED_TAG;
                logger.e("read mIsoDep or mTag is null, maybe the tag is not supported");
                try {
                    jsonobject.put("result", ret);
                    jsonobject.put("data", dataObj);
                    jsonobject.put("desc", msg);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (null != mTag) {
                    mTag.disconnect();
                }
                return jsonobject.toString();
            }
        }
        //先连接卡片
        try {
            mTag.connect();
        } catch (Exception e) {
            ret = ERR_SEEK_CARD;
            msg = e.getMessage();
            Log.e("connect card error:%s", e.toString());
            logger.e("connect card error:%s", e.getMessage());
            try {
                jsonobject.put("result", ret);
                jsonobject.put("data", dataObj);
                jsonobject.put("desc", msg);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (null != mTag) {
                mTag.disconnect();
            }
            return jsonobject.toString();
        }

        mTag.setType("0");

        //选择应用
        Iso7816.Response selectTermInfo = mTag.selectByID(DFI_PSE);
        if (selectTermInfo.isOkey()) {     //如果选择应用返回成功
            //读取基本信息文件
            Iso7816.Response readTermInfo = mTag.readBinary(0x15);
            if (readTermInfo.isOkey()) {
                String mCardBasicInfo = readTermInfo.toString();
                String swStr = readTermInfo.getSw12S();
                logger.e("readBinary ok:%s,(%s)", mCardBasicInfo, swStr);
                //解析基本信息文件
                String cardNo = StringTools.bcd2Str(mCardBasicInfo.substring(18, 20).getBytes());
                String cardMainCode = cardNo.substring(1, 2);

                mCardType = Integer.parseInt(mCardBasicInfo.substring(16, 18), 16);   //卡片子类型
                if (mCardType == 0x17) {
                    logger.i("这是一张鲁通A卡:%d", mCardType);
                    //如果是A卡就直接置字符串0
                    mCardBalance = "0";
                } else {
                    logger.i("这是一张鲁通B卡:%d", mCardType);
                    //如果是B卡需要读取余额
                    Iso7816.Response read_balance = mTag.getBalance(true);
                    if (read_balance.isOkey()) {                             //如果读余额成功
                        //解析余额
                        int balance = parseBalance(read_balance);
                        if (balance < 0) {
                            logger.e("parseBalance:%d,%s", ERR_PARSE_BALANCE, read_balance.getBytes());
                            ret = ERR_PARSE_BALANCE;
                            msg = "解析余额失败";
                            try {
                                jsonobject.put("result", ret);
                                jsonobject.put("data", dataObj);
                                jsonobject.put("desc", msg);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            if (null != mTag) {
                                mTag.disconnect();
                            }
                            return jsonobject.toString();
                        } else {
                            mCardBalance = String.valueOf(balance);
                        }
                    } else {
                        String swStr1 = read_balance.getSw12S();
                        ret = ERR_READ_BALANCE;
                        msg = "查询余额失败";
                        try {
                            jsonobject.put("result", ret);
                            jsonobject.put("data", dataObj);
                            jsonobject.put("desc", msg);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        if (null != mTag) {
                            mTag.disconnect();
                        }
                        return jsonobject.toString();
                    }
                }

                mCardNO = mCardBasicInfo.substring(20, 40);//卡号
                // Validity dates are characters 40-48 and 48-56 of the base file. They are
                // returned unchanged as enable_date and expire_date.
                String effDate = mCardBasicInfo.substring(40, 48);//有效期起始
                String expDate = mCardBasicInfo.substring(48, 56);//有效期终止
                if (!mCardNO.startsWith("37")) {      //如果不是山东的卡
                    ret = ERR_NOT_LTK;
                    logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
                    msg = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                    try {
                        jsonobject.put("result", ret);
                        jsonobject.put("data", dataObj);
                        jsonobject.put("desc", msg);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    if (null != mTag) {
                        mTag.disconnect();
                    }
                    return jsonobject.toString();
                }

                String plateCode = mCardBasicInfo.substring(56, 80);
                // Plate colour is the hex byte at 82-84, so "01" gives 1. It is compared with the
                // OBU's colour below.
                int plateCodeColor1 = Integer.parseInt(mCardBasicInfo.substring(82, 84), 16);
                String errDesc = "";
                if (plateCode.substring(0, 4).equals("FFFF")) {
                    mPlateNo = "";
                } else {
                    try {
                        byte[] decode = Util.HexStringToByteArray(plateCode);
                        mPlateNo = new String(decode, "GBK").trim();
                    } catch (UnsupportedEncodingException e) {
                        mPlateNo = "";
                        e.printStackTrace();
                        logger.e("the car plate encode gbk exception:%s", e.getMessage());
                    }
                }
                logger.e("车牌号:%s,(%s)", mPlateNo, plateCode);
                //切换到OBU通道，选择MF
                mTag.setType("1");
                byte[] selMFReq = Util.HexStringToByteArray("00A40000023F00");
                byte[] selMFRsp = mTag.transceive(selMFReq);
                Iso7816.Response selMFInfo = new Iso7816.Response(selMFRsp);
                if (selMFInfo.isOkey()) {
                    //读取OBU车辆信息
                    byte[] raedDFOBU = Util.HexStringToByteArray("00B081003B");
                    byte[] raedDFOBURsp = mTag.transceive(raedDFOBU);
                    Iso7816.Response raedDFOBUInfo = new Iso7816.Response(raedDFOBURsp);
                    if (raedDFOBUInfo.isOkey()) {
                        String obuData = raedDFOBUInfo.toString();
                        String obuPlateCode;
                        String obuPlateNo;
                        int obuPlateColor;
                        // A reply longer than 78 characters holds the OBU plate at 54-78 and its
                        // colour as four hex characters at 78-82. A plate starting FFFFFF means
                        // none, with colour 0. A shorter reply gives an empty plate and colour -1.
                        if (obuData.length() > 78) {
                            obuPlateCode = obuData.substring(54, 78);
                            if (obuPlateCode.startsWith("FFFFFF")) {
                                obuPlateCode = "";
                                obuPlateNo = "";
                                obuPlateColor = 0;
                            } else {
                                try {
                                    byte[] decode = Util.HexStringToByteArray(obuPlateCode);
                                    obuPlateNo = new String(decode, "GBK").trim();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    obuPlateNo = "";
                                }
                                obuPlateColor = Integer.parseInt(obuData.substring(78, 82), 16);
                            }
                        } else {
                            obuPlateCode = "";
                            obuPlateNo = "";
                            obuPlateColor = -1;
                        }
                        // The OBU info sent for verification is characters 20-36 followed by
                        // characters 0-8 twice. For example, with characters 0-8 "A1B2C3D4", the
                        // value ends "A1B2C3D4A1B2C3D4".
                        String csn = obuData.substring(0, 8);
                        String passId = obuData.substring(20, 36);
                        String obuInfo = passId + csn + csn;
                        try {
                            dataObj.put("enable_date", effDate);
                            dataObj.put("expire_date", expDate);
                            dataObj.put("plateNum", obuPlateNo);
                            dataObj.put("plateColor", String.valueOf(obuPlateColor));
                            ret = -1;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            logger.e("queryCardInfo build the dataObj exception:%s", e.getMessage());
                            errDesc = "组装响应数据失败";
                            ret = ERR_JSON_EXCEPTION;
                        }
                        //卡片与OBU中的车牌及颜色须一致
                        if (!plateCode.equals(obuPlateCode) || obuPlateColor != plateCodeColor1) {
                            ret = 100002;
                            msg = "车牌不符";
                        } else {
                            // obu_type CG, taken from the request rather than from isCG, gets
                            // sleep time 300 before DF01 is selected.
                            if (obuType.equals("CG")) {
                                ObuBleHandler.getInstance().ObuSetSleepTime(300);
                            }
                            //读取DF01
                            byte[] step0 = Util.HexStringToByteArray("00A4000002DF01");
                            byte[] step0Rsp = mTag.transceive(step0);
                            Iso7816.Response selDF01 = new Iso7816.Response(step0Rsp);
                            if (selDF01.isOkey()) {
                                byte[] random = Util.HexStringToByteArray("0084000008");
                                byte[] randomRsp = mTag.transceive(random);
                                Iso7816.Response getRandom = new Iso7816.Response(randomRsp);
                                if (getRandom.isOkey()) {
                                    String randomNo = getRandom.toStringNoSW();
                                    byte[] readFile = null;
                                    // The read command differs only in its last four characters:
                                    // "3B00" for SL, CG and WD OBUs and "4F00" for the rest. The
                                    // eight-byte challenge sits between header and suffix.
                                    if (obuType.equals("SL") || obuType.equals("CG") || obuType.equals("WD")) {
                                        readFile = Util.HexStringToByteArray("00B400000A" + randomNo + "3B00");
                                    } else {
                                        readFile = Util.HexStringToByteArray("00B400000A" + randomNo + "4F00");
                                    }

                                    byte[] readFileRsp = mTag.transceive(readFile);
                                    Iso7816.Response retResp = new Iso7816.Response(readFileRsp);
                                    if (retResp.isOkey()) {
                                        String postInfo = retResp.toString();
                                        // The last four characters of the reply are cut off before
                                        // it is sent.
                                        postInfo = postInfo.substring(0, postInfo.length() - 4);
                                        String resultStr = null;
                                        try {
                                            // A check_type other than local or online sends
                                            // nothing. resultStr stays null, and the reply has ret
                                            // -1 with an empty desc.
                                            if (checkType.equals("local")) {
                                                resultStr = SDKBussinessApi.instance().checkETC(obuInfo, postInfo, obuPlateNo, String.valueOf(obuPlateColor), mCardNO);
                                            } else if (checkType.equals("online")) {
                                                resultStr = SDKBussinessApi.instance().checkETCOnline(obuInfo, postInfo, obuPlateNo, String.valueOf(obuPlateColor), mCardNO);
                                            }

                                        } catch (Exception e) {
                                            reportError("校验异常" + e.getMessage());
                                        }
                                        if (!TextUtils.isEmpty(resultStr)) {
                                            try {
                                                JSONObject onlineJson = new JSONObject(resultStr);
                                                ret = onlineJson.optInt("result");
                                                msg = onlineJson.optString("desc");
                                                // A top-level result 0 adds cardId and obuId to
                                                // data, then replaces ret and msg with the inner
                                                // result and result_desc, so the verdict comes from
                                                // the nested object.
                                                if (ret == 0) {
                                                    JSONObject onlineDataObj = onlineJson.optJSONObject("data");
                                                    String cardId = onlineDataObj.optString("card_id");
                                                    String obuId = onlineDataObj.optString("obu_id");

                                                    dataObj.put("cardId", cardId);
                                                    dataObj.put("obuId", obuId);

                                                    ret = onlineDataObj.optInt("result");
                                                    msg = onlineDataObj.optString("result_desc");

                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                msg = errDesc;
                                            }
                                        } else {
                                            msg = errDesc;
                                        }
                                    } else {
                                        ret = ERR_READ_DATA;
                                        msg = "读取加密数据失败:" + retResp.getSw12S();
                                    }
                                } else {
                                    ret = ERR_CARD_RANDOM;
                                    msg = "获取随机数异常:" + getRandom.getSw12S();
                                }

                            } else {
                                msg = "选择DF01应用失败" + selDF01.getSw12S();
                                ret = ERR_COMN_SELECT_DF;
                            }
                        }
                    } else {
                        msg = "车辆信息读取失败" + raedDFOBUInfo.getSw12S();
                        ret = ERR_READ_DATA;
                    }

                } else {
                    msg = "选择3F00应用失败" + selMFInfo.getSw12S();
                    ret = ERR_COMN_SELECT_DF;
                }
            } else {//读取基本信息文件失败
                String withdrawFea_res_str = readTermInfo.getSw12S();
                logger.e("readBinary failed:%s", withdrawFea_res_str);
                ret = ERR_COMN_READ_BASE;
                msg = CheckNFCStatus2Desc("读取基本信息文件失败:" + withdrawFea_res_str);
            }
        } else { //选择应用失败
            //判断响应内容。如果是6A82文件不存在报该卡不支持
            String select_pse_str = selectTermInfo.getSw12S();
            logger.e("选择应用 失败:%s", select_pse_str);
            msg = CheckNFCStatus2Desc(select_pse_str.equalsIgnoreCase("6A82") ? "该卡无法识别，目前仅支持山东ETC卡充值圈存"
                    : "选择应用失败,请重试:" + select_pse_str);
            ret = ERR_COMN_SELECT_DF;
        }
        try {
            jsonobject.put("result", ret);
            jsonobject.put("data", dataObj);
            jsonobject.put("desc", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null != mTag) {
            mTag.disconnect();
        }
        return jsonobject.toString();
    }

    @Override
    public String obuVehicleInfo(String param, XLResponseHandlerInterface xlResponseHandlerInterface) {
        JSONObject json = new JSONObject();
        // Starts as ERR_READ_DATA, so a failed vehicle-file read or encrypted read, which set only
        // desc, return that code.
        int code = ERR_READ_DATA;
        String desc = "";
        JSONObject data = new JSONObject();
        JSONObject jsObj;

        //接入信息初始化
        try {
            jsObj = new JSONObject(param);
        } catch (JSONException e) {
            code = ERR_SDK_IN_PARAMS;
            desc = "接入参数不合法";
            e.printStackTrace();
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
        String obuType = jsObj.optString("obu_type");

        // In NFC mode a null IsoDep or channel stops before connect with ERR_NOT_SUPPORTED_TAG.
        if (commMode_ == 0) {
            if (mIsoDep == null || mTag == null) {
                logger.e("read mIsoDep or mTag is null, maybe the tag is not supported");
                code = ERR_NOT_SUPPORTED_TAG;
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
        } catch (Exception e) {
            code = ERR_SEEK_CARD;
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

        mTag.setType("1");
        Iso7816.Response response = null;

        //选择3F00应用
        byte[] cmd = Util.HexStringToByteArray("00A40000023F00");
        response = new Iso7816.Response(mTag.transceive(cmd));
        if (response.isOkey()) {
            cmd = Util.HexStringToByteArray("00B081003B");
            response = new Iso7816.Response(mTag.transceive(cmd));
            if (response.isOkey()) {
                String resp = response.toString();
                // The OBU serial is built as in checkETC: characters 20-36, then characters 0-8
                // twice.
                String obuSnNum = resp.substring(20, 36) + resp.substring(0, 8) + resp.substring(0, 8);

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
                        // Same obu_type choice of read-command suffix as checkETC: "3B00" for SL,
                        // CG and WD, "4F00" otherwise.
                        if (obuType.equals("SL") || obuType.equals("CG") || obuType.equals("WD")) {
                            cmd = Util.HexStringToByteArray("00B400000A" + challenge + "3B00");
                        }else {
                            cmd = Util.HexStringToByteArray("00B400000A" + challenge + "4F00");
                        }
                        response = new Iso7816.Response(mTag.transceive(cmd));
                        if (response.isOkey()) {
                            String encryptData = response.toString();
                            encryptData = encryptData.substring(0, encryptData.length() - 4);
                            Log.e("obuSnNum", obuSnNum);
                            Log.e("secretInfo", encryptData);

                            String loadQryPlainRespInfo = null;
                            try {
                                loadQryPlainRespInfo = SDKBussinessApi.instance().vehicleInfoCheck(obuSnNum, encryptData);
                            } catch (Exception e) {
                                reportError("校验异常" + e.getMessage());
                            }

                            // No reply from vehicleInfoCheck, whether thrown or empty, gives -1
                            // with an empty desc.
                            if (TextUtils.isEmpty(loadQryPlainRespInfo)){
                                code = -1;
                            }else {
                                try {
                                    JSONObject respJson = new JSONObject(loadQryPlainRespInfo);
                                    code = respJson.optInt("result");
                                    // Only a result of 0 replaces data, with the server's data
                                    // object parsed from its text form. Other results keep the
                                    // empty object.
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
                        code = ERR_CARD_RANDOM;
                    }


                }else {
                    desc = "选择DF01应用失败" + response.getSw12S();
                    code = ERR_COMN_SELECT_DF;
                }

            } else {
                desc = "车辆信息读取失败" + response.getSw12S();
            }
        } else {
            desc = "选择3F00应用失败" + response.getSw12S();
            code = ERR_COMN_SELECT_DF;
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
        // Postpones an A card's validity. It reads the base file and the balance for non-0x17
        // cards, checks the 37 prefix, and sends a challenge to cardPostPone. It writes the
        // returned APDU behind the fixed header, then confirms with waste_sn, list_no and the
        // write flag. The reply has only result and desc.
        JSONObject json = new JSONObject();
        int code = -1;
        String desc = "";
        JSONObject data = new JSONObject();
        try {
            mTag.connect();
        } catch (Exception e) {
            code = ERR_SEEK_CARD;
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
                // 23 is the A-card type, the same value as 0x17 in other methods. Its balance is
                // set to "0" without a read.
                if (mCardType == 23) {       // 表示A 卡
                    logger.i("这是一张鲁通A卡:%d", mCardType);
                    mCardBalance = "0";
                } else {
                    logger.i("这是一张鲁通B卡:%d", mCardType);
                    response = mTag.getBalance(true);
                    if (!response.isOkey()) {
                        String errmsg = response.getSw12S();

                        code = ERR_READ_BALANCE;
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
                        code = ERR_PARSE_BALANCE;
                        logger.e("parseBalance:%d,%s", ERR_PARSE_BALANCE, response.getBytes());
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
                    code = ERR_NOT_LTK;
                    logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", cardNo);
                    desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
                } else {
                    String waste_sn = "";
                    byte[] challendData = mTag.transceive(Util.HexStringToByteArray("0084000004"));
                    Iso7816.Response challencResp = new Iso7816.Response(challendData);
                    if (challencResp.isOkey()) {
                        String challenge = challencResp.toStringNoSW();
                        // The confirm below still runs when the request or write threw, sending
                        // postFlag as "-1", with waste_sn and list_mo still empty.
                        int postFlag = -1;       //0-处理成功；1-处理失败
                        String list_mo = "";

                        try {
                            String loadQryPlainRespInfo = SDKBussinessApi.instance().cardPostPone(cardNo, challenge);

                            Log.e("loadQryPlainRespInfo", loadQryPlainRespInfo);
                            JSONObject obj = new JSONObject(loadQryPlainRespInfo);
                            code = obj.optInt("result");//响应码
                            data.put("code", code);
                            desc = obj.optString("desc");
                            data.put("errmsg", desc);
                            // A non-zero apply result returns at once with the server's code and
                            // desc. No write or confirm follows.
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
                            // The server's apdu is appended to the same fixed header
                            // cardValidChange uses. postFlag becomes 0 when the card accepts it
                            // and 1 otherwise.
                            byte[] postPoneData = mTag.transceive(Util.HexStringToByteArray("04D695140C" + apuData));
                            Iso7816.Response postPoneRes = new Iso7816.Response(postPoneData);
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
                            String loadQryPlainRespInfo = SDKBussinessApi.instance().cardPostPoneConfirm(waste_sn, list_mo, String.valueOf(postFlag), cardNo);
                            Log.e("loadQryPlainRespInfo1", loadQryPlainRespInfo);
                            JSONObject obj = new JSONObject(loadQryPlainRespInfo);
                            code = obj.optInt("result");//响应码
                            desc = obj.optString("desc");
                            // A confirm result of 0 replaces the server text with the success
                            // message. Other results keep the server's code and desc.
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
                        code = ERR_CARD_RANDOM;
                        desc = "获取卡片随机数异常";
                    }
                }


            } else {
                String errmsg = response.getSw12S();

                logger.e("readBinary failed:%s", errmsg);
                code = ERR_COMN_READ_BASE;
                desc = CheckNFCStatus2Desc("读取基本信息文件失败:" + errmsg);
            }
        } else {
            String errmsg = response.getSw12S();

            logger.e("选择应用 失败:%s", errmsg);
            code = ERR_COMN_SELECT_DF;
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
        // Unlocks the card's PIN. It reads the base file, reads the balance for non-23 cards,
        // checks the 37 prefix, sends a challenge to cardUnLock and writes the returned APDU. code
        // starts at 0 and desc at the unsupported-card text. A card not starting with 37 keeps
        // that text, and its code becomes ERR_NOT_LTK.
        String desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        int code = 0;
        try {
            mTag.connect();
        } catch (Exception e) {
            desc = e.getMessage();
            Log.e("connect card error:%s", e.toString());
            logger.e("connect card error:%s", e.getMessage());
            code = ERR_SEEK_CARD;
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

                        code = ERR_READ_BALANCE;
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
                        code = ERR_PARSE_BALANCE;
                        logger.e("parseBalance:%d,%s", ERR_PARSE_BALANCE, response.getBytes());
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
                    code = ERR_NOT_LTK;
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
                            // Only a server result of 0 writes the APDU. A card rejection turns
                            // code into 1 with the status word. Other server results are returned
                            // with their desc.
                            if (code == 0) {
                                JSONObject resData = new JSONObject(obj.optString("data"));
                                Log.e("data=====", resData.toString());
                                String pinStr = resData.optString("apdu");
                                byte[] bPinStr = this.mTag.transceive(Util.HexStringToByteArray(pinStr));
                                Iso7816.Response pinRes = new Iso7816.Response(bPinStr);

                                if (!pinRes.isOkey()) {
                                    code = 1;
                                    desc = "解pin失败:" + pinRes.getSw12S();
                                } else {
                                    desc = "解pin成功";
                                }
                            }
                        } catch (JSONException e) {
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
                        code = ERR_CARD_RANDOM;

                        desc = "获取卡片随机数异常";
                    }
                }


            } else {
                String errmsg = response.getSw12S();

                logger.e("readBinary failed:%s", errmsg);
                code = ERR_COMN_READ_BASE;
                desc = CheckNFCStatus2Desc("读取基本信息文件失败:" + errmsg);
            }
        } else {
            String errmsg = response.getSw12S();

            logger.e("选择应用 失败:%s", errmsg);
            code = ERR_COMN_SELECT_DF;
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

    /**
     * 读取交易记录
     *
     * @return
     */
    @Override
    public synchronized String readTansaction() {
        // Lists the card's transaction records after the usual select, base-file read, balance
        // read and PIN check. func_ret stays ERR_CARD_TRANSACTION when the record loop stops on an
        // unexpected status word or a JSON error. data is the array of parsed records.
        int func_ret = ERR_CARD_TRANSACTION;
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
                if (null != mTag && mTag.getID()==TECH_TAG_NFC) {
                    desc = "请移开卡片重新贴置于NFC感应区";
                }else {
                    desc = null != mTag ? mTag.putCardTips() : "寻卡异常";
                }
                logger.e("寻卡异常2");
                func_ret = ERR_SEEK_CARD;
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
                func_ret = ERR_COMN_SELECT_DF;
                desc = CheckNFCStatus2Desc(desc);
                break done;
            }
            // 执行读取基本文件操作
            response = mTag.readBinary(0x15); // 0x15:10101B
            if (!response.isOkey()) {
                status = response.getSw12S();
                desc = "读取基本文件失败:" + status;
                logger.e("readBinary failed:%s", status);
                func_ret = ERR_COMN_READ_BASE;
                break done;
            }

            String basicBalance = response.toString();
            // 对基本信息进行解析
            status=response.getSw12S();
            mCardType=Integer.parseInt(basicBalance.substring(16, 18), 16);
            // 0x17 cards skip the balance read and get "0". Others must return a parsable balance
            // before any record is read.
            boolean isCreditCard=(mCardType==0x17);
            if(!isCreditCard){//取出余额
                logger.i("这是一张鲁通B卡:%d",mCardType);
                response = mTag.getBalance(true);
                if (!response.isOkey()) {
                    status = response.getSw12S();
                    desc = "查询余额失败";
                    func_ret = ERR_READ_BALANCE;
                    break done;
                }
                int iNewBalance = parseBalance(response);
                if (iNewBalance < 0) {
                    logger.e("parseBalance:%d,%s", ERR_PARSE_BALANCE, response.getBytes());
                    status = "9000";
                    func_ret = ERR_PARSE_BALANCE;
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
            if (verifyType.equals("1")) {// PIN验证
                response = mTag.verify_old();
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
                    func_ret = ERR_PIN_VER;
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
                    func_ret = ERR_PIN_VER;
                    break done;
                }
            }
            int i = 1;
            while (true) {// 循环取50条记录
                // The record number is two lower-case hex digits: i = 5 gives "05", i = 10 gives
                // "0a", i = 16 gives "10". The command is "00B2" + that + "C400".
                String offsetStr = i<0x10 ? "0"+Integer.toHexString(i) : Integer.toHexString(i);
                strCmd = "00B2" + offsetStr + "C400";
                out_cmd = Util.HexStringToByteArray(strCmd);
                out_cmd = mTag.transceive(out_cmd);
                response = new Iso7816.Response(out_cmd);
                // Only a failing status other than 6A83 stops with an error. A 6A83 goes on to the
                // end-of-records test below.
                if (!response.isOkey() && !response.getSw12S().endsWith("6A83")) {
                    desc = "获取交易记录异常";
                    break;
                }
                strTemp = Util.ByteArrayToHexString(response.data);
                status = response.getSw12S();

                // Record data starting with ten F characters marks an empty slot, so reading stops
                // there with success.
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

                i++;
                // 解析记录
                JSONObject jObject = new JSONObject();
                try {
                    // Record fields, as hex offsets: 4-10 overdraw_money and 10-18 pay_money, both
                    // as integers; 18-20 pay_kind, as text. After the first 32 characters are
                    // dropped, the next 14 are pay_date.
                    jObject.put("overdraw_money",
                            Integer.parseInt(strTemp.substring(0 + 4, 6 + 4), 16));
                    jObject.put("pay_money",
                            Integer.parseInt(strTemp.substring(6 + 4, 14 + 4), 16));
                    jObject.put("pay_kind", strTemp.substring(14 + 4, 16 + 4));
                    jObject.put("card_type", mCardType);

                    strTemp = strTemp.substring(28 + 4, strTemp.length());

                    jObject.put("pay_date", strTemp.substring(0, 14));

                    jsonArray.put(jObject);

                } catch (JSONException e) {
                    desc = "获取交易记录异常" + e.toString();
                    e.printStackTrace();
                    break;
                }
                // i is incremented before this test, so the loop stops with success after the 50th
                // parsed record.
                if (i > 50) {
                    func_ret = 0;
                    break;
                }
            }
        }
        try {
            oResult.put("result", func_ret);
            statusJSON.put("status", status);
            oResult.put("data", jsonArray);
            oResult.put("desc", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mTag != null) {
            mTag.disconnect();
        }
        return oResult.toString();
    }

    /**
     * 设置寻卡超时
     *
     * @param seekCardTimeOut 取值1-120,单位：秒，默认30秒
     */
    @Override
    public synchronized void setSeekCardTime(int seekCardTimeOut) {
        // Values of 0 or below are ignored and the earlier timeout is kept. Values above 120 are
        // clamped: 200 becomes 120, while 45 is kept.
        if (seekCardTimeOut>0) {
            if (seekCardTimeOut>120) {
                this.seekCardTimeOut=120;
            }else {
                this.seekCardTimeOut=seekCardTimeOut;
            }
        }
    }

    /**
     * Recovery after load's write failed. It reconnects in a loop until the same card is back,
     * then decides from the card. With the base file unreadable, it compares the balance. With the
     * right card, it sends preventDraw with load_amount_hex parsed as hex and takes the TAC from
     * the reply. Returns 0 when the load shows as done, ERR_LOAD_BALANCE_NOT_ADD when the balance
     * is unchanged, 9406 from preventDraw, and 5000 when time runs out or the balance matches
     * neither value.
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
        // With the default 30, the first countdown tip shows 30 seconds. The wait gives up once a
        // pass takes the count below 0.
        int count = seekCardTimeOut + 1;// +1:因为进入循环首先数字--
        // first turns true after a pass without a card, so the next connected pass sends progress
        // 162 and restarts the countdown. need_PutCard_tips marks that a wrong card was seen, so
        // the next pass without a card also restarts it.
        boolean first = false;
        boolean need_PutCard_tips = false;
        while (true) {
            try {
                // A failed connect is not handled here; the isConnected test below decides what
                // happens.
                try {
                    mTag.connect();
                } catch (MyException e) {
                    // 寻卡失败由下面的连接状态判断处理
                }
                if (!mTag.isConnected())// 断开了
                {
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
                        // 6A82 means a card without the application. The loop sleeps 1 s and
                        // retries while the count stays positive; otherwise it gives up with 5000.
                        if (resp_sw12.equalsIgnoreCase("6A82")) {// 非鲁通卡或处于异常状态圈存
                            // 的卡 6A82
                            count--;
                            String tips = "该卡无法识别，目前仅支持鲁通卡充值圈存" + ", "
                                    + count + "秒";
                            handler.sendPrgressMessage(
                                    160, tips);
                            if (count > 0) {// 用户改换了卡
                                need_PutCard_tips = true;
                                // the countdown is in seconds
                                SystemClock.sleep(1000);
                                continue;
                            }
                            break;
                        } else {// 通信失败
                            // Other select failures retry at once without sleeping, counting down
                            // on each pass.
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
                    // An unreadable base file falls back to the balance. Old plus amount means
                    // success with the TAC passed in; old alone means ERR_LOAD_BALANCE_NOT_ADD;
                    // any other value gives up with 5000. Example: old 1000, amount 500: 1500
                    // succeeds, 1000 is not added, 1200 gives 5000.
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
                                return ERR_LOAD_BALANCE_NOT_ADD;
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
                    } else {
                        // 执行防拔操作
                        logger.e("防拔流程readBinary ok:%s", response.getSw12S());
                        // The card number is characters 20-40, as in load. It must start with 37,
                        // and its last 16 digits must equal mCardNOFromApp.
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
                            // A 16-character reply holds the TAC at 8-16. The balance is then set
                            // to old plus amount without reading it back.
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
                            // 9406 is returned as is. load shows it in its description and records
                            // TAC FFFFFFFF.
                            if (response.getSw12S().equals("9406")) {
                                logger.e("防拔指令9406");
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
                                    return ERR_LOAD_BALANCE_NOT_ADD;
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
                // Any exception, including one from a broken channel, counts down with the
                // PRG_EX_SEEK_CARD progress codes. It also clears first, so a later reconnect does
                // not send 162.
                if (count < 0) {// 放卡超时
                    logger.e("用户放卡超时");
                    handler.sendPrgressMessage(PRG_EX_SEEK_CARD_TIMEOUT, "");
                    break;
                }
                count--;
                String tips = mTag.reputCardTips() + " " + count + "秒";
                handler.sendPrgressMessage(PRG_EX_SEEK_CARD, tips);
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
        // Replaces desc with the channel's placement hint when the channel is no longer connected,
        // for NFC and other channels alike, so a failure caused by a removed card asks for the
        // card again. A null channel returns desc unchanged. An exception returns the fixed NFC
        // text.
        try {
            if (mTag != null) {
                if (mTag.getID() == TECH_TAG_NFC) {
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

	@Override
	public String queryPipeState() {

		// Selects the OBU master file, reads the OBU device file and returns characters 52-54 of
		// its data as data. Any failure returns an empty data string with its own code.
		JSONObject json = new JSONObject();
		int result = 0;
		String resultDesc = "";
		String data = "";
		String selectResult = "";
		
		try {
			mTag.connect();
		} catch (Exception e2) {
			result = ERR_SEEK_CARD;
			resultDesc = e2.getMessage();
			Log.e("connect card error:%s",e2.toString());
			logger.e("connect card error:%s",e2.getMessage());
			
			try {
				json.put("result", result);
				json.put("data", data);
				json.put("desc", resultDesc);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(mTag != null) {
				mTag.disconnect();
			}
			return json.toString();

		}
		
		mTag.setType("1");
		byte[] selectRet = mTag.transceive(Util.HexStringToByteArray("00A40000023F00"));
		Iso7816.Response response = new Iso7816.Response(selectRet);
		if (response.isOkey()) {
			byte[] queryPipeRet = mTag.transceive(Util.HexStringToByteArray("00B081003F"));
			Iso7816.Response response1 = new Iso7816.Response(queryPipeRet);
			if(response1.isOkey()) {
				String ra = response1.toStringNoSW();
				result = 0;
				resultDesc = "读取成功!";
				data = ra.substring(52, 54);
			}else {
				selectResult = response1.getSw12S();
				result = ERR_READ_DATA;
				resultDesc = "读取设备信息失败"+selectResult;
			}
		}else {
			selectResult = response.getSw12S();
			result = ERR_COMN_SELECT_DF;
			resultDesc = "选择3F00应用失败"+selectResult;
		}
		
		try {
			json.put("result", result);
			json.put("data", data);
			json.put("desc", resultDesc);

		} catch (JSONException e) {
			e.printStackTrace();
		}	
		if(mTag != null) {
			mTag.disconnect();
		}
		return json.toString();
	}
	
	@Override
	public String updatePipeState() {
		// Reads the same two characters as queryPipeState and sends the activation command only
		// when they are "02", which the message treats as the pre-activated state. Otherwise it
		// returns ERR_ACTIVE_STATUS without writing.
		JSONObject json = new JSONObject();
		int result = 0;
		String resultDesc = "";
		
		try {
			mTag.connect();
		} catch (Exception e2) {
			result = ERR_SEEK_CARD;
			resultDesc = e2.getMessage();
			Log.e("connect card error:%s",e2.toString());
			logger.e("connect card error:%s",e2.getMessage());
			
			try {
				json.put("result", result);
				json.put("desc", resultDesc);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(mTag != null) {
				mTag.disconnect();
			}
			return json.toString();

		}
		
		mTag.setType("1");
		byte[] selectRet = mTag.transceive(Util.HexStringToByteArray("00A40000023F00"));
		Iso7816.Response response = new Iso7816.Response(selectRet);
		if (response.isOkey()) {
			byte[] queryPipeRet = mTag.transceive(Util.HexStringToByteArray("00B081003F"));
			Iso7816.Response response1 = new Iso7816.Response(queryPipeRet);
			if(response1.isOkey()) {
				String result_time = response1.toStringNoSW();
				if(result_time.substring(52, 54).equals("02")) {
					
					byte[] updatePileRet = mTag.transceive(Util.HexStringToByteArray("0059000001"));
					Iso7816.Response response2 = new Iso7816.Response(updatePileRet);
					if(response2.isOkey()) {
						result = 0;
						resultDesc = "设备激活成功!";
					}else {
						result = ERR_ACTIVE_DEVICE;
						resultDesc = "设备激活失败"+response2.getSw12S();
					}
					
				}else {
					result = ERR_ACTIVE_STATUS;
					resultDesc = "设备状态不是预激活状态!";
				}
			}else {
				result = ERR_READ_DATA;
				resultDesc = "读取设备信息失败"+response1.getSw12S();
			}
		}else {
			result = ERR_COMN_SELECT_DF;
			resultDesc = "选择3F00应用失败"+response.getSw12S();
		}
		
		try {
			json.put("result", result);
			json.put("desc", resultDesc);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(mTag != null) {
			mTag.disconnect();
		}
		return json.toString();
	}
	
	/**
	 * 读卡
	 */
	@Override
	synchronized public String read() {
		// Reads the card for display. It takes the base-file fields, the balance for non-23 cards
		// and the PIN check, then runs initLoad with an amount built from "0" and the terminal ID
		// to get the online serial and a balance. A failed initLoad is only reported: the call
		// still succeeds, with empty onlinesn and initbalance.
		logger.i("当前线程:%s", Thread.currentThread().getName());
	
		JSONObject json = new JSONObject();
		int result = 0;
		String desc = "";
		// 6FFF is reported as status by the failures that happen before any card reply.
		String sw12 = "6FFF";
		JSONObject dataObj=new JSONObject();
		
		if(commMode_ ==  0) {
			if(mIsoDep == null || mTag == null) {
				desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
				logger.e("read mIsoDep or mTag is null, maybe the tag is not supported");
				result = ERR_NOT_SUPPORTED_TAG;
				
				try {
					json.put("result", result);
					dataObj.put("status", sw12);
					json.put("data", dataObj);
					json.put("desc", desc);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(mTag != null) {
					mTag.disconnect();
				}
				return json.toString();
			}
		}
		
		try {
			mTag.connect();
		} catch (Exception e2) {
			result = ERR_SEEK_CARD;
			desc = e2.getMessage();
			Log.e("connect card error:%s",e2.toString());
			logger.e("connect card error:%s",e2.getMessage());
			
			try {
				json.put("result", result);
				dataObj.put("status", sw12);
				json.put("data", dataObj);
				json.put("desc", desc);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(mTag != null) {
				mTag.disconnect();
			}
			return json.toString();

		}
	
		Iso7816.Response response = null;
		mTag.setType("0");
		response = mTag.selectByID(DFI_PSE);
		if (response.isOkey()) {
			Iso7816.Response result_readbinary = mTag.readBinary(21);
			if (result_readbinary.isOkey()) {
				// 读基本信息
				String ra = result_readbinary.toString();
				sw12 = result_readbinary.getSw12S();
				logger.e("readBinary ok:%s,(%s)",ra,sw12);
				String blackTest = StringTools.bcd2Str(ra.substring(18, 20).getBytes());
				String balanceTest = blackTest.substring(1, 2);
				
				//23: A卡 其他：B卡
				mCardType = Integer.parseInt(ra.substring(16, 18), 16);
				if(mCardType == 23) { //A卡
					logger.i("这是一张鲁通A卡:%d",mCardType);
	            	mCardBalance = "0";
	            }else{
	            	
	            	//获取余额
	            	logger.i("这是一张鲁通B卡:%d",mCardType);
					response = mTag.getBalance(true);
					if (response.isOkey()) {
						sw12 = "9000";
						int card_original_balance = parseBalance(response);
						if (card_original_balance >= 0) {
							mCardBalance = String.valueOf(card_original_balance);							
						} else {
							sw12 = "9000";
							logger.e("parseBalance:%d,%s", ERR_PARSE_BALANCE, response.getBytes());
							result = ERR_PARSE_BALANCE;
							desc = "解析余额失败";

							try {
								json.put("result", result);
								dataObj.put("status", sw12);
								json.put("data", dataObj);
								json.put("desc", desc);

							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							if(mTag != null) {
								mTag.disconnect();
							}
							return json.toString();

						}	
					} else {
						result = ERR_READ_BALANCE;
						desc = "查询余额失败";
						
						sw12 = response.getSw12S();
						try {
							json.put("result", result);
							dataObj.put("status", sw12);
							json.put("data", dataObj);
							json.put("desc", desc);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(mTag != null) {
								mTag.disconnect();
						}
						return json.toString();
					}
	            }
				mCardNO = ra.substring(20, 40);
											
				String enable_date = ra.substring(40,48);
				String expire_date = ra.substring(48,56);
				
				if(!mCardNO.startsWith("37")) { //卡号以37开头的山东卡才受理
					logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
					desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
					result = ERR_NOT_LTK;
					
					try {
						json.put("result", result);
						dataObj.put("status", sw12);
						json.put("data", dataObj);
						json.put("desc", desc);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(mTag != null) {
						mTag.disconnect();
					}
					return json.toString();

				}
				
				String tempPlateNo = ra.substring(56, 80);
				String PlateColor = ra.substring(82, 84);
				
				if(tempPlateNo.substring(0, 4).equals("FFFF")) {
					mPlateNo = "";
				}else {
					try {
						mPlateNo = new String(Util.HexStringToByteArray(tempPlateNo), "GBK").trim();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						mPlateNo = "";
						logger.e("the car plate encode gbk exception:%s",e.getMessage());
					}
				}

				logger.e("车牌号:%s,(%s)",mPlateNo,tempPlateNo);
				
				String disbursed_serialno = "";
				String nonce = "";
		
				// The application is selected again before the PIN check. If this select fails,
				// the PIN and initLoad steps are skipped, and the reply still reports success with
				// empty onlinesn and initbalance.
				response = mTag.selectByID(DFI_PSE);
				boolean selectOkey = response.isOkey();
				if (selectOkey) {
					
					Iso7816.Response verifyCardRes = null;
					if(balanceTest.equals("1")) {
						//旧版本进行旧版本校验
						verifyCardRes = mTag.verify_old();
						if (!verifyCardRes.isOkey()) {
							sw12 = verifyCardRes.getSw12S();
							logger.e("verify pin failed:%s", sw12);
							short sw1 = verifyCardRes.getSw12();
							if ((sw1&0xfff0) == 0x63C0) {
								desc = String.format("PIN校验失败,剩余%d次机会", sw1&0x000f);
							} else if (sw12.equals("6983")) {
								desc = "PIN被锁定，无法圈存，请尽快联系客服";
							} else {
								desc = "PIN校验失败，请联系客服:"+sw12;
							}
							result = ERR_PIN_VER;
							
							try {
								json.put("result", result);
								dataObj.put("status", sw12);
								json.put("data", dataObj);
								json.put("desc", desc);

							} catch (JSONException e) {
								e.printStackTrace();
							}
							if(mTag != null) {
								mTag.disconnect();
							}
							return json.toString();

						}
					}else if(balanceTest.equals("4")) {
						verifyCardRes = mTag.verify1();
						if (!verifyCardRes.isOkey()) {
							sw12 = verifyCardRes.getSw12S();
							logger.e("verify pin failed:%s", sw12);
							short sw1 = verifyCardRes.getSw12();
							if ((sw1&0xfff0) == 0x63C0) {
								desc = String.format("PIN校验失败,剩余%d次机会", sw1&0x000f);
							} else if (sw12.equals("6983")) {
								desc = "PIN被锁定，无法圈存，请尽快联系客服";
							} else {
								desc = "PIN校验失败，请联系客服:"+sw12;
							}
							result = ERR_PIN_VER;
							
							try {
								json.put("result", result);
								dataObj.put("status", sw12);
								json.put("data", dataObj);
								json.put("desc", desc);

							} catch (JSONException e) {
								e.printStackTrace();
							}
							if(mTag != null) {
								mTag.disconnect();
							}
							return json.toString();

						}
					}
				
					logger.i("读卡初始化...");
					//读卡初始化
					String terminalNumber = CardSDK.instance().getTermID();
					String term_sn = "0";
					term_sn = Util.parseStr(term_sn, 8, "0", true, true);
					String termType = terminalNumber;
					response = mTag.initLoad(term_sn, termType);
					if (!response.isOkey()) {
						String loadSw12 = response.getSw12S();
						logger.e("card int load failed:%s", loadSw12);
						reportError(mCardNO+":读卡初始化失败:"+loadSw12);
					} else {
						if (mCardType == 23) { //A卡
							nonce = "";
							disbursed_serialno = "0";
						}else {
							nonce = response.toString();
							int nlen = nonce.length();
							logger.i("读卡初始化结果:%s",nonce);
							
							// Same offsets as load, counted back from the end. For a 36-character
							// reply nlen becomes 8: characters 0-8 give initbalance as ten decimal
							// digits, and 8-12 give onlinesn through Util.parseStr with length 10.
							nlen -= 28;
							String answer = nonce.substring(nlen - 8, nlen);
							disbursed_serialno = String.format("%010d",Integer.parseInt(answer, 16));
							
							nonce = Util.parseStr(nonce.substring(nlen, nlen + 4), 10, "0", true, true);
							logger.i("读卡初始化卡内余额:%s，计数器：%s",disbursed_serialno,nonce);
						}
					}
				}
				try {
					dataObj.put("cardtype", mCardType);
					// The 20-digit card number is returned three ways: the first four digits as
					// cardnetid, the last 16 as cardno, and the whole as cardfullno.
					dataObj.put("cardnetid", mCardNO.substring(0, 4));
					dataObj.put("cardno", mCardNO.substring(4));
					dataObj.put("cardfullno", mCardNO);
					dataObj.put("vlp", mPlateNo);
					dataObj.put("balance", mCardBalance);				
					dataObj.put("onlinesn", nonce);
					// A colour that does not parse throws NumberFormatException, which the second
					// catch reports as ERR_READ_CARD_EXCEPTION.
					dataObj.put("plateColor", Integer.parseInt(PlateColor, 16));
					dataObj.put("enable_date", enable_date);
					dataObj.put("expire_date", expire_date);
					dataObj.put("initbalance", disbursed_serialno);

					desc = "OK";

				} catch (JSONException e) {
					e.printStackTrace();
					logger.e("queryCardInfo build the dataObj exception:%s",e.getMessage());
					result = ERR_JSON_EXCEPTION;
					desc = "组装响应数据失败";
				} catch (Exception e) {
					e.printStackTrace();
					result = ERR_READ_CARD_EXCEPTION;
					desc = "读卡异常";
				}
			}else {
				sw12 = result_readbinary.getSw12S();
				logger.e("readBinary failed:%s", sw12);
				result = ERR_COMN_READ_BASE;
				desc = "读取基本信息文件失败:" + sw12;
				desc = CheckNFCStatus2Desc(desc);
			}
		} else {
			sw12 = response.getSw12S();
			logger.e("选择应用 失败:%s",sw12 );
			result = ERR_COMN_SELECT_DF;
			if (sw12.equalsIgnoreCase("6A82")) {
				desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
			} else {
				desc = "选择应用失败,请重试:" + sw12;
			}
			desc = CheckNFCStatus2Desc(desc);
		}
		
		try {
			json.put("result", result);
			dataObj.put("status", sw12);
			json.put("data", dataObj);
			json.put("desc", desc);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(mTag != null) {
			mTag.disconnect();
		}
		return json.toString();
		
	}

	@Override
	public int seekCard(){
		
		// Delegates to the channel. Returns -1 when no setter has installed one.
		if(mTag !=  null) {
			return mTag.seekCard();
		}else{
			logger.e("please set Tag first...");
		}
		
		 return -1;
	}
	
	@Override
	public int seekCard(int ttl,XLResponseHandlerInterface handler){
		
		// Without a channel, the handler also gets a failure message with result -1 before -1 is
		// returned.
		if(mTag !=  null) {
			return mTag.seekCard(ttl,handler);
		}else{
			logger.e("please set Tag first...");
		}
		Response res = new Response();
		res.setResult(-1);
		res.setDesc("please init tag first");
		handler.sendFailureMessage(res.toString());
		
		return -1;
	}
	
	@Override
	public int stopSeekCard(){
		
		if(mTag != null) {
			// Delegates to the channel. Returns -1 when no setter has installed one.
			return mTag.stopSeekCard();
		}else{
			logger.e("please set Tag first...");
		}
		
		return -1;
	}
	
	@Override
	public Iso7816.Tag getTag() {
		// Returns the live channel itself, or null before any setter has run. Callers then share
		// it with the operations here.
		return mTag;
	}
	
	@Override
	public int getTagID() {
		// -1 with no channel, as CardManager answers before any tag is set
		return mTag == null ? -1 : mTag.getID();
	}
	//close function
	@Override
    public void disConnect(){
    		// Closes the channel when one exists. With no channel it does nothing.
    		if (mTag != null) {
    			mTag.disconnect();
    		}
    }
}
