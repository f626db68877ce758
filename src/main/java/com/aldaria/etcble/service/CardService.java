/*
 * Drives a Bluetooth LE device from Android code: it connects and disconnects the device,
 * exchanges hex command strings with a card and a security module behind it, and turns the replies
 * into result objects. Each card or module operation first picks a pair of class strings from
 * BleConfig.getSecurityMode(). It may then select a directory through selectDir2, sends one or
 * more command items through transCommand2, and calls a CardResponseParser method that checks the
 * reply or fills the caller's output object. transCommand2 is the single path to the device: it
 * sends through BleFrameProcessor, then busy-waits until StateHolder.replyReceived is set
 * elsewhere. Connection state lives in static fields of BleCommonVariable2, which the connect and
 * disconnect methods set and poll. The methods that return ServiceStatus all write into one shared
 * status field and return it.
 */
package com.aldaria.etcble.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.aldaria.etcble.data.CardBasicInfo;
import com.aldaria.etcble.data.CardExtraInfo;
import com.aldaria.etcble.data.CardInfo;
import com.aldaria.etcble.data.CreditMacResult;
import com.aldaria.etcble.frame.BleConnectService;
import com.aldaria.etcble.frame.BleFrameProcessor;
import com.aldaria.etcble.frame.CardResponseParser;
import com.aldaria.etcble.state.BleCommonVariable2;
import com.aldaria.etcble.state.StateHolder;
import com.aldaria.etcble.util.BleConfig;
import com.aldaria.etcble.util.ByteUtil;
import com.aldaria.etcble.util.HexUtil;
import com.aldaria.etcble.util.LogUtil2;

import java.util.List;

import aldaria.etc.obu.bean.DeviceInfo;
import aldaria.etc.obu.bean.ServiceStatus;

/**
 * 卡服务
 */
public class CardService {
	/**
	 * One ServiceStatus is reused by every call on this instance. transCommand2 and selectDir2
	 * return this same object, so assignments such as status = transCommand2(...) keep pointing at
	 * it. A result that a caller still holds is therefore overwritten by the next call on the same
	 * instance. Each method creates the object only if it is still null.
	 */
	private ServiceStatus status;
	/**
	 * Set only by getInstance. The public constructor still lets callers make other instances,
	 * each with its own status field.
	 */
	static CardService instance = null;

	/**
	 * Does nothing; the status field is created lazily by the first method that needs it.
	 */
	public CardService() {
	}

	/**
	 * 获取实例；未设置实例时创建并保存
	 * @return
	 */
	public static CardService getInstance() {
		// Created on the first call; later calls return that same object.
		if (instance == null) {
			instance = new CardService();
		}
		return instance;
	}

	/**************************************************
	函数名: readCardConsumeRecord
	功  能: 读取卡消费记录，逐条读取第1条到第count条记录并解析
	参  数：
		in :
		    int count   需要读取的条数
		out:
		    List<String> records   读取到的记录
	返 回：
		ServiceStatus 
		      状态码ServiceCode:  0 NUN_SUCC
	                 非0：操作失败
	                非0时："ServiceInfo" 为具体的错误提示信息
	                 = 0：操作成功
	                 ="success", 表示成功
	**************************************************/
	public ServiceStatus readCardConsumeRecord2(int count, List<String> records) {
		// Selects directory 1001, then reads records 1 to count with one command each, letting
		// CardResponseParser.parseAppRecords add to records. A parser error only ends the loop:
		// the method still returns 0 and "success" with whatever records were gathered, so the
		// list can be shorter than count. With count 0 or below, no record command is sent and the
		// list is only cleared.
		LogUtil2.info("/**********************Runing::Do readCardConsumeRecord() begin!**************/");
		if (status == null) {
			status = new ServiceStatus();
		}
		String cLa = "";
		String cSm = "";
		String de = "";
		// The security mode picks the class pair sent with every command: 0 gives 10/82, 1 gives
		// 00/A3 and 2 gives 01/C2. Any other mode leaves both strings empty, and transCommand2
		// then skips its APDU status check.
		if (BleConfig.getSecurityMode() == 0) {
			cLa = "10";
			cSm = "82";
		} else if (BleConfig.getSecurityMode() == 1) {
			cLa = "00";
			cSm = "A3";
		} else if (BleConfig.getSecurityMode() == 2) {
			cLa = "01";
			cSm = "C2";
		}
		de = "1001";
		status = selectDir2(de, cSm, cLa);
		// Any selectDir2 failure (50001, 50002 or 50003) is replaced by 13001, so the caller no
		// longer sees which select step failed.
		if (status.getServiceCode() != 0) {
			status.setServiceCode(13001);
			status.setServiceInfo("selectDir fail");
			LogUtil2.error("Error::Do selectDir fail!");
			return status;
		}

		int error = 0;
		// Cleared only after the select succeeds, so on a 13001 return the caller's list is left
		// as it was.
		records.clear();

		for (int n = 1; n <= count; n++) {
			LogUtil2.info("reading article：" + HexUtil.intToHex(n));
			// The record number sits between a fixed prefix and suffix. With intToHex giving two
			// digits, record 3 becomes 010500B203CC00.
			de = "010500B2" + HexUtil.intToHex(n) + "CC00";
			status = transCommand2(de, cSm, cLa);
			// A failed exchange aborts at once with 13002, even when earlier records were already
			// added to the list.
			if (status.getServiceCode() != 0) {
				LogUtil2.error("Error::Do transCommand() fail!");
				status.setServiceCode(13002);
				status.setServiceInfo("transCommand() fail");
				return status;
			}

			error = CardResponseParser.parseAppRecords(records);
			if (error != 0) {
				LogUtil2.info(error + "  0019文件= " + records.toString());
				break;
			}
		}
		status.setServiceCode(0);
		status.setServiceInfo("success");

		LogUtil2.info("/*************************Runing :: Do readCardConsumeRecord() end!*********************/");
		return status;
	}

	/**************************************************
	函数名: connectDevice2
	功  能: 建立正常连接
	参  数：
		BluetoothDevice device
	返 回：
		ServiceStatus 
		     状态码ServiceCode:  0 NUN_SUCC
		              非0：操作失败
		非0时："ServiceInfo" 为具体的错误提示信息
	         = 0：操作成功
	**************************************************/
	public ServiceStatus connectDevice2(BluetoothDevice device) {
		// Connection state is kept in shared fields. connected true means connected with
		// notifications enabled, packetSize 20 linked but not yet enabled, and packetSize 21 no
		// link. A null device returns 20001 without touching that state.
		LogUtil2.info("/**********Runing::Do connectDevice() start!**************/");
		if (status == null) {
			status = new ServiceStatus();
		}
		// The device is stored in BleCommonVariable2.bluetoothDevice before any branch is taken,
		// so even the already-connected path replaces the remembered device.
		if (device != null) {// 设备不为空
			BleCommonVariable2.bluetoothDevice = device;
			if (BleCommonVariable2.connected) {// 已连接
				LogUtil2.info("设备已连接");
				status.setServiceCode(0);
				status.setServiceInfo("Is Connected");
			} else if (BleCommonVariable2.packetSize == BleCommonVariable2.MAX_PACKET_SIZE) {// 已连接 且 没使能的情况
				LogUtil2.error("设备已连接，未使能服务");
				if (BleCommonVariable2.bleService.enableTXNotification2() == 0) {// 使能服务成功
					BleCommonVariable2.connected = true;
					status.setServiceCode(0);
					status.setServiceInfo("connectDevice success!");
					LogUtil2.error("/********************设备已连接，未使能服务，只使能服务，并使能成功************************/");
					return status;
				}
				BleCommonVariable2.connected = false;
				status.setServiceCode(-1);
				status.setServiceInfo("connectDevice fail!");
				LogUtil2.error("/********************设备已连接，未使能服务，只使能服务，并使能失败************************/");
				return status;
			} else {// 没有连接的情况
				// Not linked: the default adapter is fetched once and kept in the shared field for
				// later calls.
				if (null == BleCommonVariable2.bluetoothAdapter) {
					BleCommonVariable2.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				}
				// When the adapter is off, it is switched on and the thread sleeps a fixed 5000
				// ms. The adapter state is not checked again before the connect.
				if (!BleCommonVariable2.bluetoothAdapter.isEnabled()) {
					LogUtil2.error("connectDevice() Enable mBluetoothAdapter");
					BleCommonVariable2.bluetoothAdapter.enable();
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				// Both fields are reset before connecting so that a MAX_PACKET_SIZE left over from
				// an earlier link cannot end the wait loop below at once.
				BleCommonVariable2.connected = false;// 扫描停止
				BleCommonVariable2.packetSize = BleCommonVariable2.PACKET_SIZE_ALT;// 没有连接
				// 开始扫描
				LogUtil2.info("Runing::Do scanBleDevice() start!");
				// 不重连
				BleCommonVariable2.reconnectEnabled = false;

				// 判断是否存在蓝牙应用层服务对象
				if (BleCommonVariable2.bleService == null) {
					BleCommonVariable2.bleService = new BleConnectService();
				}
				// 先判断输入参数设备是否有值(是否为空)
				if ((BleCommonVariable2.bluetoothDevice == null)
						|| (device == null)) {// 对象为空的情况
					LogUtil2.error("device or BuleCommonConstants.mDevice is null");
					status.setServiceCode(20002);
					status.setServiceInfo("device is null");
					return status;
				}
				// Connects to the stored device directly, without scanning. The result is seen
				// only through packetSize changing, and this method never sets packetSize to
				// MAX_PACKET_SIZE itself.
				BleCommonVariable2.bleService.connectDevice();// 直接连接之前保存的设备对象

				long startTime = System.currentTimeMillis();
				// Busy-waits with no sleep on the calling thread until packetSize reaches
				// MAX_PACKET_SIZE or scanTimeoutMs passes. On a timeout the caller is blocked for
				// scanTimeoutMs plus about 1000 ms.
				while (true) {
					// 超时处理
					if ((System.currentTimeMillis() - startTime) >= BleCommonVariable2.scanTimeoutMs) {// 超时返回
						// On timeout the scan callback is stopped and the thread sleeps 1000 ms
						// before 10003 is returned. Exceptions from this cleanup are only printed.
						try {
							// 停止搜索
							BleCommonVariable2.bluetoothAdapter
									.stopLeScan(BleCommonVariable2.bleService.scanCallback);
							Thread.sleep(1000);
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						BleCommonVariable2.reconnectEnabled = false;// 不重新连接

						status.setServiceCode(10003);
						status.setServiceInfo("Error::扫描设备超时");
						LogUtil2.error("Error::扫描设备超时");
						return status;
					}

					// 已连接
					if (BleCommonVariable2.packetSize == BleCommonVariable2.MAX_PACKET_SIZE) {
						LogUtil2.info("连接到万集设备");
						if (BleCommonVariable2.bleService
								.enableTXNotification2() == 0) {// 使能服务成功，返回0
							BleCommonVariable2.connected = true;
							status.setServiceCode(0);// 连接成功 提示
							status.setServiceInfo("connectDevice success!");
							LogUtil2.info("/********************设备已连接，未使能服务，只使能服务，并使能成功************************/");
							return status;
						}
						BleCommonVariable2.connected = false;
						status.setServiceCode(-1);
						status.setServiceInfo("connectDevice fail!");
						LogUtil2.error("/********************设备已连接，未使能服务，只使能服务，并使能失败************************/");
						return status;

					}

				}

			}
		} else {
			LogUtil2.error("device is null");
			status.setServiceCode(20001);
			status.setServiceInfo("device is null");
		}
		return status;
	}

	/**************************************************
	函数名: getCardInformation
	功  能: 获取用户卡信息
	参  数：
			OUT：
				CardInfo cardInfo
	返 回：
		ServiceStatus 
			ServiceCode  0 NUN_SUCC
			非0：操作失败
	 非0时："ServiceInfo" 为具体的错误提示信息
	 = 0：操作成功
	 ="success"  表示成功
	**************************************************/
	public ServiceStatus getCardInformation2(CardInfo cardInfo) {
		// Selects directory 1001, sends one fixed command string and lets
		// CardResponseParser.parseCardInfo fill cardInfo. The codes are 90001 for a failed select,
		// 90002 for a failed exchange and 90003 for a parse error.
		LogUtil2.info("/**********************Runing::Do getCardInformation() begin!**************/");
		if (status == null) {
			status = new ServiceStatus();
		}
		String cLa = "";
		String cSm = "";
		String de = "";
		if (BleConfig.getSecurityMode() == 0) {
			cLa = "10";
			cSm = "82";
		} else if (BleConfig.getSecurityMode() == 1) {
			cLa = "00";
			cSm = "A3";
		} else if (BleConfig.getSecurityMode() == 2) {
			cLa = "01";
			cSm = "C2";
		}
		de = "1001";
		status = selectDir2(de, cSm, cLa);
		if (status.getServiceCode() != 0) {
			status.setServiceCode(90001);
			status.setServiceInfo("transCommand() fail");
			LogUtil2.error("Error::Do selectDir() fail!");
			return status;
		}
		// Holds two items in the index, length, body layout also built in
		// readCardTransactionRecord2: item 01 with a 5-byte body and item 02 with a 5-byte body.
		// Both items go out in one exchange.
		de = "010500B095002B0205805C000204";
		status = transCommand2(de, cSm, cLa);
		if (status.getServiceCode() != 0) {// 失败
			LogUtil2.error("Error::Do transCommand() fail!");
			status.setServiceCode(90002);
			status.setServiceInfo("transCommand() fail");
			return status;
		}

		int error = CardResponseParser.parseCardInfo(cardInfo);
		if (error != 0) {
			status.setServiceCode(90003);
			status.setServiceInfo("getCardInformation() fail");
			LogUtil2.error("Error::Do WJGetDataInit.decode_GetCardInformation() error: " + error);
			return status;
		} else {
			status.setServiceCode(0);
			status.setServiceInfo("success");
		}

		LogUtil2.info("/*************************Runing::Do getCardInformation() end!*********************/");
		return status;
	}

	/**************************************************
	函数名: readCardOwnerRecord
	功  能: 读用户卡主信息并解析返回
	Do:
	① 发送selectDir("3F00");
	② 发送transCommand("010500B0960037");
	③ 解析返回数据。
	参  数：
		out:
		CardBasicInfo
	返 回：
		ServiceStatus 
			状态码ServiceCode  0 NUN_SUCC
	         非0：操作失败
	非0时："ServiceInfo" 为具体的错误提示信息
	 = 0：操作成功
	 ="success"  表示成功
	**************************************************/
	public ServiceStatus readCardOwnerRecord2(CardBasicInfo cardBasicInfo) {
		// Selects directory 3F00 rather than 1001, reads with one fixed command and has
		// CardResponseParser.parseCardBasicInfo fill cardBasicInfo. A failed exchange and a failed
		// parse both return 11002, so only ServiceInfo tells them apart.
		LogUtil2.info("/**********************Runing::Do readCardOwnerRecord() begin!**************/");
		if (status == null) {
			status = new ServiceStatus();
		}

		String cLa = "";
		String cSm = "";
		String de = "";
		if (BleConfig.getSecurityMode() == 0) {
			cLa = "10";
			cSm = "82";
		} else if (BleConfig.getSecurityMode() == 1) {
			cLa = "00";
			cSm = "A3";
		} else if (BleConfig.getSecurityMode() == 2) {
			cLa = "01";
			cSm = "C2";
		}
		de = "3F00";
		status = selectDir2(de, cSm, cLa);
		if (status.getServiceCode() != 0) {
			status.setServiceCode(11001);
			status.setServiceInfo("selectDir fail");
			LogUtil2.error("Error::Do selectDir 3F00 fail!");
			return status;
		}

		String cmd = "010500B0960037";// 指令
		status = transCommand2(cmd, cSm, cLa);
		if (status.getServiceCode() != 0) {// 失败
			LogUtil2.error("Error::Do transCommand() fail!");
			status.setServiceCode(11002);
			// Sets the info to its own value, so the low-level message from transCommand2, such as
			// the timeout text, is kept while the code becomes 11002.
			status.setServiceInfo(status.getServiceInfo());
		}else{
			// 解析数据返回
			int err = CardResponseParser.parseCardBasicInfo(cardBasicInfo);
			if (err != 0) {// 失败
				status.setServiceCode(11002);
				status.setServiceInfo("transCommand() fail");
				LogUtil2.error("Error::Do WJGetDataInit.decode_ReadCardOwnerRecord() error!" + err);
			} else {
				status.setServiceCode(0);
				status.setServiceInfo("success");
				LogUtil2.info("/*************************Runing::Do readCardOwnerRecord() end!*********************/");
			}
		}
		return status;
	}

	/**************************************************
	函数名: getSysInfo
	功  能:获取车载单元系统信息
	参  数：
		out:CardExtraInfo
	返 回：
		ServiceStatus 
		      状态码ServiceCode  0 NUN_SUCC
		                 非0：操作失败
		非0时："ServiceInfo" 为具体的错误提示信息
		 = 0：操作成功
		 ="success", 表示成功
	**************************************************/
	public ServiceStatus getSysInfo2(CardExtraInfo cardExtraInfo) {
		// Sends one fixed read command with no directory select first and lets
		// CardResponseParser.parseCardExtraInfo fill cardExtraInfo. It returns 70001 on a failed
		// exchange and 70002 on a parse error.
		LogUtil2.info("/***************************Runing::Do getSysInfo() begin!*****************************/");

		if (status == null) {
			status = new ServiceStatus();
		}

		String cLa = "";
		String cSm = "";
		// This method uses a second class table: 0 gives 20/82, 1 gives 00/A0 and 2 gives 02/C2.
		// obuIssue2, getESAMRandom2 and writeObuIssueSpecial2 share this table. The card-record
		// methods use the 10/82, 00/A3, 01/C2 table instead.
		if (BleConfig.getSecurityMode() == 0) {
			cLa = "20";
			cSm = "82";
		} else if (BleConfig.getSecurityMode() == 1) {
			cLa = "00";
			cSm = "A0";
		} else if (BleConfig.getSecurityMode() == 2) {
			cLa = "02";
			cSm = "C2";
		}
		String cmd = "010500B081001B";
		status = transCommand2(cmd, cSm, cLa);
		if (status.getServiceCode() != 0) {// 失败
			LogUtil2.error("Error::Do transCommand() fail： " + status.getServiceCode());
			status.setServiceCode(70001);
			status.setServiceInfo("transCommand() fail");
			return status;
		}

		int err = CardResponseParser.parseCardExtraInfo(cardExtraInfo);
		if (err != 0) {// 失败
			LogUtil2.error("Error::Do getVehSysInfo() error： " + err);
			status.setServiceCode(70002);
			status.setServiceInfo("WJFunction.getCheck() return false");
			return status;
		}
		// err is 0 at this point, so this sets the success code.
		status.setServiceCode(err);
		status.setServiceInfo("success");

		LogUtil2.info("/******************************Runing::Do getSysInfo() end!*****************************/");
		return status;
	}

	/*****************************************************************************
	名称：	Obu初始化
	参数：	IN： String mac     //mac校验码，长度为10
	返回：	状态码ServiceCode  0 NUN_SUCC
	         非0：操作失败
	非0时："ServiceInfo" 为具体的错误提示信息
	 = 0：操作成功
	 ="success" 表示成功
	******************************************************************************/

	public ServiceStatus obuIssue2(String mac) {
		// Sends the 10-character mac behind a fixed prefix and accepts the reply when
		// CardResponseParser.checkStatusSimple returns 0. The codes are 17001 for a bad length,
		// 17002 for a failed exchange and 17003 for a rejected reply.
		LogUtil2.info("/******************Runing::Do obuIssue() start!********************/");
		if (status == null) {
			status = new ServiceStatus();
		}
		// Any length other than 10, the empty string included, returns 17001 before anything is
		// sent. The characters themselves are not checked, and a null mac throws
		// NullPointerException from equals.
		if (mac.equals("") || (mac.length() != 10)) {
			status.setServiceCode(17001);
			status.setServiceInfo("The parameter mac.length is error!");
			LogUtil2.error("Error::The parameter mac.length is error!");
			return status;
		}

		String cLa = "";
		String cSm = "";
		if (BleConfig.getSecurityMode() == 0) {
			cLa = "20";
			cSm = "82";
		} else if (BleConfig.getSecurityMode() == 1) {
			cLa = "00";
			cSm = "A0";
		} else if (BleConfig.getSecurityMode() == 2) {
			cLa = "02";
			cSm = "C2";
		}
		// The mac (5 bytes) is appended unchanged, e.g. "0123456789" gives 01050123456789.
		String cmd = "0105" + mac;
		status = transCommand2(cmd, cSm, cLa);
		if (status.getServiceCode() != 0) {// 失败
			LogUtil2.error("Error::Do transCommand() fail： " + status.getServiceCode());
			status.setServiceCode(17002);
			status.setServiceInfo("transCommand() fail");
			return status;
		}
		int error = CardResponseParser.checkStatusSimple();
		if (error != 0) {
			LogUtil2.error("Error::Do obuIssue() fail： " + error);
			status.setServiceCode(17003);
			status.setServiceInfo("obuIssue() fail");
			return status;
		}
		status.setServiceCode(0);
		status.setServiceInfo("success");
		LogUtil2.info("/*******************Runing::Do obuIssue() end!******************/");

		return status;
	}

	/**************************************************
	函数名: loadCreditGetMac1
	功  能: 预充值数据 步骤1 产生充值MAC1
	参  数：
		in:
		cardNo          未使用
		amount          充值金额
		terminal_Id     终端机编号
		pinCode         输入验证卡内PIN的报文
		procType        产生MAC1使用密钥类型
		keyIndex        产生MAC1使用密钥索引
		out:
		CreditMacResult
        Do:
		      ① selectDir("1001")
		      ② 发送验证PIN指令
		      ③ 发送"805000【procType】0B【keyIndex】【金额】【terminal_Id】"
		      ④ 解析结果写入CreditMacResult。
        
	返 回：
		ServiceStatus
		状态码ServiceCode  0 NUN_SUCC
	         非0：操作失败
	非0时："ServiceInfo" 为具体的错误提示信息
	 = 0：操作成功
	 ="success" 表示成功
	**************************************************/
	public ServiceStatus loadCreditGetMac(String cardNo,int amount,String terminal_Id,String pinCode, String procType, String keyIndex,
			CreditMacResult creditMacResult) {
		// Runs three steps in order on the card: select 1001, verify the PIN, then send the MAC1
		// request. It stops at the first failure with a code from 15001 to 15007. cardNo is not
		// used. On success, creditMacResult receives values read from StateHolder.keyHandler
		// together with the amount and terminal_Id that were passed in.
		LogUtil2.info("/**********Runing::Do loadCreditGetMac1() begin!*************/");

		if (status == null) {
			status = new ServiceStatus();
		}

		String cSmValue = "";
		String cLaValue = "";
		String de = "";

		if (BleConfig.getSecurityMode() == 0) {
			cSmValue = "82";
			cLaValue = "10";
		} else if (BleConfig.getSecurityMode() == 1) {
			cSmValue = "A3";
			cLaValue = "00";
		} else if (BleConfig.getSecurityMode() == 2) {
			cSmValue = "C2";
			cLaValue = "01";
		}
		de = "1001";
		status = selectDir2(de, cSmValue, cLaValue);
		if (status.getServiceCode() != 0) {
			status.setServiceCode(15001);
			status.setServiceInfo("selectDir fail");
			LogUtil2.error("Error::Do selectDir fail!");
			return status;
		}

		// 验证PIN
		if ((pinCode.length() % 2) != 0) {
			status.setServiceCode(15002);
			status.setServiceInfo("pinCode.length() is error!");
			LogUtil2.error("Error::Do pinCode.length() is error!");
			return status;
		}
		// 字符串拼接。
		String cmd = "01" + HexUtil.intToHex(5 + pinCode.length() / 2) + "0020" + "0000"
				+ HexUtil.intToHex(pinCode.length() / 2) + pinCode;
		status = transCommand2(cmd, cSmValue, cLaValue);// 返回操作状态
		if (status.getServiceCode() != 0) {
			LogUtil2.error("Error::Do transCommand() fail!");
			status.setServiceCode(15003);
			status.setServiceInfo("transCommand() fail");
			return status;
		}
		// verifyStatusBlock's result is first stored as the code, then any non-zero value is
		// replaced by 15004.
		status.setServiceCode(CardResponseParser.verifyStatusBlock());
		if (status.getServiceCode() != 0) {// 失败
			status.setServiceCode(15004);
			status.setServiceInfo("pin fail");
			LogUtil2.error("Error::Do WJGetDataInit.Decode_PROG_PIN() error!");
			return status;
		}

		LogUtil2.info("Running::Do loadCredit start!");
		// Checked only after the PIN has been sent and accepted, so a bad procType or keyIndex
		// still costs one PIN verification on the card.
		if ((procType.length() != 2) || (keyIndex.length() != 2)) {
			status.setServiceCode(15005);
			status.setServiceInfo("procType.length() or keyIndex.length() is error!");
			LogUtil2.error("Error::Do procType.length() or keyIndex.length() is error!");
			return status;
		}
		
		// 金额转为4字节
		byte[] intByte=new byte[4];
		// Big-endian split of the amount: 1000 (0x3E8) gives bytes 00 00 03 E8, which are sent as
		// hex 000003E8. A negative amount goes out in two's complement, so -1 is sent as FFFFFFFF.
		intByte[0] = (byte)(amount >> 24);
		intByte[1] = (byte)(amount >> 16);
		intByte[2] = (byte)(amount >> 8);
		intByte[3] = (byte)(amount >> 0);
		String amount_str=HexUtil.bytesToHex(intByte);
        // terminal_Id is appended unchanged as the last field. Length byte 10 (16) covers 805000,
        // procType, 0B, keyIndex and the 4 amount bytes, which total 10 bytes, plus terminal_Id.
        // So the lengths agree only when terminal_Id is 6 bytes, that is 12 hex characters. 0B
        // (11) likewise equals keyIndex plus the amount plus those 6 bytes. The length of
        // terminal_Id is not checked.
        String user_data=terminal_Id;
		//组装指令     805000 procType  0B  密钥索引  金额  终端编号
		cmd ="0110"+"805000" + procType
				+ "0B" + keyIndex+amount_str+user_data;

		status = transCommand2(cmd, cSmValue, cLaValue);
		if (status.getServiceCode() != 0) {// 失败
			LogUtil2.error("Error::Do transCommand() fail: " + status.getServiceCode());
			status.setServiceCode(15006);
			// Keeps the low-level text from transCommand2 while the code becomes 15006.
			status.setServiceInfo(status.getServiceInfo());
			return status;
		}

		int err = CardResponseParser.parseStatusBlock();
		if (err != 0) {// 失败
			status.setServiceCode(15007);
			status.setServiceInfo("decode_LoadCreditGetMac1  fail");
			LogUtil2.error("Error::Do WJInit.Decode_PROG_LoadCreditGetMac1() error: " + err);
			return status;
		} else {
			// These keyHandler fields are read only after parseStatusBlock returned 0. MAC1 and
			// the trade serial keep the first 8 hex characters (4 bytes) of their arrays; the key
			// version is the whole array as hex.
			creditMacResult.setExInfo(ByteUtil.valueToHex(StateHolder.keyHandler.exInfo,
					0));
			creditMacResult.setKeyVersion(HexUtil.bytesToHex(StateHolder.keyHandler.keyVersion));
			creditMacResult.setMac1(HexUtil.bytesToHex(StateHolder.keyHandler.mac1).substring(0, 8));
			creditMacResult.setTradeSerial(HexUtil.bytesToHex(StateHolder.keyHandler.tradeSerial).substring(0, 8));
			
			creditMacResult.setAmount(amount);//圈存金额
			creditMacResult.setUserData(user_data);
			status.setServiceCode(0);
			status.setServiceInfo("success");
		}
		LogUtil2.info("/*********Runing::Do loadCreditGetMac1() end!*********/");
		return status;
	}

	/**************************************************
	函数名: readCardTransactionRecord
	功  能: 验证PIN后读取卡内交易记录，最多读取50条
	参  数：
		in : String pinCode   输入验证卡内PIN的报文
		     int count        需要读取的记录数目
		out:
		     List<String> records   读取到的记录
   	返 回：
		ServiceStatus 
		   状态码ServiceCode  0 NUN_SUCC
		            非0：操作失败
		非0时："ServiceInfo" 为具体的错误提示信息
		 = 0：操作成功
		 ="success" 表示成功
	**************************************************/
	public ServiceStatus readCardTransactionRecord2(String pinCode, int count, List<String> records) {
		// Selects 1001, verifies the PIN, then reads up to 50 records with one combined command
		// and has CardResponseParser.parseTransactionRecords add them to records. The codes are
		// 12001 for the select, 12002 for a failed PIN exchange, 12003 for a rejected PIN or a
		// failed record exchange, and 12004 for a parse error.
		LogUtil2.info("/**********Runing::Do readCardTransactionRecord() begin!*********/");
		if (status == null) {
			status = new ServiceStatus();
		}
		String cLa = "";
		String cSm = "";
		if (BleConfig.getSecurityMode() == 0) {
			cLa = "10";
			cSm = "82";
		} else if (BleConfig.getSecurityMode() == 1) {
			cLa = "00";
			cSm = "A3";
		} else if (BleConfig.getSecurityMode() == 2) {
			cLa = "01";
			cSm = "C2";
		}
		String de = "1001";
		status = selectDir2(de, cSm, cLa);
		if (status.getServiceCode() != 0) {
			status.setServiceCode(12001);
			status.setServiceInfo("seletor fail");
			LogUtil2.error("Error::Do seletor fail!");
			return status;
		}
		//配置指令
		String cmd = "01" + HexUtil.intToHex(5 + pinCode.length() / 2) + "0020" + "0000"
				+ HexUtil.intToHex(pinCode.length() / 2) + pinCode;
		//发送指令
		status = transCommand2(cmd, cSm, cLa);// 返回
		if (status.getServiceCode() != 0) {
			LogUtil2.error("Error::Do transCommand() fail: " + status.getServiceCode());
			status.setServiceCode(12002);
			status.setServiceInfo("transCommand fail");
			return status;
		}
		if (CardResponseParser.verifyStatusBlock() != 0) {// 获取响应回复
			status.setServiceCode(12003);
			status.setServiceInfo("pin fail");
			LogUtil2.error("Error::Do authpin  fail!");
			return status;
		}

		// 最多50条
		LogUtil2.info("Running :: Do read0018 start!");
		records.clear();// 先清空
		// A count above 50 is capped at 50. A count of 0 or below is used as it is, so the loop
		// adds nothing and an empty command string is sent.
		int max = 50;
		if (count <= 50) {
			max = count;
		}
		// All records are requested with one command, one READ RECORD item per record, e.g. max 2
		// gives 010500B201C400020500B202C400.
		String cmd2 = "";
		for (int n = 1; n <= max; n++) {
			cmd2 += HexUtil.intToHex(n) + "0500B2" + HexUtil.intToHex(n) + "C400";
		}
		status = transCommand2(cmd2, cSm, cLa);
		if (status.getServiceCode() != 0) {
			LogUtil2.error("Error::Do transCommand() fail: " + status.getServiceCode());
			status.setServiceCode(12003);
			status.setServiceInfo("transCommand fail");
			return status;
		}
		// 卡读出来的指令
		int error = CardResponseParser.parseTransactionRecords(records,
				max);
		// The parser is given max, the number of record items that were sent in the one command.
		if (error != 0) {
			status.setServiceCode(12004);
			status.setServiceInfo("decode_TransactionRecord() fail");
			LogUtil2.error("Do:: decode_TransactionRecord() fail: " + error);
			return status;
		} else {
			status.setServiceCode(0);
			status.setServiceInfo("success");
			LogUtil2.info("交易记录=" + records.toString());

		}
		LogUtil2.info("/************************Runing::Do readCardTransactionRecord() end!************************/");

		return status;
	}

	/**************************************************
	函数名: connectDeviceById
	功  能:提供设备地址，或者设备名称，或者两者连接
	参  数：
		in :
			String deviceId    设备id 
			String deviceName  设备name         
	返 回：
		ServiceStatus 
		        状态码ServiceCode  0 NUN_SUCC
	                 非0：操作失败
	                非0时："ServiceInfo" 为具体的错误提示信息
	                 = 0：操作成功
	**************************************************/
	public ServiceStatus connectDeviceById(String deviceId, String deviceName) {
		// Stores an address and/or name filter in BleCommonVariable2, then connects by starting
		// scanBleDevice2 rather than by a device object. It then waits, as connectDevice2 does,
		// for packetSize to reach MAX_PACKET_SIZE. On success, ServiceInfo holds
		// BleCommonVariable2.deviceName instead of a message.
		LogUtil2.info("/**********Runing::Do connectDevice() start!**************/");
		if (status == null) {
			status = new ServiceStatus();
		}
		BleCommonVariable2.targetAddress = deviceId;// 连接名称与设备地址（使用全局变量过滤）
		BleCommonVariable2.targetName = deviceName;
		// Empty strings mean absent. An id alone sets only the address filter, a name alone only
		// the name filter, both set both filters, and neither returns 10001. A null argument
		// throws NullPointerException from equals.
		if (deviceId.equals("") && !deviceName.equals("")) {// 只有deviceName有值
			BleCommonVariable2.filterByName = true;
			BleCommonVariable2.filterByAddress = false;
		} else if (!deviceId.equals("") && deviceName.equals("")) {// 只有deviceId有值
			BleCommonVariable2.filterByName = false;
			BleCommonVariable2.filterByAddress = true;
		} else if (!deviceId.equals("") && !deviceName.equals("")) {// 两个都有值
			BleCommonVariable2.filterByName = true;
			BleCommonVariable2.filterByAddress = true;							
		} else {// 两个都无值
			status.setServiceCode(10001);
			status.setServiceInfo("deviceId and deviceName  is null");
			LogUtil2.error("Error:: paramater deviceId and deviceName  is null");
			return status;
		}

		// The filters are written before this check, so an existing connection returns 0 whether
		// or not it matches the new id or name.
		if (BleCommonVariable2.connected) {// 已连接
			LogUtil2.info("设备已连接");
			status.setServiceCode(0);
			status.setServiceInfo("Is Connected");
		} else if (BleCommonVariable2.packetSize == BleCommonVariable2.MAX_PACKET_SIZE) {// 已连接 且 没使能的情况
			LogUtil2.error("设备已连接，未使能服务");
			if (BleCommonVariable2.bleService.enableTXNotification2() == 0) {// 使能服务成功
				BleCommonVariable2.connected = true;
				status.setServiceCode(0);
				status.setServiceInfo("connectDevice success!");
				LogUtil2.error("/********************设备已连接，未使能服务，只使能服务，并使能成功************************/");
				return status;
			}
			BleCommonVariable2.connected = false;
			status.setServiceCode(-1);
			status.setServiceInfo("connectDevice fail!");
			LogUtil2.error("/********************设备已连接，未使能服务，只使能服务，并使能失败************************/");
			return status;
		} else {// 没有连接的情况
			if (null == BleCommonVariable2.bluetoothAdapter) {
				BleCommonVariable2.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
			if (!BleCommonVariable2.bluetoothAdapter.isEnabled()) {
				LogUtil2.error("connectDevice() Enable mBluetoothAdapter");
				BleCommonVariable2.bluetoothAdapter.enable();
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			BleCommonVariable2.connected = false;// 扫描停止
			BleCommonVariable2.packetSize = BleCommonVariable2.PACKET_SIZE_ALT;// 没有连接
			// 开始扫描
			LogUtil2.info("Runing::Do scanBleDevice() start!");
			// 不重连
			BleCommonVariable2.reconnectEnabled = false;

			// 判断是否存在蓝牙应用层服务对象
			if (BleCommonVariable2.bleService == null) {
				BleCommonVariable2.bleService = new BleConnectService();
			}

			// Unlike connectDevice2, this path scans; on timeout the loop below stops the scan
			// through scanCallback.
			BleCommonVariable2.bleService.scanBleDevice2();

			long startTime = System.currentTimeMillis();
			while (true) {
				// 超时处理
				if ((System.currentTimeMillis() - startTime) >= BleCommonVariable2.scanTimeoutMs) {// 超时返回
					try {
						// 停止搜索
						BleCommonVariable2.bluetoothAdapter.stopLeScan(
								BleCommonVariable2.bleService.scanCallback);
						Thread.sleep(1000);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					BleCommonVariable2.reconnectEnabled = false;// 不重新连接

					status.setServiceCode(10003);
					status.setServiceInfo("Error::扫描设备超时");
					LogUtil2.error("Error::扫描设备超时");
					return status;
				}

				// 已连接
				if (BleCommonVariable2.packetSize == BleCommonVariable2.MAX_PACKET_SIZE) {
					LogUtil2.info("连接到万集设备");
					if (BleCommonVariable2.bleService.enableTXNotification2() == 0) {// 使能服务成功，返回0
						BleCommonVariable2.connected = true;
						status.setServiceCode(0);// 连接成功 提示
						// The success result reports the connected device's name in ServiceInfo.
						status.setServiceInfo(BleCommonVariable2.deviceName);
						LogUtil2.info("/********************设备已连接，未使能服务，只使能服务，并使能成功************************/");
						return status;
					}
					BleCommonVariable2.connected = false;
					status.setServiceCode(-1);
					status.setServiceInfo("connectDevice fail!");
					LogUtil2.error("/********************设备已连接，未使能服务，只使能服务，并使能失败************************/");
					return status;

				}

			}

		}

		return status;
	}

	/*****************************************************************************
	名    称:	selectDir
	功    能:	向卡发送Select指令
	参    数：
		In:	String DF：       文件ID
			String cSm
			String cLa
	返回：		状态码ServiceCode  0 NUN_SUCC
		         非0：操作失败
		非0时："ServiceInfo" 为具体的错误提示信息
		 = 0：操作成功
		 ="selectDir() success !" 表示成功
	
	******************************************************************************/
	public ServiceStatus selectDir2(String DF,String cSm,String cLa) {
		// Sends one select item for a 4-character directory id and checks the status with
		// CardResponseParser.verifySw. The card methods call it first and replace its codes 50001
		// to 50003 with their own.
		LogUtil2.info("/******************Runing::Do selectDir() start!********************/");
		if (status == null) {
			status = new ServiceStatus();
		}
		// 校验参数是否为空
		if (DF == null || DF.length() != 4) {
			LogUtil2.error("Error::Do parameter is error !");
			status.setServiceCode(50001);
			status.setServiceInfo(" dir parameter is error");
			return status;
		}
		// Length byte 07 counts the 5 fixed bytes plus the 2 id bytes, so DF 1001 gives
		// 010700A40000021001.
		String cmd = "010700A4000002" + DF;// cmd 格式
		// 发送指令
		status = transCommand2(cmd, cSm,cLa);
		if (status.getServiceCode() != 0) {// 失败
			LogUtil2.error("Error::Do transCommand() fail!");
			status.setServiceCode(50002);
			status.setServiceInfo("transCommand() fail");
			return status;
		}
		// 解析数据返回
		int error = CardResponseParser.verifySw();
		if (error != 0) {// 失败
			LogUtil2.error("Error::Do selectDir() fail: " + error);
			status.setServiceCode(50003);
			status.setServiceInfo("selectDir() fail !");
			return status;
		}

		status.setServiceCode(0);
		status.setServiceInfo("selectDir() success !");
		LogUtil2.info("/*******************Runing::Do selectDir() end!******************/");
		return status;
	}

	/**************************************************
	函数名: getDeviceInformation
	功  能: 读取设备信息
	参  数：
		String getDeviceCra        //附加在指令后的参数
		String transGetPowerRatio  //指令前缀
		OUT:  DeviceInfo decodedata
	    返  回：
		ServiceStatus 
		      状态码ServiceCode  0 NUN_SUCC
		                 非0：操作失败
		非0时："ServiceInfo" 为具体的错误提示信息
		 = 0：操作成功
		 ="success!" 表示成功
	**************************************************/
	public ServiceStatus getDeviceInformation2(String getDeviceCra, String transGetPowerRatio,
			DeviceInfo decodedata) {
		// Builds a device command from the caller's prefix and parameter according to the security
		// mode. It sends the command with empty class strings, so transCommand2 skips its APDU
		// check. CardResponseParser.parseDeviceInfo then fills decodedata. The codes are 14001 for
		// a failed exchange and 14002 for a parse error.
		LogUtil2.info("/*******************************Runing::Do getDeviceInformation() begin!*****************************/");

		if (status == null) {
			status = new ServiceStatus();
		}

		StringBuilder cmd;
		// Mode 0 gives prefix + 0100 + param and mode 1 gives prefix + 01 + param. Every other
		// mode, 2 included, gives prefix + 04008002 + param + 00, because getDeviceCra is replaced
		// by 00 before the shared append below. For example, prefix AA with param 05 sends
		// AA010005 in mode 0, AA0105 in mode 1 and AA040080020500 in mode 2. A null prefix becomes
		// the text null through String.valueOf.
		if (BleConfig.getSecurityMode() == 0) {
			cmd = new StringBuilder(String.valueOf(transGetPowerRatio));
			cmd.append("0100");
		} else if (BleConfig.getSecurityMode() != 1) {
			cmd = new StringBuilder(String.valueOf(transGetPowerRatio));
			cmd.append("04008002");
			cmd.append(getDeviceCra);
			getDeviceCra = "00";
		} else {
			cmd = new StringBuilder(String.valueOf(transGetPowerRatio));
			cmd.append("01");
		}
		status = transCommand2(cmd.append(getDeviceCra).toString(), "", "");
		if (status.getServiceCode() != 0) {// 失败
			status.setServiceCode(14001);
			status.setServiceInfo("transCommand() fail");
			LogUtil2.error("Error::Do transCommand() fail：" + status.getServiceCode());
			return status;
		}

		int err = CardResponseParser.parseDeviceInfo(decodedata);
		if (err != 0) {// 失败
			status.setServiceCode(14002);
			status.setServiceInfo("decode_GetDeviceInfo() fail!");
			LogUtil2.error("Error::Do decode_GetDeviceInfo() fail: " + err);
			return status;
		}
		LogUtil2.info("/*******************************Runing::Do getDeviceInformation() end!****************************/");
		status.setServiceCode(0);
		status.setServiceInfo("success!");
		return status;
	}

	/**************************************************
	函数名: connectAndFillInfo
	功  能: 建立正常连接，并且获取连接信息
	参  数：
		out：
		    DeviceInfo
			String bleAddress;     //蓝牙地址（无冒号）
			String bleName;        //蓝牙名称
	返 回：
		ServiceStatus 
		      状态码ServiceCode  0 NUN_SUCC
		                 非0：操作失败
		非0时："ServiceInfo" 为具体的错误提示信息
		 = 0：操作成功
	**************************************************/
	public ServiceStatus connectAndFillInfo(DeviceInfo deviceInfo) {
		// Follows the same three connection cases as connectDeviceById but leaves the scan filters
		// as they are. On success it also copies the device address without colons, and
		// BleCommonVariable2.deviceName, into deviceInfo. Error results leave deviceInfo
		// unchanged.
		LogUtil2.info("/**********Runing::Do connectDevice() start!**************/");

		if (status == null) {
			status = new ServiceStatus();
		}
		if (BleCommonVariable2.connected) {// 已连接
			LogUtil2.info("设备已连接");
			status.setServiceCode(0);
			status.setServiceInfo("Is Connected");
			// Colons are stripped, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
			deviceInfo.setBleAddress(BleCommonVariable2.bluetoothDevice.getAddress().replace(":", ""));
			deviceInfo.setBleName(BleCommonVariable2.deviceName);
		} else if (BleCommonVariable2.packetSize == BleCommonVariable2.MAX_PACKET_SIZE) {// 已连接 且 没使能的情况
			LogUtil2.error("设备已连接，未使能服务");
			if (BleCommonVariable2.bleService.enableTXNotification2() == 0) {// 使能服务成功
				BleCommonVariable2.connected = true;
				
				status.setServiceCode(0);
				status.setServiceInfo("connectDevice success!");
				deviceInfo.setBleAddress(BleCommonVariable2.bluetoothDevice.getAddress().replace(":", ""));
				deviceInfo.setBleName(BleCommonVariable2.deviceName);
				

				LogUtil2.error("/********************设备已连接，未使能服务，只使能服务，并使能成功************************/");
				return status;
			}
			BleCommonVariable2.connected = false;
			status.setServiceCode(-1);
			status.setServiceInfo("connectDevice fail!");
			LogUtil2.error("/********************设备已连接，未使能服务，只使能服务，并使能失败************************/");
			return status;
		} else {// 没有连接的情况
			if (null == BleCommonVariable2.bluetoothAdapter) {
				BleCommonVariable2.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
			if (!BleCommonVariable2.bluetoothAdapter.isEnabled()) {
				LogUtil2.error("connectDevice() Enable mBluetoothAdapter");
				BleCommonVariable2.bluetoothAdapter.enable();
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			BleCommonVariable2.connected = false;// 扫描停止
			BleCommonVariable2.packetSize = BleCommonVariable2.PACKET_SIZE_ALT;// 没有连接
			// 开始扫描
			LogUtil2.info("Runing::Do scanBleDevice() start!");
			// 不重连
			BleCommonVariable2.reconnectEnabled = false;

			// 判断是否存在蓝牙应用层服务对象
			if (BleCommonVariable2.bleService == null) {
				BleCommonVariable2.bleService = new BleConnectService();
			}

			// Scans with whatever targetName, targetAddress and filter flags an earlier
			// connectDeviceById call left in BleCommonVariable2, since this method does not reset
			// them.
			BleCommonVariable2.bleService.scanBleDevice2();

			long startTime = System.currentTimeMillis();
			while (true) {
				// 超时处理
				if ((System.currentTimeMillis() - startTime) >= BleCommonVariable2.scanTimeoutMs) {// 超时返回
					try {
						// 停止搜索
						BleCommonVariable2.bluetoothAdapter.stopLeScan(
								BleCommonVariable2.bleService.scanCallback);
						Thread.sleep(1000);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					BleCommonVariable2.reconnectEnabled = false;// 不重新连接

					status.setServiceCode(10003);
					status.setServiceInfo("Error::扫描设备超时");
					LogUtil2.error("Error::扫描设备超时");
					return status;
				}

				// 已连接
				if (BleCommonVariable2.packetSize == BleCommonVariable2.MAX_PACKET_SIZE) {
					LogUtil2.info("连接到万集设备");
					if (BleCommonVariable2.bleService.enableTXNotification2() == 0) {// 使能服务成功，返回0
						BleCommonVariable2.connected = true;
						status.setServiceCode(0);// 连接成功 提示
						status.setServiceInfo("connectDevice success!");
						
						deviceInfo.setBleAddress(BleCommonVariable2.bluetoothDevice.getAddress().replace(":", ""));
						deviceInfo.setBleName(BleCommonVariable2.deviceName);
						
						LogUtil2.info("/********************设备已连接，未使能服务，只使能服务，并使能成功************************/");
						return status;
					}
					BleCommonVariable2.connected = false;
					status.setServiceCode(-1);
					status.setServiceInfo("connectDevice fail!");
					LogUtil2.error("/********************设备已连接，未使能服务，只使能服务，并使能失败************************/");
					return status;

				}

			}


		}

		return status;
	}

	/**************************************************
	函数名: disconnectDevice2
	功  能: 中断连接
	返 回：
		ServiceStatus 
		      状态码ServiceCode  0 NUN_SUCC
		                 非0：操作失败
		非0时："ServiceInfo" 为具体的错误提示信息
		 = 0：操作成功
		 ="disconnect success" 表示成功。
	**************************************************/
	public ServiceStatus disconnectDevice2() {
		// Asks the connection service to disconnect, then polls for up to 1000 ms until packetSize
		// falls back to PACKET_SIZE_ALT or bluetoothGatt is null. If neither happens in time, it
		// closes the GATT object and returns 30001; otherwise it returns 0.
		LogUtil2.info("/***************************Runing::Do disconnectDevice() begin!*******************/");

		if (status == null) {
			status = new ServiceStatus();
		}
		// 判断是否存在蓝牙应用层服务对象
		if (BleCommonVariable2.bleService == null) {
			BleCommonVariable2.bleService = new BleConnectService();
		}

		// Exceptions from disconnect2 are only printed, so the wait below still runs and decides
		// the result.
		try {
			BleCommonVariable2.bleService.disconnect2();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		long startTime = System.currentTimeMillis();
		while (true) {
			// 超时处理
			if ((System.currentTimeMillis() - startTime) >= 1000) {// 超时返回
				status.setServiceCode(30001);
				status.setServiceInfo("disconnect timeout");
				LogUtil2.error("Error:Do disconnectDevice() timeout!");

				if (BleCommonVariable2.bleService == null) {
					BleCommonVariable2.bleService = new BleConnectService();
				}
				BleCommonVariable2.bleService.closeGatt();
				return status;
			}

			// Polled with no sleep, and either signal counts as disconnected. Within this method,
			// only this success path turns reconnectEnabled off.
			if ((BleCommonVariable2.packetSize == BleCommonVariable2.PACKET_SIZE_ALT) || (BleCommonVariable2.bluetoothGatt == null)) {// 没有连接的情况
				BleCommonVariable2.reconnectEnabled = false;// 不重新连接
				LogUtil2.error("Runing::Do disconnectDevice() success!");
				status.setServiceCode(0);
				status.setServiceInfo("disconnect success");
				LogUtil2.info("/*****************Runing::Do disconnectDevice() disconnectDevice success**********************/");
				return status;
			}
		}

	}

	/**************************************************
	函数名: loadCreditWriteCard2
	 预充值 步骤2
	参  数：
		in: String mac2   长度为22
		out:serviceCode :返回响应的状态码
                    serviceInfo :    返回数据的十六进制
	返 回：
		ServiceStatus 
		    状态码ServiceCode  0 NUN_SUCC
	             非0：操作失败
		非0时："ServiceInfo" 为具体的错误提示信息
	**************************************************/
	public ServiceStatus loadCreditWriteCard2(String mac2) {
		// Sends mac2 to the card in one write command. Once CardResponseParser.parseFileBlock
		// accepts the reply, it returns the hex of StateHolder.recordHandler.tac as ServiceInfo
		// instead of a message. The codes are 16001 for a wrong length, 16002 for a failed
		// exchange and 16003 for a parse error.
		LogUtil2.info("/*********Runing::Do loadCreditWriteCard() begin!*********/");
		if (status == null) {
			status = new ServiceStatus();
		}
		// 22 hex characters are 11 bytes, matching the 0B in the command below. A null mac2 throws
		// NullPointerException here.
		if (mac2.length() != 22) {
			status.setServiceCode(16001);
			status.setServiceInfo("The parameter mac2.length is error!");
			LogUtil2.error("Error::The parameter mac2.length is error!");
			return status;
		}
		// cla 控制字 指令
		String cLa = "";
		String cSm = "";
		if (BleConfig.getSecurityMode() == 0) {
			cLa = "10";
			cSm = "82";
		} else if (BleConfig.getSecurityMode() == 1) {
			cLa = "00";
			cSm = "A3";
		} else if (BleConfig.getSecurityMode() == 2) {
			cLa = "01";
			cSm = "C2";
		}
		// Length byte 10 (16) is the 3 bytes of 805200 plus 00, 0B and the 11 mac2 bytes.
		String cmd = "0110" + "805200" + "00" + "0B" + mac2;
		status = transCommand2(cmd, cSm, cLa);

		if (status.getServiceCode() != 0) {// 失败
			LogUtil2.error("Error::Do transCommand() fail: " + status.getServiceCode());
			status.setServiceCode(16002);
			status.setServiceInfo("transCommand() fail");
			return status;

		}

		int err = CardResponseParser.parseFileBlock();
		if (err != 0) {// 失败
			status.setServiceCode(16003);
			status.setServiceInfo("decode_LoadCreditWriteCard fail");
			LogUtil2.error("Error::Do LoadCreditWriteCard() error: " + err);
			return status;
		} else {
			status.setServiceCode(0);
			status.setServiceInfo(HexUtil.bytesToHex(StateHolder.recordHandler.tac));
		}

		LogUtil2.info("/***********Runing::Do loadCreditWriteCard() end!**************/");
		return status;
	}
	
	/**************************************************
	函数名: transCommand
	功  能:  发送指令，并且接受相应的回复
	参  数：
		in:String cmd   具体的指令
	        String cSm 国密  指令
	        String cLa 控制字
	返 回：
		ServiceStatus 
		      状态码ServiceCode  0 NUN_SUCC
		                 非0：操作失败
		非0时："ServiceInfo" 为具体的错误提示信息
		 = 0：操作成功
		 ServiceInfo 为回复数据
	**************************************************/
	public synchronized ServiceStatus transCommand2(String cmd, String cSm, String cLa) {
		// Sends one command string and waits for the reply. It returns code 0 with ServiceInfo set
		// to the reply's hex, or -1 for a bad Bluetooth state, -2 for a send error, -3 for a
		// timeout, -4 for a frame parse error and -5 for a failed APDU check. The reply also stays
		// in StateHolder.ackHandler after this returns. The method is synchronized on this
		// instance, which covers single exchanges but not the multi-step sequences built by the
		// other methods.
		LogUtil2.info("/************************Runing::Do transCommand() begin!*****************************/");

		// 先清除回复标志位
		StateHolder.replyReceived = false;

		if (status == null) {
			status = new ServiceStatus();
		}
		// 检查蓝牙连接状态
		if (LogUtil2.checkBleState() == false) {// 检查蓝牙状态失败
			status.setServiceCode(-1);
			status.setServiceInfo("蓝牙状态getCheck() fail");
			LogUtil2.error("Error::Do ActionUtil.getCheck() return false!");
			return status;
		}

		// 发送命令
		long t2 = System.currentTimeMillis();// 开始时间
		// The wait timer starts just before the send, so the send time counts toward
		// replyTimeoutMs.
		int err = BleFrameProcessor.sendCommand(cmd, cSm, cLa);
		// A non-zero sendCommand result returns -2 without waiting for any reply.
		if (err != 0) {
			status.setServiceCode(-2);
			status.setServiceInfo("发送send fail");
			LogUtil2.error("Error::Do send data fail: " + err);
			return status;
		}

		// 等待回复
		while (true) {
			// 超时处理
			if ((System.currentTimeMillis() - t2) >= StateHolder.replyTimeoutMs) {
				status.setServiceCode(-3);
				status.setServiceInfo("设备响应response timeout fail!");
				LogUtil2.error("Error::response timeout fail!");
				return status;
			}
			// StateHolder.replyReceived is set elsewhere when a reply frame arrives. This loop polls it
			// with no pause until that happens or replyTimeoutMs has passed since the send began.
			if (StateHolder.replyReceived == true) {// 等待回复。
				break;
			}
		}
		// Reset as soon as the reply is taken and before parsing, so a failed parse does not leave
		// the flag set.
		StateHolder.replyReceived = false;
		err = BleFrameProcessor.parseReceivedResponse();// 解析响应回复
		if (err != 0) {
			status.setServiceCode(-4);
			status.setServiceInfo("设备回复analysis fail!");
			LogUtil2.error("Error::analysis fail: " + err);
			return status;
		}

		// 对数据进行判断，是否要进行解密。可以参数配置
		if ((cSm.equals("") == false) && (cLa.equals("") == false)) {
			if (!BleConfig.isPlainResponse()) {
				byte[] buffer = LogUtil2.decrypt(
						StateHolder.ackHandler.data, StateHolder.ackHandler.length);
				err = CardResponseParser.checkApduResponses(
						buffer, StateHolder.ackHandler.length);// 验证响应
			} else {
				err = CardResponseParser.checkApduResponses(
						StateHolder.ackHandler.data, StateHolder.ackHandler.length);// 验证响应
			}
			if (err != 0) {// 数据解析失败
				status.setServiceCode(-5);
				status.setServiceInfo("设备回复decode_IS9000() fail!");
				LogUtil2.error("Error::decode_IS9000() fail: " + err);
				return status;
			}
		}

		// On success, ServiceInfo is built from the undecrypted ackHandler.data up to
		// ackHandler.length bytes, even when a decrypted copy was checked above.
		status.setServiceInfo(
				ByteUtil.bytesToHex(StateHolder.ackHandler.data, StateHolder.ackHandler.length));
		status.setServiceCode(0);
		LogUtil2.info("/**********************************Runing::Do transCommand() end!*******************/");
		return status;
	}

	/**************************************************
	函数名: initialize
	功  能:  初始化
	返 回：
		ServiceStatus 
		      状态码ServiceCode  0 NUN_SUCC
		                 非0：操作失败
		非0时："ServiceInfo" 为具体的错误提示信息
		 = 0：操作成功
		 ="success"   表示成功
	**************************************************/
	public ServiceStatus initialize2() {
		// Sends a single mode byte with empty class strings, so transCommand2 does no APDU check.
		// Mode 0 sends 80, mode 1 sends A2 and mode 2 sends C0; any other mode sends an empty
		// command. Any failure becomes 40001.
		LogUtil2.info("/******************Runing::Do initialize() start!********************/");
		if (status == null) {
			status = new ServiceStatus();
		}
		String cmd = "";
		if (BleConfig.getSecurityMode() == 0) {
			cmd = "80";
		} else if (BleConfig.getSecurityMode() == 1) {
			cmd= "A2";
		} else if (BleConfig.getSecurityMode() == 2) {
			cmd = "C0";
		}
		status = transCommand2(cmd, "", "");
		if (status.getServiceCode() != 0) {// 失败
			LogUtil2.error("Error::Do transCommand() fail: " + status.getServiceCode());
			status.setServiceCode(40001);
			status.setServiceInfo("transCommand() fail");
			return status;
		}
		status.setServiceCode(0);
		status.setServiceInfo("success");

		LogUtil2.info("/******************Runing::Do initialize() end!********************/");
		return status;
	}

	/*****************************************************************************
	名称：	获取ESAM随机数
	参数：	IN： 无
	返回：	状态码ServiceCode  0 NUN_SUCC 非0：操作失败
		非0时："ServiceInfo" 为具体的错误提示信息
		 = 0：操作成功
		 = 随机数,随机数为4字节十六进制数。操作成功后，返回解析后的随机数
	******************************************************************************/
	public ServiceStatus getESAMRandom2() {
		// Requests random bytes with one fixed command and checks the reply with
		// CardResponseParser.parseFourByteBlock. It returns the first 4 bytes of
		// StateHolder.timerHandler.random as hex in ServiceInfo. The codes are 60001 for a failed
		// exchange and 60002 for a parse error.
		LogUtil2.info("/******************Runing::Do getESAMRandom() start!********************/");
		if (status == null) {
			status = new ServiceStatus();
		}
		String cLa = "";
		String cSm = "";
		if (BleConfig.getSecurityMode() == 0) {
			cLa = "20";
			cSm = "82";
		} else if (BleConfig.getSecurityMode() == 1) {
			cLa = "00";
			cSm = "A0";
		} else if (BleConfig.getSecurityMode() == 2) {
			cLa = "02";
			cSm = "C2";
		}
		// The trailing 04 matches the 4 bytes taken from timerHandler.random below.
		String cmd = "010500840000" + "04";
		status = transCommand2(cmd, cSm, cLa);
		if (status.getServiceCode() != 0) {// 失败
			LogUtil2.error("Error::Do transCommand() fail!");
			status.setServiceCode(60001);
			status.setServiceInfo("transCommand() fail");
			return status;
		}

		int error = CardResponseParser.parseFourByteBlock();
		if (error != 0) {// 失败
			LogUtil2.error("Error::Do getESAMRandom() fail： " + error);
			status.setServiceCode(60002);
			status.setServiceInfo("getESAMRandom() fail");
			return status;
		}
		String randomData = ByteUtil.bytesToHexRange(
				StateHolder.timerHandler.random, 4,
				0, 4, "");
		status.setServiceCode(0);
		status.setServiceInfo(randomData);

		LogUtil2.info("/*******************Runing::Do getESAMRandom() end!******************/");
		return status;
	}

	/*****************************************************************************
	名称：	Obu特殊初始化
	参数：	IN： 无
	返回：	状态码ServiceCode  0 NUN_SUCC
	         非0：操作失败
	非0时："ServiceInfo" 为具体的错误提示信息
	 = 0：操作成功
	 ="success" 表示成功
	******************************************************************************/

	public ServiceStatus writeObuIssueSpecial2() {

		// Sends one fixed command with the 20/82, 00/A0, 02/C2 class table and accepts it when
		// CardResponseParser.checkStatusSimple returns 0. The codes are 80001 for a failed
		// exchange and 80002 for a rejected reply.
		LogUtil2.info("/******************Runing::Do writeObuIssueSpecial() start!********************/");

		if (status == null) {
			status = new ServiceStatus();
		}

		String cLa = "";
		String cSm = "";
		if (BleConfig.getSecurityMode() == 0) {
			cLa = "20";
			cSm = "82";
		} else if (BleConfig.getSecurityMode() == 1) {
			cLa = "00";
			cSm = "A0";
		} else if (BleConfig.getSecurityMode() == 2) {
			cLa = "02";
			cSm = "C2";
		}

		String cmd = "010500590000" + "01";
		status = transCommand2(cmd, cSm, cLa);
		if (status.getServiceCode() != 0) {// 失败
			LogUtil2.error("Error::Do transCommand() fail： " + status.getServiceCode());
			status.setServiceCode(80001);
			status.setServiceInfo("transCommand() fail");
			return status;
		}
		int error = CardResponseParser.checkStatusSimple();
		if (error != 0) {
			LogUtil2.error("Error::Do writeObuIssueSpecial() fail： " + error);
			status.setServiceCode(80002);
			status.setServiceInfo("writeObuIssueSpecial() fail");
			return status;
		}
		status.setServiceCode(0);
		status.setServiceInfo("success");
		LogUtil2.info("/*******************Runing::Do writeObuIssueSpecial() end!******************/");
		return status;
	}

	/*****************************************************************************
	名    称:	sendAe01D2
	功    能:	向设备发送指令 AE01D2
	返回：	状态码ServiceCode  0 NUN_SUCC
		非0：操作失败
		非0时："ServiceInfo" 为具体的错误提示信息
	******************************************************************************/
	public ServiceStatus sendAe01D2() {
		// Sends the fixed string with empty class strings, so no APDU check is made. On success
		// the status from transCommand2 is returned as it is, with the reply hex in ServiceInfo.
		// Any failure becomes 14001, the same code getDeviceInformation2 uses for a failed
		// exchange.
		status = transCommand2("AE01D2","","");
	 	if(status.getServiceCode()!= 0){//失败 	 
	 		status.setServiceCode(14001);
			status.setServiceInfo("transCommand() fail");
			LogUtil2.error("Error::Do transCommand() fail："+status.getServiceCode());
	 		return status;
	 	}
		return status;
	}

	/*****************************************************************************
	名    称:	sendA501CB
	功    能:	向设备发送指令 A501CB
	返回：	状态码ServiceCode  0 NUN_SUCC
		非0：操作失败
		非0时："ServiceInfo" 为具体的错误提示信息
	******************************************************************************/
	public ServiceStatus sendA501CB() {
		// Same pattern as sendAe01D2 with a different fixed string; any failure also becomes 14001
		// with the reply check skipped.
		status = transCommand2("A501CB","","");
	 	if(status.getServiceCode()!= 0){//失败 	 
	 		status.setServiceCode(14001);
			status.setServiceInfo("transCommand() fail");
			LogUtil2.error("Error::Do transCommand() fail："+status.getServiceCode());
	 		return status;
	 	}
		return status;
	}

}
