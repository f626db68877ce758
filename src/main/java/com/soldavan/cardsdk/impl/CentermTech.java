/*
 * Adapts an AidlRFCard contactless-card service handle to ICardCommTech. transceive sends APDUs
 * through the handle, and for a SELECT that gets no reply it uses reconnect (halt, pause, reset)
 * between retries. open, connect, disconnect and isConnected wrap single service calls and log
 * when no handle was given. Encryption goes to Jni, and many other interface methods return fixed
 * defaults.
 */
package com.soldavan.cardsdk.impl;

import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.centerm.smartpos.aidl.rfcard.AidlRFCard;
import com.umeng.analytics.MobclickAgent;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Iso7816;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.config.SysConstant;

/**
 * 升腾通信
 * 
 */
public class CentermTech implements ICardCommTech {
	private final String TAG = "CentermTech";

	private AidlRFCard priRfCardDev_ = null;

	public CentermTech(AidlRFCard aidl) {
		priRfCardDev_ = aidl;
	}

	@Override
	public void setTimeOut(int ms) {

	}

	@Override
	public byte[] transceive(byte[] Cmd) {
		try {
			byte[] tempData = null;
			// A missing handle is only logged here, so the send below throws and the generic catch
			// returns the error response.
			if (null == priRfCardDev_) {
				Log.e(TAG, "非接设备句柄为空，请先绑定");
			}
			// Counting down from 2 allows up to three sends and two reconnects. For a SELECT
			// failing every time, the counter goes 2→1 (reconnect), 1→0 (reconnect), 0→-1 (no
			// reconnect), and the loop ends with tempData still null.
			int times = 2;
			while (times >= 0) {
				Log.d(TAG, "升腾发送apdu start " + times);
				tempData = priRfCardDev_.send(Cmd);

				if (null == tempData) {
					String realErr = "升腾发送apdu返回NULL, retry:" + times + ",apdu:"
							+ Util.ByteArrayToHexString(Cmd, 4);
					Log.e(TAG, realErr);
					
					// Times the analytics error report so its delay shows in the log.
					long mills = System.currentTimeMillis();
					MobclickAgent.reportError(CardSDK.instance().getAppContext(),realErr);
					Log.e(TAG, "MobclickAgent.reportError 耗时:"+(System.currentTimeMillis() - mills));
					
					// only SELECT (00A4) commands are retried after reconnecting
					if (Cmd[0] == 0 && Cmd[1] == (byte) 0xA4) {
						--times;
						// retry
						if (times >= 0) {
							SystemClock.sleep(300);
							Log.e(TAG, "retry to connect...");
							reconnect();
						}
					} else {
						Log.e(TAG, "不是00A4指令，不重试，直接返回错误");
						// Setting -1 ends the loop after this single attempt, so the method
						// returns null.
						times = -1;
					}
					continue;
				}

				Log.d(TAG, "升腾发送apdu end OK...");
				break;
			}
			// This is the card response, or null when every attempt got no reply.
			return tempData;
		}

		catch (RemoteException e) {
			// A remote failure returns null, unlike other exceptions, which fall through to the
			// ISO 7816 error response.
			Log.e(TAG, "priRfCardDev_ send RemoteException");
			e.printStackTrace();
			return null;
		}

		catch (Exception e) {
		}

		// Also reached when Cmd has fewer than two bytes and a null reply makes the SELECT check
		// index past its end.
		return Iso7816.Response.ERROR;
	}

	@Override
	public int open() {
		try {
			if (null == priRfCardDev_) {
				Log.e(TAG, "非接设备句柄为空，请先绑定");
				// Return codes: -2001 means no handle, -1 means the remote call failed, and 0
				// means success.
				return -2001;
			}

			priRfCardDev_.open();
		}

		catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	@Override
	public int connect() throws MyException {
		try {
			if (null == priRfCardDev_) {
				Log.e(TAG, "非接设备句柄为空，请先绑定");
				throw new MyException("非接设备句柄为空，请先绑定");
			}

			// Connecting means resetting the RF card. A remote failure is rethrown as MyException
			// with its message.
			priRfCardDev_.reset();
			return 0;
		}

		catch (RemoteException e) {
			e.printStackTrace();
			throw new MyException(e.getMessage());
		}
	}

	public void reconnect(){
		try {
			if (null == priRfCardDev_) {
				Log.e(TAG, "非接设备句柄为空，请先绑定");
				return;
			}
			
			priRfCardDev_.halt();
			// The 100 ms pause sits between halting and resetting the card.
			SystemClock.sleep(100);
			priRfCardDev_.reset();
			return;
		}

		catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void disconnect() {
		try {
			if (null == priRfCardDev_) {
				Log.e(TAG, "非接设备句柄为空，请先绑定");
				return;
			}

			priRfCardDev_.halt();
		}

		catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() {

	}

	@Override
	public boolean isConnected() {
		boolean isConnected = false;
		try {
			if (null == priRfCardDev_) {
				Log.e(TAG, "非接设备句柄为空，请先绑定");
				return isConnected;
			}

			byte state = priRfCardDev_.status();
			// Only status byte 1 counts as connected. Any other value, or a remote failure, gives
			// false.
			isConnected = 1 == state ? true : false;
		}

		catch (RemoteException e) {
			e.printStackTrace();
		}

		return isConnected;
	}

	@Override
	public int seekCard() {
		byte state = 0x00;

		try {
			priRfCardDev_.reset();
			state = priRfCardDev_.status();
		}

		catch (RemoteException e) {
			e.printStackTrace();
		}
		
        // Returns the raw status byte after a reset, or 0 if either remote call failed.
        return state;
	}

	@Override
	public int seekCard(int lenth, XLResponseHandlerInterface waitTips) {
		return 0;
	}

	@Override
	public int stopSeekCard() {
		return 0;
	}

	@Override
	public String putCardTips() {
		return "请将卡片放在设备右上角射频读卡区域";
	}

	@Override
	public String reputCardTips() {
		return "请重新将卡片放在射频感应区";
	}

	@Override
	public String getObuId() {
		return null;
	}

	@Override
	public String getSign() {
		return null;
	}

	private boolean isSG = true;

	@Override
	public int setType(String type) {
		return 0;
	}

	@Override
	public int setDevType(boolean sg) {
		isSG = sg;
		return 0;
	}

	@Override
	public int setDevVerKey(String key) {
		return 0;
	}

	@Override
	public String enCryptData(byte param1, String data) {
		// The length passed is the string's char count.
		return Jni.EncryptNetReq(data, data.length());
	}

	@Override
	public String deCryptData(byte param1, String data) throws MyException {
		return Jni.DecryptNetResp(data, data.length());
	}

	@Override
	public String getDevId() {
		return null;
	}

	@Override
	public String getMac() {
		return null;
	}

	@Override
	public int setRandom(String param1) {
		return 0;
	}

	@Override
	public int queryPlungerStatus() {
		return 0;
	}

	@Override
	public int getTechTagID() {
		return SysConstant.TECH_TAG_CENTERM;
	}
}
