/*
 * Serves the card-communication interface through a second OBU device object, in the same pattern
 * as the shanDong-backed wrapper. connect authenticates when isSG is set, using mRandom and the
 * first 8 characters of mDevKey. Authentication also starts a background read of the OBU serial
 * and number. transceive runs each APDU on a worker thread while the caller waits on a latch. The
 * library returns a map whose "rvapdu" entry holds the response with its status in the last four
 * hex characters. seekCard runs the presence check and card read entirely on a new thread and
 * reports results through the response handler.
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
import com.soldavan.cardsdk.config.SysConstant;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import showlinx.etc.obu.showlinxobu.ShowLinxOBU;

public class ShowLinObu implements ICardCommTech {

	private Logger logger = Logger.getLogger(ShowLinObu.class);
	private APDU mApdu = null;
	private volatile boolean isAuthed = false;
	private String mDevKey = "";
	private String mRandom = "";
	private String mType = "0";
	private String obuMac = "";
	/**
	 * Filled by the background thread in getMacRequest, so it stays empty until that thread
	 * finishes.
	 */
	private String obuId = "";
	/**
	 * Caches the value from the latest queryPlungerStatus call; -1 until the first call.
	 */
	private int plungerStatus = -1;
	private Context mContext;
	protected final String APDU_OK = "9000";
	private ShowLinxOBU mShowLinObu;
	private boolean isSG = true;

	public ShowLinObu(ShowLinxOBU shanDong) {
		isAuthed = false;
		// The device is not queried here; the serial read waits until authentication.
		mShowLinObu = shanDong;
	}

	/**
	 * 初始化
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
	 * 发送apdu
	 */
	private APDU tracnceive(final int type, final String apdu) {
		initLock();
		final CountDownLatch latch = new CountDownLatch(1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> mMap = new HashMap<>();
				Log.e("apdu===", type + "==" + apdu);
				// SendApdu fills mMap; a result of 0 only means the call ran, so the "sw" entry is
				// checked next.
				int result = mShowLinObu.SendApdu(type, apdu, mMap);
				if (result == 0) {
					if (mMap.get("sw").equals("0")) {
						String sData = mMap.get("rvapdu");
						// Splits off the last four hex characters as the status, e.g. "6F109000"
						// gives sw "9000" and data "6F10". A response shorter than 4 characters
						// leaves the placeholder values from initLock in place.
						if (sData.length() >= 4) {
							mApdu.sw = (String) sData.subSequence(
									sData.length() - 4, sData.length());
							mApdu.data = (String) sData.subSequence(0,
									sData.length() - 4);
						}

					} else {
						mApdu.sw = "EEEE";
						mApdu.data = "";
					}
					System.out.println("tracnceive返回数据：" + mApdu.data);
					System.out.println("tracnceive返回状态：" + mApdu.sw);
				} else {
					Log.e("soulin错误码:", result + "");
					// A nonzero library result is logged and turned into status "EEEE" with empty
					// data.
					mApdu.sw = "EEEE";
					mApdu.data = "";
				}

				latch.countDown();
			}
		}).start();
		try {
			latch.await();// 信号量
		} catch (InterruptedException e) {
			e.printStackTrace();
			mApdu.sw = "EEEE";
			mApdu.data = e.getMessage();
		}
		return mApdu;
	}

	/**
	 * 认证
	 */
	private int inAuthenticate(final CountDownLatch latch) {
		initLock();
		String mDevId = mRandom;
		// Requires mDevKey to have at least 8 characters, or substring throws.
		String skey = mDevKey.substring(0, 8);
		int r = mShowLinObu.IntAuthObu(mDevId, mDevId.length(), skey);
		Log.e("认证===", r + "");
		if (r != 0) {
			isAuthed = false;
			Log.e("OBU====", "密钥认证失败");
		} else {
			isAuthed = true;
			Log.e("OBU====", "密钥认证成功");
		}
		// Runs whether authentication succeeded or failed. It only starts a thread, so obuMac and
		// obuId can still be empty after connect returns.
		getMacRequest();
		// Counted down on the calling thread, so connect's await returns without waiting for the
		// serial read.
		latch.countDown();
		return 0;
	}

	/**
	 * 发送apdu
	 */
	@Override
	public byte[] transceive(byte[] data) {
		String apdu = Util.ByteArrayToHexString(data);
		if (isAuthed) {

			// "0" selects channel type 0; any other mType selects 1.
			if (mType.equals("0")) {
				mApdu = tracnceive(0, apdu);
			} else {
				mApdu = tracnceive(1, apdu);
			}
			StringBuilder sb = new StringBuilder();
			sb.append(mApdu.data).append(mApdu.sw);
			return Util.HexStringToByteArray(sb.toString());
		} else {
			// Without authentication the caller gets just the status bytes 0xEE 0xEF.
			initLock();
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
		if (isSG) {
			if (!isAuthed) {
				latch = new CountDownLatch(1);
				inAuthenticate(latch);// 认证
				try {
					latch.await();// 信号量
				} catch (InterruptedException e) {
					Log.e("connect-error", e.toString());
					e.printStackTrace();
				}
			}
		} else {
			// When isSG is false, no authentication is done and transceive is unlocked right away.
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
		// The whole check runs on a new thread, so this method returns 0 before any handler
		// callback.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// State 0 means a card is present and is read, 1 means no card and gives a prompt
				// to insert one, and any other value gives a failure message with result -1.
				int state = mShowLinObu.GetCardState();
				if (state == 0) {// 卡在位
					EtcCardBean etcCard = new EtcCardBean();
					int failCode;
					failCode = CardSDK.getInstance().readCard(etcCard);
					if (failCode == 0) {
						// 读卡成功
						responseHandler.sendSuccessMessage(etcCard);
					} else {
						Response response1 = new Response();
						response1.setResult(failCode);
						response1.setDesc("读卡异常");
						responseHandler
								.sendFailureMessage(response1.toString());
					}
				} else if (state == 1) {// 卡不在位
					responseHandler.sendPrgressMessage(0xB0, "请插卡");
				} else {
					responseHandler
							.sendFailureMessage("{\"result\":-1,\"desc\":'返回数据为空',\"data\":''}");
				}

			}
		}).start();
		return 0;
	}

	@Override
	public int seekCard() {
		return 0;
	}

	/**
	 * 停止搜索，断开蓝牙连接
	 */
	@Override
	public int stopSeekCard() {
		Log.e("", "断开搜林设备");
		// Closes the device's Bluetooth link; afterwards further device calls depend on a new
		// connection.
		mShowLinObu.CloseBle();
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
		return SysConstant.TECH_TAG_SHOWLIN_REARVIEW;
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

	/**
	 * 获取mac地址
	 */
	private void getMacRequest() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> mMap = new HashMap<>();
				// On success the "obusn" and "obunumb" entries become the serial and OBU number;
				// on failure the previous values remain.
				if (mShowLinObu.ContDev(mMap) == 0) {
					obuMac = mMap.get("obusn");
					obuId = mMap.get("obunumb");
				}
			}
		}).start();

	}

	@Override
	public String getMac() {
		if (TextUtils.isEmpty(obuMac)) {
			return "";
		}
		// Hex serial converted to decimal text, e.g. "FF" becomes "255"; empty gives "".
		return String.valueOf(Long.parseLong(obuMac, 16));
	}

	@Override
	public int setType(String type) {
		mType = type;
		return 0;
	}

	@Override
	public String getObuId() {
		return obuId;
	}

	@Override
	public int queryPlungerStatus() {
		// Stores the device's state so the last reading is kept in plungerStatus, then returns it
		// unchanged.
		plungerStatus = mShowLinObu.GetActState();
		return plungerStatus;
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
