/*
 * Adapts a Bluetooth OBU reached through WJBleAPI or WJBleAPIQL to the ICardCommTech interface. A
 * null WJBleAPI at construction selects the QL API. The constructor starts a background
 * device-info request that fills obuMac for getMac. connect authenticates with the random and the
 * first eight characters of the device key. transceive adds a "01" plus length header to each
 * command, runs it on a worker thread behind a latch, then splits the reply into data and a status
 * word in the shared mApdu. seekCard initialises the device on a background thread and reads the
 * card only when that step succeeds.
 */
package com.soldavan.cardsdk.impl;

import android.text.TextUtils;
import android.util.Log;

import com.aldaria.etcble.service2.WJBleAPIQL;
import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.Logger;
import com.soldavan.cardsdk.MyException;
import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.XLResponseHandlerInterface;
import com.soldavan.cardsdk.bean.EtcCardBean;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.config.SysConstant;

import java.util.concurrent.CountDownLatch;

import aldaria.etc.obu.bean.DeviceInfo;
import aldaria.etc.obu.bean.ServiceStatus;
import aldaria.etc.obu.service.WJBleAPI;
import aldaria.etc.obu.service.wjOBU;

public class WjObu implements ICardCommTech {

	protected final String APDU_OK = "9000";
	private Logger logger = Logger.getLogger(WjObu.class);
	private WJBleAPI mBleAPI;
	private WJBleAPIQL mQlBleAPI;
	private APDU mApdu = null;
	private volatile boolean isAuthed = false; // 认证结果
	private String mDevKey = "";
	private String mRandom = "";
	private String mType = "0";
	private String obuMac="";
	private int plungerStatus=-1;
	private DeviceInfo deviceInfo=new DeviceInfo();
    /**
     * Set in the constructor when WJBleAPI is null. It selects mQlBleAPI for sending, seeking,
     * closing, device info and plunger status, but authentication always goes through mBleAPI.
     */
    private boolean isQl=false;
    private boolean isSG=true;

	public WjObu(WJBleAPI mBleAPI,WJBleAPIQL mQlBleAPI) {
		isAuthed = false;
		if(mBleAPI!=null){
			isQl=false;
		}else{
			isQl=true;
		}
		this.mBleAPI = mBleAPI;
		this.mQlBleAPI = mQlBleAPI;
		// The request is asynchronous, so getMac returns "" until device info has arrived.
		getMacRequest();
	}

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
	 * Works like a blocking call: the caller waits on the latch while the worker sends the command
	 * and fills mApdu.
	 */
	private APDU tracnceive(final int type, final String apdu) {
		initLock();
		// 等待线程--worker和线程--manager同步
		final CountDownLatch latch = new CountDownLatch(1);
		Thread tWorker = new Thread(new Runnable() {

			@Override
			public void run() {

				Log.e("apdu", apdu);
				// The length is counted in bytes, which is hex characters divided by two, and
				// values below 16 are padded to two hex digits. For example "0084000008" gives
				// length 5, header "05", and the command "01050084000008".
				int len = apdu.length() / 2;
				String lenStr = len < 16 ? "0" + Integer.toHexString(len) : Integer.toHexString(len);
				String obuCmd = "01" + lenStr + apdu;
				/* 透传指令 */

				ServiceStatus serviceStatus;
				if(isQl){
				    serviceStatus = mQlBleAPI.sendApdu(type, obuCmd);
				}else{
					serviceStatus = mBleAPI.sendApdu(type, obuCmd);
				}
				// A service code of 0 means the device accepted the command.
				if (serviceStatus.getServiceCode() == 0x0000) {
					Log.e("result",serviceStatus.getServiceInfo());
					/* 返回执行结果 */
					String result=serviceStatus.getServiceInfo();
					// On success the last four hex characters are the status word and data lies
					// between the first four characters and it. For example, "ABCD6F109000" gives
					// data "6F10" and sw "9000"; a reply of only a status word gives no data. A
					// reply shorter than 4 characters leaves sw "9999" and data "" from initLock.
					if(result.length()>=4){
						mApdu.sw = (String) result.subSequence(result.length()-4, result.length());
						mApdu.data = (String) result.subSequence(Math.min(4, result.length()-4), result.length()-4);
					}
				} else {
					/* 返回执行结果 */
					String result=serviceStatus.getServiceInfo();
					// On failure the device's trailing status word is kept when present, otherwise
					// "EEEE", with no data. A failure text such as "send fail" carries none.
					if(result.length()>=4 && result.substring(result.length()-4).matches("[0-9A-Fa-f]{4}")){
						mApdu.sw = (String) result.subSequence(result.length()-4, result.length());
					}else{
						mApdu.sw = "EEEE";
					}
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

	private int inAuthenticate(CountDownLatch latch) {

		String obuRamdom = mRandom;
		// mDevKey must hold at least eight characters. A shorter key throws
		// StringIndexOutOfBoundsException here, before the try, and it propagates out of connect.
		String obuDevKey = mDevKey.substring(0, 8);
		try {
			ServiceStatus status;
			Log.e("密钥认证---------", obuRamdom + "/" + obuRamdom.length());
			status = mBleAPI.authObu(obuRamdom, obuRamdom.length(), obuDevKey);
			// Only service code 0 sets isAuthed; any other code, or an exception, leaves it false
			// and still releases the latch.
			if (status != null && status.getServiceCode() == 0x0000) {
				isAuthed = true;
				Log.e("OBU====", "密钥认证成功");
				latch.countDown();
			}else {
				isAuthed = false;
				latch.countDown();
				Log.e("OBU====", "密钥认证失败"+1);
				Log.e("密钥认证失败"+2, status.getServiceCode()+"/"+status.getServiceInfo());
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
		return SysConstant.TECH_TAG_ALDARIA_REARVIEW;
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

		// "0" sends commands as type 0; any other mType value sends them as type 1.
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
		new Thread(new Runnable() {
			@Override
			public void run() {
				ServiceStatus serviceStatus;
				//寻卡
				if(isQl){
			    	// initDevice acts as the card search. A nonzero code sends a progress message
			    	// asking for a card to be inserted, together with that code, and no card read
			    	// is attempted.
			    	serviceStatus = mQlBleAPI.initDevice();
				}else{
				 serviceStatus = mBleAPI.initDevice();
				}
				Log.e("cardState", serviceStatus.getServiceCode()+","+serviceStatus.getServiceInfo());
				if (serviceStatus.getServiceCode() == 0x0000) {	
				EtcCardBean etcCardBean = new EtcCardBean();
				int result=CardSDK.getInstance().readCard(etcCardBean);
				// Only a readCard result of 0 is reported as success; timeoutsec is not used.
				if(result == 0){
					responseHandler.sendSuccessMessage(etcCardBean);	
				}else{
					Response mResponse = new Response();
					mResponse.setResult(result);
					mResponse.setDesc("读卡异常");
					responseHandler.sendFailureMessage(mResponse.toString());
				}
				}else{
					responseHandler.sendPrgressMessage(serviceStatus.getServiceCode(),"请插卡");
				}
			
			}

		}).start();
		return 0;
	}

	@Override
	public int stopSeekCard() {
		Log.e("", "断开万集设备");
		if(isQl){
			mQlBleAPI.closeDev();
		}else{
			mBleAPI.closeDev();
		}
		return 0;
	}

	@Override
	public int connect() throws MyException {
		// connect returns 0 whether authentication passed or failed; failure only shows when a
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
			// Devices that are not SG skip key authentication and are treated as authenticated.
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

	/**
	 * On success with a non-null OBU serial number, stores the MAC, or "" if there is none. With a
	 * null serial number obuMac stays unchanged, and a failed request clears it.
	 */
	private void getMacRequest() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				ServiceStatus serviceStatus;
				if(isQl){
					serviceStatus =mQlBleAPI.getDeviceInfo(0, deviceInfo);
				}else{
					serviceStatus=mBleAPI.getDeviceInfo(0, deviceInfo);
				}
				
				if (serviceStatus.getServiceCode() == 0x0000) {
					if(deviceInfo.getObusn()!=null){
						if(deviceInfo.getMAC()!=null){
							obuMac=deviceInfo.getMAC();
						}else{
							obuMac="";
						}
						
					}
				}else{
					obuMac="";
				}
			}
		}).start();
	}

	@Override
	public String getMac() {
		if(TextUtils.isEmpty(obuMac)){
			return "";
		}
		// The hex MAC is parsed as base 16 and returned in decimal, for example "1A" gives "26".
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
		ServiceStatus serviceStatus;
		
		if(isQl){
			// The QL device is asked with command "AE01D2". Only the reply "d201" gives 1; any
			// other reply or a failed call gives 0.
			serviceStatus = mQlBleAPI.transCommand("AE01D2", "", "");
			if (serviceStatus.getServiceCode() == 0x0000) {
				String reValue = serviceStatus.getServiceInfo();
				if(reValue.equals("d201")){
					plungerStatus= 1;
				}else{
					plungerStatus= 0;
				}
			}else{
				plungerStatus= 0;
			}
		}else{
			try {
				// GetActState values 0 and 1 are copied; any other value or an exception keeps the
				// previous status, which starts at -1.
				int status=wjOBU.getInstance(CardSDK.getInstance().getAppContext()).GetActState();
				if(status==0){
					plungerStatus= 0;
				}else if(status==1){
					plungerStatus= 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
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
