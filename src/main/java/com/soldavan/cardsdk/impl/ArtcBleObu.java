/*
 * Adapts a Bluetooth OBU driven through ArtcBleManager's callback API to ICardCommTech by turning
 * each asynchronous callback into a blocking call guarded by a CountDownLatch. Construction starts
 * a background query that fills obuMac and plungerStatus. connect() runs the internal
 * authentication when isSG is true, and otherwise just marks the link authenticated. transceive()
 * forwards APDUs only once isAuthed is set. Before that it returns only the EEEF status bytes.
 * Each exchange resets and reuses the single mApdu holder.
 */
package com.soldavan.cardsdk.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.artc.development.mylibrary.callBack.ArtcGetActStateCallBack;
import com.artc.development.mylibrary.callBack.ArtcGetCardStateCallBack;
import com.artc.development.mylibrary.callBack.ArtcGetObuMacCallBack;
import com.artc.development.mylibrary.callBack.ArtcIntAuthObuCallBack;
import com.artc.development.mylibrary.callBack.ArtcSendApduCallBack;
import com.artc.development.mylibrary.main.ArtcBleManager;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.bean.EtcCardBean;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.config.SysConstant;

import java.util.concurrent.CountDownLatch;

public class ArtcBleObu implements ICardCommTech {

	private Logger logger = Logger.getLogger(ArtcBleObu.class);

	private Context mContext;

	/**
	 * Single result holder shared by every exchange: initLock resets it before use, and the
	 * sendApdu callback writes data and sw into it.
	 */
	private APDU mApdu = null;
	/**
	 * Written from ArtcBleManager callback threads and read by transceive on the caller's thread,
	 * hence volatile; while false every command gets the EEEF reply.
	 */
	private volatile boolean isAuthed = false;
	protected final String APDU_OK = "9000";
	private String mDevKey = "";
	private String mRandom = "";
	/**
	 * "0" selects channel type 0 in tracnceive; any other value selects type 1.
	 */
	private String mType = "0";
	private String obuMac = "";
	private String obuId = "";
	/**
	 * Stays -1 until the getActState callback reports resCode 0, then holds the state it returned.
	 */
	private int plungerStatus = -1;
	/**
	 * When true, connect() performs the OBU authentication; when false, it marks the link
	 * authenticated without contacting the device.
	 */
	private boolean isSG = true;

	public ArtcBleObu(ArtcBleManager manager) {
		isAuthed = false;
		// Starts the MAC and activation-state queries on a background thread, so getMac returns ""
		// and queryPlungerStatus returns -1 until their callbacks have run.
		getMacRequest();

	}

	private class APDU {
		public String sw = "";
		public String data = "";
		public int result = 9999; // 跟设备通信的执行结果
	}

	/**
	 * Creates mApdu on first use, then resets it to the 9999 defaults so that no data or status
	 * word from an earlier exchange carries into the next.
	 */
	private void initLock() {

		if (mApdu == null)
			mApdu = new APDU();

		mApdu.sw = "9999";
		mApdu.data = "";
		mApdu.result = 9999;

	}

	@Override
	public int setType(String mType) {
		this.mType =  mType;
		return 0;
	}



	/**
	 * Sends one hex APDU from a worker thread and blocks the caller until the sendApdu callback
	 * stores data and sw in mApdu; the await has no time limit, so the caller waits until that
	 * callback fires.
	 */
	private APDU tracnceive(final int type, final String apdu) {

		initLock();
		final CountDownLatch latch = new CountDownLatch(1);

		new Thread(new Runnable()
		{
			 
			@Override
			public void run() {   
				ArtcBleManager.shareManager().sendApdu(type, apdu,new ArtcSendApduCallBack() {
					

					@Override
					public void onSendApduFinsh(String data, String sw) {
						System.out.println("tracnceive返回数据："+data);
						System.out.println("tracnceive返回状态："+sw);
						mApdu.sw = sw;
						mApdu.data = data;
						latch.countDown();
					}
				});
			}
		}).start();

		try {
			latch.await();

			return mApdu;

		} catch (InterruptedException e) {
			e.printStackTrace();
			// On interruption the status word becomes EEEE and the exception message is placed
			// where reply data would be.
			mApdu.sw = "EEEE";
			mApdu.data = e.getMessage();

			return mApdu;
		}
	}

	/**
	 * Starts the OBU internal authentication and returns 0 at once; the latch is counted down only
	 * from the callbacks, so connect() must await it. The challenge is the first 8 characters of
	 * mDevKey (a shorter key throws StringIndexOutOfBoundsException), the session key is mRandom
	 * and the session data is sixteen zero digits.
	 */
	private int inAuthenticate(final CountDownLatch latch) {

		String challenge, sessionKey, sessionData;

		challenge = mDevKey.substring(0, 8);

		sessionKey = mRandom;
		sessionData = "0000000000000000";
		ArtcBleManager.shareManager().intAuthObu(sessionData, sessionKey, challenge, new ArtcIntAuthObuCallBack(){

			@Override
			public void onAuthObuFinish(int resCode) {
				// 0 为成功
				if(resCode==0){
					isAuthed =true;
					Log.e("OBU====", "OBU认证成功==="+ resCode);

					// After a successful authentication this fixed APDU is sent, and connect() is
					// released only when its reply arrives, whatever status word comes back.
					ArtcBleManager.shareManager().sendApdu(0, "00A40000023F00", new ArtcSendApduCallBack() {
						
						@Override
						public void onSendApduFinsh(String data, String sw) {
							if (sw.equals("9000")){
								
							}
							
							latch.countDown();
						}
					});
				}else{
					Log.e("OBU====", "OBU认证失败:%d"+resCode);
					isAuthed =false;
					latch.countDown();
				}

			}
			
		});

		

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
	public int setDevVerKey(String devVerKey) {
		mDevKey = devVerKey;
		return 0;
	}

	@Override
	public int setRandom(String random) {
		mRandom = random;
		return 0;
	}

	@Override
	public int getTechTagID() {
		return SysConstant.TECH_TAG_ARTCBLE_REARVIEW;
	}

	/**
	 * Without authentication it returns just the bytes EE EF; otherwise it sends on channel 0 or 1
	 * according to mType and returns reply data followed by the status word, e.g. data "AB" and sw
	 * "9000" become bytes AB 90 00.
	 */
	@Override
	public byte[] transceive(byte[] apdu) {

		APDU ret;
		String temp = Util.ByteArrayToHexString(apdu);
		if(!isAuthed){
			initLock();
			mApdu.sw = "EEEF";
			mApdu.data = "";
			mApdu.result = 6666;

			return Util.HexStringToByteArray(mApdu.data+mApdu.sw);
		}

		if (mType.equals("0")) {
			ret = tracnceive(0, temp);
		} else {
			ret = tracnceive(1, temp);
		}

		return Util.HexStringToByteArray(ret.data + ret.sw);
	}

	@Override
	public String getMac() {
		if(TextUtils.isEmpty(obuMac)){
			return "";
		}
		// Converts the hex MAC to decimal text, e.g. "1A" becomes "26"; a non-hex or over-long
		// value throws NumberFormatException.
		return String.valueOf(Long.parseLong(obuMac,16));
	}

	@Override
	public int seekCard() {
		return 0;
	}

	@Override
	public int stopSeekCard() {
		Log.e("","断开艾特斯设备");
		ArtcBleManager.shareManager().disConnectBle();

		return 0;
	}

	@Override
	public int seekCard(int timeout, final XLResponseHandlerInterface responseHandler) {
		// Returns 0 at once and reports the outcome from the getCardState callback: resCode 0 with
		// cardState 1 reads the card, cardState 0 sends progress code 176 asking for a card, and
		// any other combination is reported as a failure.
		ArtcBleManager.shareManager().getCardState(new ArtcGetCardStateCallBack() {
			@Override
			public void getCardSateCallBack(int resCode, final int cardState) {

				if((resCode==0)&&(cardState == 1))
				{
					// The card is read on its own thread, so the callback returns without waiting
					// for readCard.
					new Thread(new Runnable() {
						@Override
						public void run() {
							EtcCardBean etcCard = new EtcCardBean();
							int result = CardSDK.getInstance().readCard(etcCard);
							// Only a readCard result of 0 is a success; every failure code is
							// reported as a failure.
							if (result == 0) {
								responseHandler.sendSuccessMessage(etcCard);
							} else {
								Response response = new Response();
								response.setResult(result);
								response.setDesc("读卡异常");
								responseHandler.sendFailureMessage(response.toString());
							}
						}
					}).start();
				}
				else if ((resCode==0)&&(cardState == 0))
				{
					responseHandler.sendPrgressMessage(176,"请插卡");
				}else{
					responseHandler.sendFailureMessage("{\"result\":-1,\"desc\":'返回数据为空',\"data\":''}");
				}
			}
		});

		return 0;
	}

	@Override
	public void disconnect() {

	}

	@Override
	public String deCryptData(byte type, String data) throws MyException {
		return null;
	}

	@Override
	public String enCryptData(byte type, String data) throws MyException {
		return null;
	}

	@Override
	public String getSign() {
		return null;
	}

	@Override
	public String getDevId() {
		return null;
	}

	@Override
	public int connect() throws MyException {
		// Returns 0 in every case, including after an interrupt or a failed authentication; a
		// failure shows up only as the EEEF reply from later transceive calls.
		if(isSG) {
			if (isAuthed == false) {
				CountDownLatch latch = new CountDownLatch(1);
				inAuthenticate(latch);

				try {
					latch.await();
				} catch (InterruptedException e) {
					Log.e("connect-error",e.toString());
					e.printStackTrace();
				}
			}
		}else
		{
			isAuthed = true;
		}
		return 0;
	}

	@Override
	public void setTimeOut(int timeOut) {

	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public String putCardTips() {
		return null;
	}

	@Override
	public String reputCardTips() {
		return null;
	}

	/**
	 * Chains two callbacks: the MAC result sets obuMac (empty on failure), and only then is the
	 * activation state queried, with plungerStatus updated only on resCode 0.
	 */
	private void getMacRequest(){
		new Thread(new Runnable() {

			@Override
			public void run() {
				ArtcBleManager.shareManager().getObuMac(new ArtcGetObuMacCallBack() {

					@Override
					public void onGetObuMac(int resCode, String mac) {

						if (resCode == 0) {
							obuMac = mac;
						} else {
							obuMac = "";
						}

						ArtcBleManager.shareManager().getActState(new ArtcGetActStateCallBack() {
							@Override
							public void onGetActStateFinish(int resCode, int state) {

								if (resCode == 0) {
									plungerStatus = state;
								}
							}
						});
					}
				});
			}
		}).start();
	}

	@Override
	public String getObuId(){
		return obuId;
	}

	@Override
	public int queryPlungerStatus(){
		// Returns the value cached by the constructor's query; it makes no device call here.
		return plungerStatus;
	}

	@Override
	public int setDevType(boolean isSG) {
		this.isSG = isSG;
		return 0;
	}
}
