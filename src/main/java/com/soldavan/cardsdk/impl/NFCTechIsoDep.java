/*
 * Adapts an Android IsoDep tag to the card-communication interface. transceive sends raw APDU
 * bytes and turns tag loss and I/O failures into fixed error responses. connect retries opening
 * the tag, while disconnect and isConnected wrap close and the connection check and swallow
 * exceptions. open and close forward to connect and disconnect, and seekCard only reports whether
 * the tag is still connected. Encryption calls go to native Jni routines, and most device-identity
 * methods return null or 0.
 */
package com.soldavan.cardsdk.impl;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.soldavan.cardsdk.Iso7816;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.config.SysConstant;

import java.io.IOException;

public class NFCTechIsoDep implements ICardCommTech {

	private static final String TAG = "NFCTechIsoDep";
	private IsoDep nfcTag = null;
	private Logger logger = Logger.getLogger(NFCTechIsoDep.class);
	private boolean isSG = true;

	/**
	 * 保存IsoDep对象
	 */
	public NFCTechIsoDep(IsoDep isoDep) {
		this.nfcTag = isoDep;
	}

	/**
	 * 发送apdu
	 */
	@Override
	public synchronized byte[] transceive(byte[] data) {
		byte[] recData = null;

		try {
			// The maximum transceive length is only logged; the data is not split to fit it.
			int maxLen = nfcTag.getMaxTransceiveLength();
			logger.i("nfc max len:%d", maxLen);
			recData = nfcTag.transceive(data);

		} catch (TagLostException e) {
			e.printStackTrace();
			return Iso7816.Response.ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			return Iso7816.Response.ERROR_TRANS;
		}
		return recData;
	}

	/**
	 * 连接nfc设备，最多尝试两次
	 */
	@Override
	public int connect() throws MyException {
		// Makes at most two attempts. If the tag is already connected, it is closed, the code
		// waits 200 ms and then reconnects. needDisconect decides whether a failed attempt closes
		// the tag before the retry; it turns false once that close throws, so the second attempt
		// skips the close.
		boolean needDisconect = true;
		for (int i = 0; i < 2; i++) {
			try {
				if (nfcTag.isConnected()) {
					nfcTag.close();
					Thread.sleep(200);
					nfcTag.connect();
					needDisconect = false;
				} else {
					nfcTag.connect();
				}
				logger.e("nfc connect success");
				break;
			} catch (Exception e) {
				e.printStackTrace();
				logger.e("nfc connect exception");

				if (needDisconect) {
					try {
						nfcTag.close();
					} catch (IOException ex) {
						ex.printStackTrace();
						needDisconect = false;
					}
				}

				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}
		}

		// Returns 0 even when both attempts fail, because every exception is swallowed inside the
		// loop.
		return 0;
	}

	/**
	 * 断开nfc设备连接
	 */
	@Override
	public void disconnect() {
		try {
			nfcTag.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断是否连接nfc设备
	 */
	@Override
	public boolean isConnected() {
		boolean isCon = false;
		try {
			// Any exception from the check is logged and reported as not connected (false).
			isCon = nfcTag.isConnected();
		} catch (Exception e) {
			Log.e("Test", "isConected exception");
			e.printStackTrace();
		}

		return isCon;
	}

	/**
	 * 超时
	 */
	@Override
	public void setTimeOut(int t) {
		try {
			// IsoDep takes this timeout in milliseconds; failures are ignored.
			nfcTag.setTimeout(t);
		} catch (Exception e) {
		}
	}

	/**
	 * 寻卡：1 while the tag answers, 0 once it is gone
	 */
	@Override
	public int seekCard() {
		return isConnected() ? 1 : 0;
	}

	/**
	 * 寻卡
	 */
	@Override
	public int seekCard(int time, XLResponseHandlerInterface responseHandler) {
		logger.e("NFC should not use this method");
		// -1 tells the caller that timed card seeking with a callback is unsupported over NFC.
		return -1;
	}

	@Override
	public int stopSeekCard() {
		return 0;
	}

	@Override
	public int open() {
		try {
			// A MyException from connect is only printed, so open returns 0 regardless.
			connect();
		} catch (MyException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public void close() {
		disconnect();

	}

	@Override
	public int getTechTagID() {
		return SysConstant.TECH_TAG_NFC;
	}

	@Override
	public String reputCardTips() {
		return "请移开卡片，重新贴于手机背部NFC区域";
	}

	@Override
	public String putCardTips() {
		return "未寻到卡片，请将卡片贴于手机背面NFC感应区";
	}

	@Override
	public int setDevVerKey(String password) {
		return 0;
	}

	@Override
	public int setType(String type) {
		return 0;
	}

	@Override
	public int setRandom(String randomKey) {
		return 0;
	}

	@Override
	public String enCryptData(byte algorithmType, String randomKey) {
		// algorithmType is ignored; the native routine receives the string and its length.
		return Jni.EncryptNetReq(randomKey, randomKey.length());
	}

	@Override
	public String deCryptData(byte algorithmType, String randomKey)
			throws MyException {
		return Jni.DecryptNetResp(randomKey, randomKey.length());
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
	public String getMac() {
		return null;
	}

	@Override
	public int queryPlungerStatus() {
		return 0;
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
}
