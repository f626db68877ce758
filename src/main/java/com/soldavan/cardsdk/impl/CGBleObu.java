/*
 * Adapts a Bluetooth OBU reached through the ObuBleHandler singleton to ICardCommTech. tracnceive
 * runs each APDU on a worker thread and waits on a CountDownLatch. Authentication, card state, OBU
 * id and activation state are queried directly on the caller's thread. The constructor fetches the
 * MAC in the background, connect() authenticates when isSG is true, and transceive() forwards
 * commands only after isAuthed is set.
 */
package com.soldavan.cardsdk.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cgutech.bleapi.BleHandler;
import com.cgutech.bleapi.utils.Utils;
import com.cgutech.blesdk.ObuBleHandler;
import com.cgutech.blesdk.bean.ActState;
import com.cgutech.blesdk.bean.ApduCmdResult;
import com.cgutech.blesdk.bean.ObuCmdResponse;
import com.cgutech.blesdk.bean.ObuInfoResult;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.bean.EtcCardBean;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.config.SysConstant;

import java.util.concurrent.CountDownLatch;

public class CGBleObu implements ICardCommTech {

	private Logger logger = Logger.getLogger(CGBleObu.class);

	private Context mContext;

	/**
	 * Shared result holder, reset by initLock before every exchange and filled by the worker
	 * thread in tracnceive.
	 */
	private APDU mApdu = null;
	/**
	 * Set by inAuthenticate or connect and read by transceive; while false every command gets the
	 * reply bytes EE EF.
	 */
	private volatile boolean isAuthed = false;
	protected final String APDU_OK = "9000";
	private String mDevKey = "";
	private String mRandom = "";
	private String obuId = "";
	/**
	 * Stays -1 until queryPlungerStatus sees a state of 0 or 1; any other state leaves the last
	 * cached value.
	 */
	private int plungerStatus = -1;
	private String mType = "0";
	private String obuMac = "";
	private boolean isSG = true;

	public CGBleObu(ObuBleHandler obuHandler) {
		isAuthed = false;
		// Fetches the MAC in the background; getMac returns an empty string until that finishes.
		getMacRequest();

	}

	private class APDU {
		public String sw = "";
		public String data = "";
		public int result = 9999; // 跟设备通信的执行结果
	}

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
	 * Runs SendApdu on a worker thread and counts the latch down after the call returns, whatever
	 * its outcome. If the result is null, has a non-zero code or is unsuccessful, mApdu keeps the
	 * initLock defaults: empty data and sw 9999.
	 */
	private APDU tracnceive(final int type, final String apdu) {

		initLock();
		final CountDownLatch latch = new CountDownLatch(1);

		new Thread(new Runnable()
		{
			 
			@Override
			public void run() {
				ApduCmdResult apduResult = ObuBleHandler.getInstance().SendApdu(type, Utils.hexStringTobytes(apdu));
				if(apduResult != null && 0 == apduResult.getResCode()){
					if(apduResult.isSuccess()){
						String data = apduResult.getHexData();
						// the last four hex digits are the status word
						if(4 <= data.length()){
							// E.g. "0102039000" splits into data "010203" and sw "9000".
							mApdu.sw = data.subSequence(data.length()-4,data.length())+"";
							mApdu.data =  data.subSequence(0,data.length()-4)+"";
						}else{
							mApdu.sw = "EEEE";
							mApdu.data =  null;
						}
					}
				}
				latch.countDown();
			}
		}).start();

		try {
			latch.await();

			return mApdu;

		} catch (InterruptedException e) {
			e.printStackTrace();
			mApdu.sw = "EEEE";
			mApdu.data = e.getMessage();

			return mApdu;
		}
	}

	/**
	 * Calls InitAuthObu synchronously with mRandom as session key and the first 8 characters of
	 * mDevKey as challenge, both hex-decoded, and sets isAuthed from the result. Inside the try
	 * every path counts the latch down; a key shorter than 8 characters throws before the try and
	 * propagates out of connect().
	 */
	private int inAuthenticate(final CountDownLatch latch) {

		String challenge, sessionKey;
		 
		challenge = mDevKey.substring(0, 8);

		sessionKey = mRandom; 
		
		try {
			 
			Log.e("密钥认证---------", challenge+"/"+sessionKey);
			ObuCmdResponse resp = ObuBleHandler.getInstance().InitAuthObu(Util.HexStringToByteArray(sessionKey),Util.HexStringToByteArray(challenge));
			if(resp!= null && 0 == resp.getResCode()){
				if(resp.isSuccess()){
					isAuthed = true;
					Log.e("OBU====", "密钥认证成功");
				} else {
					isAuthed = false;
					Log.e("OBU====", "密钥认证失败1");
				}

				latch.countDown();
			}else{
				isAuthed = false;
				latch.countDown();
				Log.e("密钥认证失败2", resp.getResCode()+"/"+resp.getMessage());
			}

		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e("OBU====", "密钥认证Exception");
			isAuthed = false;

			latch.countDown();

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
		return SysConstant.TECH_TAG_CHENGGU_REARVIEW;
	}

	/**
	 * Without authentication it returns just the bytes EE EF; otherwise it sends on channel 0 when
	 * mType is "0" and on channel 1 otherwise, and returns reply data followed by the status word.
	 */
	@Override
	public byte[] transceive(byte[] apdu) {

		APDU ret;
		String temp = Util.ByteArrayToHexString(apdu);
		if(!isAuthed){
			initLock();
			mApdu.sw = "EEEF";
			mApdu.data = "";
			 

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
		// obuMac holds the hex string taken from GetObuMac, returned here in decimal, e.g. "FF"
		// gives "255".
		return String.valueOf(Long.parseLong(obuMac,16));
	}

	@Override
	public int seekCard() {
		return 0;
	}

	@Override
	public int stopSeekCard() {
		Log.e("","断开成谷设备");
		BleHandler.getInstance().disconnect();

		return 0;
	}

	/**
	 * Checks card presence synchronously: if a card is present it is read on a new thread and the
	 * result goes through responseHandler, otherwise progress 176 asks for a card; the method
	 * always returns 0.
	 */
	@Override
	public int seekCard(int timeout, final XLResponseHandlerInterface responseHandler) {
		if (ObuBleHandler.getInstance().GetICCardState().isSuccess()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					EtcCardBean etcCard = new EtcCardBean();
					int result = CardSDK.getInstance().readCard(etcCard);

					// Only a readCard result of 0 counts as success.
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
		}else{
			responseHandler.sendPrgressMessage(176,"请插卡");
		}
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
		// inAuthenticate finishes its work before returning, so the await below releases as soon
		// as it is reached; 0 is returned whether or not authentication succeeded.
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

	private void getMacRequest(){
		new Thread(new Runnable() {

			@Override
			public void run() {
				ObuCmdResponse resp = ObuBleHandler.getInstance().GetObuMac();
				if(resp.isSuccess())
				{
					obuMac = (String)resp.getData();
				}else{
					obuMac = "";
				}
			}
		}).start();
	}

	@Override
	public String getObuId(){
		// Queries the device on every call; on failure it returns the last id obtained, initially
		// the empty string.
		ObuInfoResult result = ObuBleHandler.getInstance().GetObuInfo();
		if (result != null && 0 == result.getResCode()) {
			if (result.isSuccess()) {
				obuId = result.getObuInfo().getObuId();
			}
		}
		return obuId;
	}

	@Override
	public int queryPlungerStatus(){
		// Queries the device on every call and caches only states 0 and 1; a failed query or any
		// other state returns the previous value, which is -1 before any success.
		ActState state = ObuBleHandler.getInstance().GetActState();
		if (state != null && 0 == state.getResCode()) {
			if(state.isSuccess()) {
				int plungerStatus = state.getState();
				if(plungerStatus == 0){
					this.plungerStatus = 0;
				} else if(plungerStatus == 1){
					this.plungerStatus = 1;
				}

			}
		}
		return plungerStatus;
	}

	@Override
	public int setDevType(boolean isSG) {
		this.isSG = isSG;
		return 0;
	}
}
