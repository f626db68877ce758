/*
 * Carries the data read or looked up for one ETC card: logical and full card numbers, plate number
 * and colour, balance, load amount, validity dates, and the device, token and user fields that
 * travel with it. Number fields start at "0" and text fields at "", so a fresh bean holds no null
 * values until a setter stores one. Accessors are plain get and set pairs with no checks or
 * conversion.
 */
package com.soldavan.cardsdk.bean;

/**
 * ETC卡信息类
 * @ClassName: EtcCardBean
 * @Description: ETC卡信息类
 *
 */
public class EtcCardBean {
	/** ETC卡逻辑卡号 */
	private String cardNo = "0";
	/** ETC卡完整卡号 */
	private String cardFullNo = "0";
	/** 车牌号码 */
	private String vlp = "";
	/** ETC卡卡余额 */
	private String balance = "0";
	/** 圈存金额 */
	private String loadAmount = "0";
	/** 描述 */
	private String remark = "";
	/** 设备编号 */
	private String device_sn = "";
	/** 唯一性标识码 */
	private String token = "";
	/** 注册用户id */
	private String user_id = "";
	/** 车牌颜色 */
	private String plateColor = "";
	
	/** ETC卡启用日期 */
	private String enable_date = "";
	/** ETC卡到期日期  */
	private String expire_date = "";

	/**
	 * Dates are kept as the strings given; no format is checked here, so callers must agree on
	 * one.
	 */
	public String getEnable_date() {
		return enable_date;
	}

	public void setEnable_date(String enable_date) {
		this.enable_date = enable_date;
	}

	public String getExpire_date() {
		return expire_date;
	}

	public void setExpire_date(String expire_date) {
		this.expire_date = expire_date;
	}

	public String getPlateColor() {
		return plateColor;
	}

	public void setPlateColor(String plateColor) {
		this.plateColor = plateColor;
	}

	public String getDevice_sn() {
		return device_sn;
	}

	public void setDevice_sn(String device_sn) {
		this.device_sn = device_sn;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCardFullNo() {
		return cardFullNo;
	}

	public void setCardFullNo(String cardFullNo) {
		this.cardFullNo = cardFullNo;
	}

	public String getVlp() {
		return vlp;
	}

	public void setVlp(String vlp) {
		this.vlp = vlp;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getLoadAmount() {
		return loadAmount;
	}

	public void setLoadAmount(String loadAmount) {
		this.loadAmount = loadAmount;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Lists all twelve fields in declaration order. String concatenation turns any null field into
	 * the text null rather than throwing, so this works on a partly filled bean.
	 */
	@Override
	public String toString() {
		return "EtcCardBean [cardNo=" + cardNo + ", cardFullNo=" + cardFullNo
				+ ", vlp=" + vlp + ", balance=" + balance + ", loadAmount="
				+ loadAmount + ", remark=" + remark + ", device_sn="
				+ device_sn + ", token=" + token + ", user_id=" + user_id
				+ ", plateColor=" + plateColor + ", enable_date="
				+ enable_date + ", expire_date=" + expire_date + "]";
	}
}
