/*
 * Defines the int codes and fixed messages the SDK reports. There are two Chinese text messages
 * for an unrecognized card or reader, four positive progress codes for seeking and handling a
 * card, and negative error codes from -5001 to -5053. The error codes cover network, card read,
 * load, certificate, encryption, OBU and activation failures. Progress codes are positive and
 * errors negative, so the sign alone separates the two groups. Error codes are not declared in
 * numeric order and the series skips -5015, -5024 and -5025, so check a new code against the whole
 * list to avoid a duplicate.
 */
package com.soldavan.cardsdk.config;

/**
 * As interface fields, every constant is implicitly public static final, and the int and literal
 * String ones are compile-time constants. Callers inline their values and must be rebuilt when a
 * value here changes.
 */
public interface SDKResultCode {

    /** 该卡无法识别，目前仅支持山东ETC卡充值圈存 */
    String DESC_NOT_SUPPORT_TAG = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
    /** 不能识别的读卡器，请先设置读卡器标签 */
    String DESC_NOT_SUPPORT_READER_TAG = "不能识别的读卡器，请先设置读卡器标签";

    /** 发现卡 */
    int PRG_EX_SEEK_CARD = 160;
    /** 发现卡超时 */
    int PRG_EX_SEEK_CARD_TIMEOUT = 161;
    /** 正在处理卡 */
    int PRG_EX_OPERATING_CARD = 162;
    /** 正在寻卡 */
    int PRG_SEEKING_CARD = 176;
    
    // sdk基础错误码
    /** sdk基础网络请求异常 */
    int ERR_COMN_NET_EXP = -5001;
    /** sdk基础读卡SellectDF异常 */
    int ERR_COMN_SELECT_DF = -5002;
    /** sdk基础读卡ReadBaseVIPInfo异常 */
    int ERR_COMN_READ_BASE = -5003;
    /** sdk基础读卡在线查询异常 */
    int ERR_ONLINE_QUERY = -5004;
    /** sdk基础读卡在线查询余额解析异常 */
    int ERR_PARSE_BALANCE = -5005;
    /** sdk基础读卡在线查询余额异常 */
    int ERR_READ_BALANCE = -5006;
    /** sdk基础返回Json异常 */
    int ERR_JSON_EXCEPTION = -5007;
    /** 读卡对比卡前卡后异常 */
    int ERR_READ_CARD_EXCEPTION = -5009;
    /** 在线查询余额异常(Api请求异常) */
    int ERR_ONLINE_QUERY_EXP = -5008;
    /** 充值卡与在线查询卡号不一致 */
    int ERR_LOAD_CARD_NOT_SAME = -5010;
    /** Pin校验异常（密码错误) */
    int ERR_PIN_VER = -5011;
    /** 卡充值数据初始化异常 */
    int ERR_LOAD_INIT = -5012;
    /** 非老卡，无法使用本应用程序 */
    int ERR_NOT_LTK = -5013;
    /** 不识别的卡类型 */
    int ERR_NOT_SUPPORTED_TAG = -5014;
    /** 圈存余额不增加 */
    int ERR_LOAD_BALANCE_NOT_ADD = -5016;
    /** 圈存前二次读取余额 */
    int ERR_LOAD_REREAD_BALANCE = -5017;
    /** 下发圈存申请错误 */
    int ERR_LOAD_APPLY = -5018;
    /** 无公钥信息 */
    int ERR_PUBKEY_NULL = -5019;
    /** 读写器编号为空 */
    int ERR_READERNO_NULL = -5020;
    /** SDK操作人id为空 */
    int ERR_USERNAME_NULL = -5021;
    /** 加密请求参数异常 */
    int ERR_ENCRYPT_REQ_PARAMS = -5022;
    /** 解密返回结果异常 */
    int ERR_DECRYPT_RESP = -5023;
    /** 圈提交方在线订单接口失败 */
    int ERR_SUBMIT_ORDER_EXP = -5026;
    /** sdk签名校验异常(获取Api提供的随机数异常) */
    int ERR_CHECKOUT_CERT = -5027;
    /** SDK 输入参数异常 */
    int ERR_SDK_IN_PARAMS = -5028;
    /** SDK 网络请求异常 */
    int ERR_SDK_NET_REQ = -5029;
    /** sdk充值参数异常 */
    int ERR_LOADAMOUNT_ARG = -5030;
    /** sdk圈存参数异常金额为负数 */
    int ERR_LOAD_ARG = -5031;
    /** sdk充值异常金额为负数 */
    int ERR_RECHARGE_AMOUNT = -5032;
    /** sdk寻卡异常 */
    int ERR_SEEK_CARD = -5034;
    /** 证书过期异常 */
    int ERR_CERT_OVERDUE = -5033;
    /** SDK获取证书异常 */
    int ERR_GET_CERT = -5035;
    /** sdk初始化圈存异常 */
    int ERR_LOAD_BALANCE_NOT_ADD_NEW = -5053;
    /** 获取随机数异常 */
    int ERR_CARD_RANDOM = -5038;
    /** CARD申请异常 */
    int ERR_CARD_APPLY = -5037;
    /** 该卡片已经申请 */
    int ERR_CARD_APPLYED = -5036;

    /** OBU申请 */
    int ERR_OBU_APPLY = -5039;
    /** OBU信息确认 */
    int ERR_OBU_COMFIRM = -5040;
    /** OBU随机 */
    int ERR_OBU_RANDOM = -5041;
    /** OBU激活 */
    int ERR_OBU_ACTIVE = -5042;
    /** 卡片交易 */
    int ERR_CARD_TRANSACTION = -5043;
    /** 未搜到车卡    */
    int ERR_NO_CARD = -5044;
    /** 未插电子钱包   */
    int ERR_NO_PLUG = -5045;
    /** 读卡数据异常  */
    int ERR_READ_DATA = -5046;
    /** 车辆信息收集 */
    int ERR_VEHICL_INFO_COLLECT = -5048;
    /** 车辆信息车牌校验差异过大 */
    int ERR_PLATE_NUM = -5047;
    /** 车辆识别 */
    int ERR_VEHICL_VERIFY = -5050;
    /** 订单登记  */
    int ERR_ORDER_REGISR = -5049;
    /** 激活装置异常 */
    int ERR_ACTIVE_DEVICE = -5052;
    /** 激活状态异常 */
    int ERR_ACTIVE_STATUS = -5051;
}
