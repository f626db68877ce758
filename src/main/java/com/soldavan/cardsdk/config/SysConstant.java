/*
 * Gathers SDK-wide constants: integer tags naming each supported card reader link, the external
 * storage folder the SDK writes to, the OL SDK success code, JSON key names for platform requests
 * and replies, and NFC prompt texts. JSON keys are matched case-sensitively, so each key value
 * must be spelled exactly as the exchanged JSON uses it.
 */
package com.soldavan.cardsdk.config;

import android.os.Environment;

import java.io.File;

public interface SysConstant {
	
	/** 读卡器类型标签 */
	int TECH_TAG_NFC = 0;
	/**
	 * Tag values are all distinct but are not declared in numeric order, so compare against the
	 * named constant rather than relying on position or a numeric range.
	 */
	int TECH_TAG_BLUETOOTH = 2;
	int TECH_TAG_CENTERM = 1;
	int TECH_TAG_LANDI = 3;
	int TECH_TAG_LANDI_POS = 35;
	int TECH_TAG_JL_BLT = 34; // 蓝牙读卡器服务
	int TECH_TAG_GENVICT_REARVIEW = 17; // 后视镜连接标签
	int TECH_TAG_ARTCBLE_REARVIEW = 18; // 后视镜连接标签
	int TECH_TAG_CHENGGU_REARVIEW = 19; // 后视镜连接标签
	int TECH_TAG_SHOWLIN_REARVIEW = 20; // 后视镜连接标签
	int TECH_TAG_ALDARIA_REARVIEW = 21; // 后视镜连接标签
	int TECH_TAG_QIANFANG_REARVIEW = 22; // 后视镜连接标签
	int TECH_TAG_JULI_REARVIEW = 23; // 后视镜连接标签
	int TECH_TAG_WOQI_REARVIEW = 24; // 后视镜连接标签
	int TECH_TAG_ZF_BLT = 33; // 蓝牙读卡器服务
	int TECH_TAG_USB_LJ_ACS = 32; // USB ACS读卡器服务
	
	/** 存储路径 */
	String SD_CARD_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator;
	/**
	 * SD_CARD_PATH already ends in a separator, so this yields the storage root followed by EtcSdk
	 * and a trailing separator. Both values call into Environment, so they are not compile-time
	 * constants and are computed once, when this interface is first initialized.
	 */
	String EX_SAVE_PATH = SD_CARD_PATH + "EtcSdk" + File.separator;

	/** OL_SDK */
	String OL_SDK_RESP_OK = "000000"; // ol sdk响应码
	// 公共请求参数
	String JK_RESP_RET = "result";
	/**
	 * result, desc and data match the keys Response writes, so a reply built there can be read
	 * back with these names.
	 */
	String JK_RESP_DESC = "desc";
	String JK_RESP_DATA = "data";
	String JK_CERT_SN = "serialnumber";
	/**
	 * JK_CERT below holds the same cert value, so either constant reads the same JSON field.
	 */
	String JK_CERT_CERT = "cert";
	String JK_DEVICE_SN = "device_sn";
	String JK_TOKEN = "token";

	// OBU OBU申请
	String JK_TERMINAL_ID = "terminalid";
	/**
	 * JK_ORDER_VLP holds the same vlp value, so both refer to one JSON key.
	 */
	String JK_PLATE_NO = "vlp";
	String JK_USER_ID = "user_id";
	String JK_CARD_NETID = "cardnetid";
	String JK_CARD_NO = "cardno";
	String JK_ORDER_RES_URL = "urlonlypay";
	String JK_ORDER_RES_PAY_NO = "orderno";

	/** 公共请求参数 */
	String JK_COMMON_POSID = "posid"; // 设备号标识
	String JK_COMMON_READERID = "cardreaderno"; // 读卡器标识
	String JK_COMMON_UN3RD = "username"; // 第三方用户标识
	// 上传在线查询参数
	String JK_CARD_FULL_NO = "cardfullno";
	String JK_ACCOUNT_BALANCE = "account_balance";
	String JK_CARD_BALANCE = "balance";
	/**
	 * Same username key as JK_COMMON_UN3RD.
	 */
	String JK_CARD_USERNAME = "username";
	String JK_CARD_TYPE = "cardtype";
	String JK_STORE_AMOUNT = "storemoney";
	String JK_STORE_VER_TIME = "replenishtime";
	String JK_STORE_TYPE = "storetype";
	String JK_STORE_TIME = "storetime";

	/** 证书申请参数 */
	String JK_CERT_P10 = "p10";
	String JK_CERT_P10_SIGN = "p10sign";
	String JK_CERT = "cert";
	/** 获取公钥返回 */
	String JK_PUB_KEY = "pubkey";
	/** 获取随机数返回 */
	String JK_CARD_RANDOM = "random";
	/** 圈存参数 */
	String JK_SYS_WASTE_SN = "syswastesn";
	String JK_ONLINE_SN = "onlinesn";
	String JK_MAC1 = "mac1";
	String JK_MAC2 = "mac2";
	String JK_INIT_BALANCE = "initbalance";
	String JK_LOAD_AMOUNT = "loadamount";
	String JK_LOAD_FLAG = "flag";

	/** 自充值返回下单参数 */
	/** 查询在用户注册用户Id */
	String JK_ORDER_NB = "nb";
	String JK_ORDER_CARDNB = "cardnb";
	/** 通过cardID取得卡信息 */
	String JK_ORDER_CARDNUMBER = "Cardnumber";
	String JK_ORDER_VLP = "vlp";
	/************************* 自充值返回参数 ***************************/
	String JK_ORDER_CARDBAL = "Cardbal";
	String JK_ORDER_RELOADAMT = "reloadamt";
	String JK_ORDER_AMT = "amt";
	String JK_ORDER_PAYMONEY = "PayMoney";
	String JK_ORDER_TIME = "PreChargeTime";
	String JK_ORDER_PAYTIME = "Paytime";
	String JK_ORDER_ITEMNUM = "ItemNum";
	String JK_ORDER_TICKET_FLAG = "TicketFlag";
	String JK_ORDER_TICKET_HEADER = "TicketHeader";
	String JK_ORDER_SUBWAST = "SubWast";
	String JK_ORDER_TICKET = "Ticket";
	String JK_ORDER_PAYNO = "Payno";
	String JK_ORDER_TICKET_PHONE = "TicketPhone";
	String JK_ORDER_TICKET_USER = "TicketUser";
	String JK_ORDER_TICKET_MAIL = "TicketMail";
	String JK_ORDER_TICKET_ADD = "TicketAdd";
	String JK_ORDER_CARVLP = "Carvlp";
	String JK_ORDER_WASTESN = "WasteSn";
	
	/**
	 * Differs from JK_ORDER_TICKET_FLAG only by case, and because JSON keys are case-sensitive the
	 * two name different fields.
	 */
	String JK_ORDER_TICKET_FLAG_SMALL = "ticketflag";
	
	/**
	 * Lowercase wastesn, a different key from the WasteSn held by JK_ORDER_WASTESN.
	 */
	String JK_APP_WASTE_SN = "wastesn";
	String JK_PAY_KEY = "paykey";
	String JK_PAY_MERCHANT_ID = "paymerno";
	String JK_ADJUST_AMOUNT = "adjustmoney";
	String JK_TAC = "tac";
	
	/** 错误返回码参数 */
	String JK_RESP_CODE = "code";
	String JK_RESP_ERRMSG = "errmsg";
	
	/** 解密后的返回数据对象 */
	String JK_RESP_CLEAR_DATA_OBJ = "plaindata";
	/** 返回的密文数据 */
	String JK_RESP_CIPHER = "cipher";
	
	String ERR_TIPS_NFC_NOT_FOUND_CARD_1 = "未寻到卡片，请将卡片贴于手机背面NFC感应区";
	String ERR_TIPS_NFC_NOT_FOUND_CARD_2 = "请移开卡片重新贴置于NFC感应区";
}
