/*
 * Adapts an ObuSdk device to the ICardCommTech interface so that card commands go through an
 * on-board unit. connect authenticates with the random and device key from setRandom and
 * setDevVerKey, unless setDevType(false) was called, in which case it only marks the link as
 * authenticated. transceive turns a byte command into hex and returns status EEEF until
 * authentication has succeeded. After that, tracnceive runs sendApdu on a worker thread and blocks
 * on a latch until the reply is stored in the shared mApdu. seekCard reads the card on a
 * background thread and reports the result through the response handler.
 */
package com.soldavan.cardsdk.impl;

import android.text.TextUtils;
import android.util.Log;

import com.watchdata.obusdkshandong.interf.ObuSdk;
import com.watchdata.obusdkshandong.interf.ServiceStatus;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.bean.EtcCardBean;
import com.soldavan.cardsdk.biz.Response;

import java.util.concurrent.CountDownLatch;

import aldaria.etc.obu.bean.DeviceInfo;

public class WQObu implements ICardCommTech {

	protected final String APDU_OK = "9000";
	private Logger logger = Logger.getLogger(WQObu.class);
	private ObuSdk mWqObuSdk;
	private APDU mApdu = null;
	/**
	 * Written by inAuthenticate or connect and read by transceive to decide whether a command may
	 * be sent at all.
	 */
	private volatile boolean isAuthed = false; // 认证结果
	private String mDevKey = "";
	private String mRandom = "";
	/**
	 * "0" sends commands as sendApdu type 0; any other value sends them as type 1.
	 */
	private String mType = "0";
	private String obuMac="";
	/**
	 * Stays -1 until queryPlungerStatus gets a reply of "00" or "01".
	 */
	private int plungerStatus=-1;
	private DeviceInfo deviceInfo=new DeviceInfo();
	
	/**
	 * True makes connect run key authentication; false makes connect mark the link as
	 * authenticated without talking to the device.
	 */
	private boolean isSG=true;

	public WQObu(ObuSdk mWqObuSdk) {
		isAuthed = false;
		this.mWqObuSdk = mWqObuSdk;
	}

	/**
	 * Resets the shared holder to sw "9999" with empty data, so values from a previous command are
	 * not returned for the next one.
	 */
	private void initLock() {
		// 初始化 定义发送指令的数据类的对象
		if (mApdu == null) {
			mApdu = new APDU();
		}
		mApdu.sw = "9999";
		mApdu.data = "";
		mApdu.result = 9999;
	}

	/**
	 * Starts a new thread for sendApdu and waits on a one-count latch, so the caller blocks until
	 * the worker has written sw and data. It returns the shared mApdu, so read the result before
	 * the next command resets it.
	 */
	private APDU tracnceive(final int type, final String apdu) {
		initLock();
		// 等待线程--worker和线程--manager同步
		final CountDownLatch latch = new CountDownLatch(1);
		Thread tWorker = new Thread(new Runnable() {

			@Override
			public void run() {

				Log.e("apdu", apdu);
				ServiceStatus status = mWqObuSdk.sendApdu(type, apdu);
				// Any non-zero result code becomes sw "EEEE" with no data.
				if (status.getResultCode() == 0) {
					/* 返回执行结果 */
					mApdu.sw = status.getSw();
					mApdu.data = status.getRvapdu();
				} else {
					mApdu.sw = "EEEE";
					mApdu.data = "";
				}
				latch.countDown();
			}
		});
		tWorker.start();

		try {
			// If the wait is interrupted, the result becomes sw "EEEE" with the exception message
			// as data.
			latch.await();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			mApdu.sw = "EEEE";
			mApdu.data = e1.getMessage();
		}
		return mApdu;
	}

	/**
	 * Runs on the caller's thread and counts the latch down on success, failure or exception, so
	 * the await in connect always returns. The return value is always 0 and the outcome is left in
	 * isAuthed.
	 */
	private int inAuthenticate(CountDownLatch latch) {

		String obuRamdom = mRandom;
		String obuDevKey = mDevKey;
		try {
			Log.e("密钥认证---------", obuRamdom + "/" + obuRamdom.length());
			// The random's length is passed in hex characters, not bytes.
			int result = mWqObuSdk.intAuthObu(obuRamdom, obuRamdom.length(), obuDevKey);
			if (result == 0) {
				isAuthed = true;
				Log.e("OBU====", "密钥认证成功");
				latch.countDown();
			}else {
				isAuthed = false;
				latch.countDown();
				Log.e("OBU====", "密钥认证失败"+1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("OBU====", "密钥认证Exception");
			isAuthed = false;
			latch.countDown();
		}
		return 0;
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
		return 21;
	}

	@Override
	public void setTimeOut(int timeoutms) {

	}

	@Override
	public byte[] transceive(byte[] command) {
		// 1.将发送的16进制串定义成String变量
		String pucSendData = Util.ByteArrayToHexString(command);
		// 2.未认证则直接返回认证错误(数据段+"EEEF")
		if (!isAuthed) {
			initLock();
			mApdu.sw = "EEEF";
			mApdu.data = "";
			// Without authentication the reply is just the two bytes EE EF.
			return Util.HexStringToByteArray(mApdu.data + mApdu.sw);
		}

		// 3.定义传输数据的对象
		APDU apdu;

		if (mType.equals("0")) {
			apdu = tracnceive(0, pucSendData);
		} else {
			apdu = tracnceive(1, pucSendData);
		}
		// 6.返回执行结果(数据段+状态)
		return Util.HexStringToByteArray(apdu.data + apdu.sw);
	}

	@Override
	public int open() {
		return 0;
	}

	@Override
	public int seekCard() {
		return 0;
	}

	@Override
	public int setDevVerKey(String devVerKey) {
		mDevKey = devVerKey;
		return 0;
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
	public int seekCard(final int timeoutsec, final XLResponseHandlerInterface responseHandler) {
		// The method returns 0 at once; the card data or a failure Response arrives later through
		// responseHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				EtcCardBean etcCardBean = new EtcCardBean();
				int result=CardSDK.getInstance().readCard(etcCardBean);
				// timeoutsec is not used. Only a readCard result of 0 is reported as success.
				if(result == 0){
					responseHandler.sendSuccessMessage(etcCardBean);	
				}else{
					Response mResponse = new Response();
					mResponse.setResult(result);
					mResponse.setDesc("读卡异常");
					responseHandler.sendFailureMessage(mResponse.toString());
				}
			}
		}).start();
		return 0;
	}

	@Override
	public int stopSeekCard() {
		Log.e("", "断开握奇设备");
		mWqObuSdk.closeDev();
		return 0;
	}

	@Override
	public int connect() throws MyException {
		// connect returns 0 whether authentication passed or failed, so failure only shows when a
		// later transceive returns EEEF.
		if(isSG==true){
			
			if(!isAuthed){

				CountDownLatch latch = new CountDownLatch(1);
				inAuthenticate(latch);
				try {
					latch.await();
				} catch (InterruptedException e) {
					Log.e("connect-error", e.toString());
					e.printStackTrace();
				}
				return 0;
			
			}
		}else{
			isAuthed=true;
		}
		return 0;
	}

	@Override
	public void close() {

	}

	@Override
	public void disconnect() {

	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public int setRandom(String random) {
		mRandom = random;
		return 0;
	}

	@Override
	public String getMac() {
		if(TextUtils.isEmpty(obuMac)){
			return "";
		}
		// The hex MAC is parsed as base 16 and returned in decimal, for example "FF" gives "255".
		return String.valueOf(Long.parseLong(obuMac, 16));
	}
	
	@Override
	public int setType(String type) {
		mType = type;
		return 0;
	}

	@Override
	public String putCardTips() {
		return null;
	}

	/**
	 * Holds the status word and data of the last command and is shared by every tracnceive call.
	 */
	private class APDU {
		// 存储透传指令状态
		public String sw = "";

		// 存储透传指令执行结果
		public String data = "";

		// 存储返回的结果代码
		public int result = 9999;
	}

	@Override
	public int queryPlungerStatus() {
		try {
			String status=mWqObuSdk.getPlungerStatus();
			// Any other reply, or an exception, keeps the previous value.
			if(status.equals("00")){
				plungerStatus= 0;
			}else if(status.equals("01")){
				plungerStatus= 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return plungerStatus;
	}

	@Override
	public String reputCardTips() {
		return null;
	}

	@Override
	public int setDevType(boolean isSg) {
		this.isSG=isSg;
		return 0;
	}


}
