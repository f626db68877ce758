/*
 * Serves the card-communication interface through a rear-view OBU device object. The constructor
 * reads device info to cache the OBU serial. connect authenticates once, when isSG is set, using
 * mRandom and the first 8 characters of mDevKey, so setRandom and setDevVerKey must come before
 * connect. transceive hex-encodes each APDU and runs it on a worker thread while the caller blocks
 * on a latch. It returns the response data followed by the status bytes, or a fixed error status
 * before authentication. seekCard checks card presence and reads the card on a new thread,
 * reporting through the response handler.
 */
package com.soldavan.cardsdk.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ctfo.bdqf.etc.obulib.ShanDongImpl;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.bean.EtcCardBean;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.config.SysConstant;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class QFObu implements ICardCommTech {

	private Logger logger = Logger.getLogger(QFObu.class);
	/**
	 * One result object shared by every exchange and reset by initLock, so a result holds only
	 * until the next call.
	 */
	private APDU mApdu = null;
	/**
	 * Gates transceive: no APDU reaches the device until connect has set this.
	 */
	private volatile boolean isAuthed = false;
	private String mDevKey = "";
	private String mRandom = "";
	/**
	 * "0" selects channel type 0 for SendApdu; any other value selects 1.
	 */
	private String mType = "0";
	private String obuMac = "";
	private Context mContext;
	protected final String APDU_OK = "9000";
	private ShanDongImpl mShanDong;
	private Map<String, String> mDevInfoMap = new HashMap<String, String>();
	private boolean isSG = true;

	public QFObu(ShanDongImpl shanDong) {
		isAuthed = false;//需要先认证
		mShanDong = shanDong;
		// Runs synchronously, so obuMac is already set when the constructor returns.
		getMacRequest();	
	}

	/**
	 * 初始化
	 */
	private void initLock() {
		if (mApdu == null) {
			mApdu = new APDU();
		}
		// Resets to placeholder values so a previous exchange's data and status cannot leak into
		// this one.
		mApdu.sw = "9999";
		mApdu.data = "";
		mApdu.result = 9999;
	}

	/**
	 * 发送apdu
	 */
	private APDU tracnceive(final int type, final String apdu) {
		initLock();
		final CountDownLatch latch = new CountDownLatch(1);
		// The worker thread does the device call; latch.await below blocks the caller until run
		// counts down, so the method behaves synchronously.
		new Thread(new Runnable() {

			@Override
			public void run() {

				StringBuilder strResp = new StringBuilder();
				StringBuilder strSW = new StringBuilder();
				// SendApdu fills strResp and strSW. A nonzero result replaces them with status
				// "EEEE" and empty data.
				int result = mShanDong.SendApdu(type, apdu, strResp, strSW);
				if (result == 0) {
					mApdu.data = strResp.toString();
					mApdu.sw = strSW.toString();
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
			// When the wait is interrupted, the status becomes "EEEE" and the data holds the
			// exception message.
			mApdu.sw = "EEEE";
			mApdu.data = e.getMessage();
		}
		return mApdu;
	}

	/**
	 * 认证
	 */
	private int inAuthenticate(final CountDownLatch latch) {

		String mDevId = mRandom;
		// Requires mDevKey to have at least 8 characters; otherwise substring throws
		// StringIndexOutOfBoundsException.
		String skey = mDevKey.substring(0, 8);
		int r = mShanDong.IntAuthObu(mDevId, mDevId.length(), skey);
		if (r == 0) {
			isAuthed = true;
			Log.e("OBU====", "OBU认证成功");
		}else {
			isAuthed = false;
			Log.e("OBU====", "OBU认证失败:%d"+r);
		}
		// Counted down on the calling thread before returning, so the await in connect returns at
		// once.
		latch.countDown();
		return 0;
	}

	/**
	 * 发送apdu
	 */
	@Override
	public byte[] transceive(byte[] data) {
		String apdu = Util.ByteArrayToHexString(data);
		if(isAuthed){
			if (mType.equals("0")) {
				mApdu = tracnceive(0, apdu);
			} else {
				mApdu = tracnceive(1, apdu);
			}
			StringBuilder sb = new StringBuilder();
			// The status word is appended after the data; for example, data "6F10" and sw "9000"
			// give "6F109000", which becomes the bytes 6F 10 90 00.
			sb.append(mApdu.data).append(mApdu.sw);
			return Util.HexStringToByteArray(sb.toString());
		}else {
			//未认证，返回错误状态
			initLock();
			// Without authentication only the status "EEEF" is returned, which decodes to the two
			// bytes 0xEE 0xEF.
			mApdu.sw = "EEEF";
			mApdu.data = "";
			mApdu.result = 6666;
			StringBuilder sb = new StringBuilder();
			sb.append(mApdu.data).append(mApdu.sw);
			return Util.HexStringToByteArray(sb.toString());
		}	
	}

	@Override
	public int open() {
		return 0;
	}

	@Override
	public void close() {

	}

	/**
	 * 连接
	 */
	@Override
	public int connect() throws MyException {
		final CountDownLatch latch;
		// When isSG is set, the device is authenticated only if it is not already; otherwise the
		// device is marked as authenticated without any device call.
		if(isSG){
			if(!isAuthed){
				latch = new CountDownLatch(1);
				inAuthenticate(latch);
				try {
					latch.await();
				} catch (InterruptedException e) {
					Log.e("connect-error", e.toString());
					e.printStackTrace();
				}
			}
		}else{
			isAuthed = true;
		}
		return 0;
	}

	/**
	 * 断开
	 */
	@Override
	public void disconnect() {

	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void setTimeOut(int t) {

	}

	/**
	 * 寻卡
	 */
	@Override
	public int seekCard(int time, final XLResponseHandlerInterface responseHandler) {

		// 0 means a card is present; the read then runs on a new thread and its outcome goes to
		// the handler. seekCard returns 0 in both cases.
		int state = mShanDong.CheckCard();
		if (state == 0){
			new Thread(new Runnable() {
				@Override
				public void run() {
					EtcCardBean etcCard = new EtcCardBean();
					int failCode = CardSDK.getInstance().readCard(etcCard);
					if (failCode == 0) {
						//读卡成功
						responseHandler.sendSuccessMessage(etcCard);
					} else {
						Response response1 = new Response();
						response1.setResult(failCode);
						response1.setDesc("读卡异常");
						responseHandler.sendFailureMessage(response1.toString());
					}
				}

			}).start();
		} else {
			// Any nonzero card state is reported as a progress message with code 0xB0.
			responseHandler.sendPrgressMessage(0xB0,"卡片不存在或者其他错误");
		}
		return 0;
	}

	/**
	 * 停止搜索，断开蓝牙连接
	 */
	@Override
	public int stopSeekCard() {
		Log.e("", "断开qianfang设备");
		mShanDong.CloseDev();
		return 0;
	}

	// ==================移动设备不用处理=====================
	@Override
	public String reputCardTips() {
		return null;
	}

	@Override
	public String putCardTips() {
		return null;
	}

	@Override
	public int getTechTagID() {
		return SysConstant.TECH_TAG_QIANFANG_REARVIEW;
	}

	/**
	 * 设置设备加密key
	 */
	@Override
	public int setDevVerKey(String password) {
		mDevKey = password;
		return 0;
	}

	/**
	 * 设置随机数
	 */
	@Override
	public int setRandom(String randomKey) {
		mRandom = randomKey;
		return 0;
	}

	@Override
	public String enCryptData(byte algorithmType, String randomKey)
			throws MyException {
		return null;
	}

	@Override
	public String deCryptData(byte algorithmType, String randomKey)
			throws MyException {
		return null;
	}

	private class APDU {
		public String sw = "";
		public String data = "";
		public int result = 9999;
	}

	@Override
	public int seekCard() {
		return 0;
	}

	/**
	 * 获取mac地址
	 */
	private void getMacRequest() {
		// GetObuInfo fills mDevInfoMap; on failure the serial is left empty.
		if (mShanDong.GetObuInfo(mDevInfoMap) == 0) {
			obuMac = mDevInfoMap.get("obusn");
		} else {
			obuMac = "";
		}
	}

	@Override
	public String getMac() {
		if (TextUtils.isEmpty(obuMac)) {
			return "";
		}
		// Parses the serial as hexadecimal and returns it in decimal, e.g. "1A2B" becomes "6699".
		// An empty serial gives "", and text that is not hex throws NumberFormatException.
		return String.valueOf(Long.parseLong(obuMac, 16));
	}

	@Override
	public int setType(String type) {
		mType = type;
		return 0;
	}

	@Override
	public String getObuId() {
		return null;
	}

	@Override
	public int queryPlungerStatus() {
		return mShanDong.GetActState();

	}

	@Override
	public int setDevType(boolean isSG) {
		this.isSG = isSG;
		return 0;
	}

	@Override
	public String getSign() {
		return null;
	}

	@Override
	public String getDevId() {
		return null;
	}
}
