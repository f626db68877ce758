/*
 * Adapts a Bluetooth card reader, reached through a ZFmPosInterface handle looked up by the device
 * address, to ICardCommTech. It exchanges card commands, opens and closes the reader, polls for
 * cards on a background schedule, and encrypts or decrypts network payloads with the reader's
 * private key. Polling state lives in execSeekCard and mAutoReadTask, which seekCard(int, handler)
 * sets and stopSeekCard clears. enCryptData runs device authentication (devExAuth, which reads the
 * serial via getDevId) before signing and reading the certificate number. Only deCryptData checks
 * mPosCmd for null, so other calls need a device given at construction.
 */
package com.soldavan.cardsdk.impl;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.seuic.ZFmPosInterface.ZFmPosInterface;
import com.soldavan.cardsdk.AutoReadTimerTask;
import com.soldavan.cardsdk.CardManager;
import com.soldavan.cardsdk.Iso7816;
import com.soldavan.cardsdk.Jni;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.utils.MD5X;
import com.soldavan.cardsdk.utils.StringTools;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 读写器类。 实现<code>ICardCommTech</code>的接口：开启卡交易通道、关闭卡交易通道、交易。
 *
 */
public class ZFMPosTech implements ICardCommTech {
	/**
	 * Hash type codes for MPOS_PrivKeySign; enCryptData passes the SHA1 one.
	 */
	public static final int MPOS_HASH_TYPE_MD5 = 1;
	// 哈希算法_SHA1
	public static final int MPOS_HASH_TYPE_SHA1 = 2;

	/**
	 * Stays null when the constructor receives a null device.
	 */
	private ZFmPosInterface mPosCmd = null;
	private Logger logger = Logger.getLogger(ZFMPosTech.class);
	/**
	 * Filled by enCryptData with the first 19 bytes of the certificate data.
	 */
	private String devCertNo = null;
	/**
	 * A non-null scheduler that is not terminated means a polling task is active; seekCard then
	 * refuses to start another.
	 */
	private ScheduledExecutorService execSeekCard = null;
	private boolean isSG = true;

	public ZFMPosTech(BluetoothDevice mBluetoothDev) {
		if (mBluetoothDev != null) {
			mPosCmd = ZFmPosInterface.getInstance(mBluetoothDev.getAddress());
		}
	}

	@Override
	public String putCardTips() {
		return "请将卡片贴于MPOS背部射频区域";
	}

	@Override
	public int getTechTagID() {
		return SysConstant.TECH_TAG_BLUETOOTH;
	}

	@Override
	public byte[] transceive(byte[] bytes) {
		// The reader writes the response and a two-byte big-endian length. For example, outlen
		// {0x00, 0x12} copies 18 bytes. A non-zero return or any exception, including a length
		// over 256, yields Iso7816.Response.ERROR.
		byte[] outbuffer = new byte[256];
		byte[] outlen = new byte[2];
		int ret = -1;

		try {
			ret = mPosCmd.ZFmPosReadOrWriteCard(bytes, outbuffer, outlen);

			if (ret == 0) {
				int len = ((outlen[0] & 0xFF) << 8) | (outlen[1] & 0xFF);

				byte[] output = new byte[len];
				System.arraycopy(outbuffer, 0, output, 0, len);
				return output;
			} else {
				return Iso7816.Response.ERROR;
			}
		} catch (Exception ex) {
			return Iso7816.Response.ERROR;
		}
	}

	@Override
	public int seekCard() {
		// Reader codes are remapped: 0 becomes 1, 1 becomes 0, and any other value is returned
		// unchanged.
		int ret = mPosCmd.ZFmPosOpenCardReader();
		logger.i("ZF seekCard ret:%d", ret);
		if (0 == ret) {
			return 1;
		} else if (1 == ret) {
			return 0;
		} else {
			return ret;
		}
	}

	@Override
	public int setType(String type) {

		return 0;
	}

	@Override
	public int open() {
		return mPosCmd.ZFmPosOpenCardReader();
	}

	@Override
	public void close() {
		mPosCmd.ZFmPosCloseCardReader();
	}

	@Override
	public int connect() throws MyException {
		int iRet = mPosCmd.ZFmPosOpenCardReader();
		logger.i("connect status:%d", iRet);

		return iRet;
	}

	@Override
	public void disconnect() {
		mPosCmd.ZFmPosCloseCardReader();

	}

	@Override
	public boolean isConnected() {
		int status = mPosCmd.ZFmPosGetCardReaderStatus();
		// The reader counts as connected only when its status code is 0.
		return 0 == status;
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
	public String getSign() {
		return null;
	}

	@Override
	public int setDevVerKey(String devKey) {
		return 0;
	}

	@Override
	public int setRandom(String random) {
		return 0;
	}

	@Override
	public int queryPlungerStatus() {
		return 0;
	}

	@Override
	public void setTimeOut(int millisecond) {
	}

	@Override
	public String reputCardTips() {
		return "检测不到卡片，请重新贴卡";
	}

	@Override
	public int seekCard(int timer, final XLResponseHandlerInterface handler) {
		int ret = -1;
		String msg = "";
		logger.i("ZFMPos seekCard start...");
		// The checks run in order. ret stays -1 for a null handler or any tag id other than 2,
		// becomes -2 while a scheduler is still running, and -3 when a task object already exists.
		if (null == handler) {
			msg = "the arg handler is null, please check";
		} else if (CardManager.getTagID() != 2) {
			msg = "please init tech tag first, please check";
		} else if (null != execSeekCard && !execSeekCard.isTerminated()) {
			ret = -2;
			msg = "the Scheduled seekCard Task is running??";
		} else {
			execSeekCard = Executors.newScheduledThreadPool(1);
			if (null == mAutoReadTask) {
				mAutoReadTask = new AutoReadTimerTask(handler);

				try {
					// 每隔0.8秒，调度一次任务
					execSeekCard.scheduleWithFixedDelay(mAutoReadTask, 500, 800,
							TimeUnit.MILLISECONDS);
				} catch (Exception e) {
					e.printStackTrace();
					msg = "IllegalException";
				}
				ret = 0;
			} else {
				ret = -3;
				msg = "the mAutoReadTask is not null ,is running??";
			}
		}

		// Any non-zero result is logged and sent to the handler as a Response string. With a null
		// handler, the failure is only logged.
		if (ret != 0) {
			logger.e(msg);
			Response response = new Response();
			response.setResult(ret);
			response.setDesc(msg);

			if (handler != null) {
				handler.sendFailureMessage(response.toString());
			}
		}
		logger.i("ZFMPos seekCard end...");
		return ret;
	}

	/**
	 * Non-null while a polling task is registered; stopSeekCard resets it so a later seekCard can
	 * create a new one.
	 */
	private AutoReadTimerTask mAutoReadTask = null;

	@Override
	public int stopSeekCard() {
		// Clearing the task before shutting down lets the next seekCard pass its -3 check. The
		// method returns 0 even when nothing was running.
		mAutoReadTask = null;
		if (null != execSeekCard && !execSeekCard.isTerminated()) {
			execSeekCard.shutdown();
			execSeekCard = null;
		}
		return 0;
	}

	// 数据加密（enType：参见byte常量定义）
	@Override
	public String enCryptData(byte enType, String data) throws MyException {
		// -------------产生随机数------------------
		long startGenRandomNum = System.currentTimeMillis();
		// A UUID without dashes gives a 32-character hex seed for the 4-digit random.
		String seed = UUID.randomUUID().toString().replaceAll("-", "");
		long endGenSeed = System.currentTimeMillis();
		logger.i("取种子时长 : %d ms", endGenSeed - startGenRandomNum);
		String random = Jni.getRandom(4, seed);
		logger.i("random : %s", random);
		// --------------设备外部认证---------------------
		int iRet = 0;
		try {
			// Authentication must succeed before signing. A non-zero code aborts with MyException,
			// and exceptions from devExAuth propagate unchanged.
			iRet = devExAuth();
		} catch (MyException e) {
			throw e;
		}
		if (iRet != 0) {
			throw new MyException("设备外部认证失败:" + iRet);
		}
		// --------------用私钥对随机数签名--------------
		byte[] sigData = new byte[512];
		byte[] sigLen = new byte[2];
		long startSign = System.currentTimeMillis();
		iRet = mPosCmd.MPOS_PrivKeySign(MPOS_HASH_TYPE_SHA1, random.getBytes(),
				random.length(), sigData, sigLen);
		if (iRet != 0) {
			logger.e("Call MPOS_PrivKeySign fail:%d", iRet);
			throw new MyException(String.format("签名失败:%d", iRet));
		}
		// sigLen holds the big-endian length of the signature inside the 512-byte buffer. Only
		// that many bytes are hex-encoded.
		int len = ((sigLen[0] & 0xFF) << 8) | (sigLen[1] & 0xFF);
		String signed_data = Util.ByteArrayToHexString(sigData, len);
		logger.i("signed_data:%s(%d)", signed_data, len);
		// -------------获取客户端的设备证书序列号----------------
		byte[] certData = new byte[32];
		iRet = getCertNo(certData);
		if (iRet != 0) {
			logger.e("获取设备序列号失败:%d", iRet);
			throw new MyException("获取证书编号失败:" + iRet);
		}
		// Takes exactly 19 bytes, so the reader must have supplied at least that many. Bytes past
		// the copied length stay zero.
		devCertNo = new String(certData, 0, 19);
		logger.i("获取设备证书序列号:%s(%d)", devCertNo, devCertNo.length());
		// ------------------对数据加密------------------------------------
		String result = Jni.EncryptNetReqEx(data, data.length(), devCertNo,
				signed_data, random);
		long endSign = System.currentTimeMillis();
		logger.i("私钥签名时长:%d ms", endSign - startSign);
		return result;
	}

	// 解密
	@Override
	public String deCryptData(byte enType, String data) throws MyException {
		// 读写器未初始化
		if (mPosCmd == null) {
			logger.e("请先连接蓝牙并初始化");
			throw new MyException("请先连接蓝牙并初始化");
		}
		// The first 256 hex characters (128 bytes) are decrypted by the reader's private key into
		// a session key. The whole data string is then decrypted with that key. Input shorter than
		// 256 characters makes substring throw.
		String data_hex = data.substring(0, 256);
		byte[] bt_data = Util.HexStringToByteArray(data_hex);
		byte[] data_outbuffer = new byte[1024];
		byte[] data_outlen = new byte[2];

		int iRet = mPosCmd.MPOS_PrivKeyDecData(bt_data, bt_data.length,
				data_outbuffer, data_outlen);
		if (iRet != 0) {
			// "%%" emits a literal percent sign, so code 5 reads "私钥解密失败:%5".
			String errInfo = String.format("私钥解密失败:%%%d", iRet);
			logger.i("%s", errInfo);
			throw new MyException(errInfo);
		} else {
			String sessionKey = new String(data_outbuffer, 0,
					((data_outlen[0] & 0xFF) << 8) | (data_outlen[1] & 0xFF));
			logger.i("解密后key长度:%d", sessionKey.length());
			String decryptData = Jni.DecryptNetRespEx(sessionKey, data,
					data.length());

			return decryptData;
		}

	}

	@Override
	public int setDevType(boolean isSG) {
		this.isSG = isSG;
		// Always returns 0.
		return 0;
	}

	@Override
	public String getDevId() {
		// Returns the first 12 bytes of the 128-byte buffer, whatever length the reader reports.
		// That length is only logged. On failure it returns an empty string, which devExAuth
		// treats as an error.
		byte[] mSerialNumber = new byte[128];
		byte[] mSerialNumberLen = new byte[2];
		int iRet = mPosCmd.ZFMPOS_ReadSerialNumber(mSerialNumber,
				mSerialNumberLen);
		if (iRet == 0) {
			int len = ((mSerialNumberLen[0] & 0xFF) << 8)
					| (mSerialNumberLen[1] & 0xFF);
			String serial = new String(mSerialNumber, 0, 12);
			logger.i("设备序列号:%s：%d", serial, len);
			return serial;
		} else {
			String hexString = String.format("ZFMPOS_ReadSerialNumber failed:%d", iRet);
			logger.e(hexString);
			return "";
		}
	}

	// 设备外部认证
	public int devExAuth() throws MyException {
		// -------------------获取设备序列号---------------------
		long startGetDevId = System.currentTimeMillis();
		String devId = getDevId();
		if (TextUtils.isEmpty(devId)) {
			throw new MyException("获取设备号失败");
		}
		long endGetDevId = System.currentTimeMillis();
		logger.i("获取设备序列号时长:%d ms", endGetDevId - startGetDevId);
		// --------------------获取8位随机数---------------------------
		String strRandom = Jni.getRandom(8, Util.getMillsTimestamp());
		if (strRandom == null || strRandom.length() == 0) {
			throw new MyException("生成8位随机数失败");
		}
		logger.i("random : %s", strRandom);
		String bcdStrRandom = StringTools.bcd2Str(strRandom.getBytes());
		// --------------------计算MD5---------------------------
		String strMd5Data = devId + strRandom;
		logger.i("计算MD5的数据 : %s", strMd5Data);
		String md5 = MD5X.getMD5(strMd5Data).toLowerCase();
		logger.i("md5 : %s(%d)", md5, md5.length());
		// --------------------按协议拼包---------------------------
		String strTestData = bcdStrRandom + md5;
		logger.i("strTestData : %s(%d)", strTestData, strTestData.length());
		byte[] baTestData = Util.HexStringToByteArray(strTestData);
		// --------------------设备外部认证--------------------------
		long startDevExAuth = System.currentTimeMillis();
		int result = mPosCmd.MPOS_ExtAuthDev(baTestData, baTestData.length);
		long endDevExAuth = System.currentTimeMillis();
		logger.i("设备外部认证时长:%d ms", endDevExAuth - startDevExAuth);
		// Returns the reader's raw code; enCryptData treats only 0 as success.
		return result;
	}

	private int getCertNo(byte[] certData) {
		byte[] sigAPPINFO = new byte[32];
		byte[] sigAPPINFOLen = new byte[2];
		// On success, the reported length of bytes is copied into certData. On failure certData is
		// left untouched and the code is returned. A reported length over 32 makes arraycopy
		// throw.
		int iRet = mPosCmd.MPOS_ReadFile(32, 19, sigAPPINFO, sigAPPINFOLen);
		if (iRet == 0) {
			int len = ((sigAPPINFOLen[0] & 0xFF) << 8)
					| (sigAPPINFOLen[1] & 0xFF);
			System.arraycopy(sigAPPINFO, 0, certData, 0, len);
		}
		return iRet;
	}

}
