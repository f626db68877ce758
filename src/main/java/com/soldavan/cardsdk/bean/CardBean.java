/*
 * Holds the values of one card load transaction as strings: card number, amounts and card random,
 * MAC values, serial numbers and TAC, plus the device, token and user fields. Every field starts
 * non-null, so a getter returns its field's default until a setter runs. Setters store their
 * argument as given, except that the online serial is passed through Util.parseStr first.
 */
package com.soldavan.cardsdk.bean;

import com.soldavan.cardsdk.Util;

public class CardBean {
	private String flag = "2";
	private String device_sn = ""; // 设备编号
	private String token = ""; // 唯一性标识码
	private String user_id = ""; // 注册用户id
	private String cardNo = ""; // 卡号
	private String loadAmount = ""; // 圈存金额
	private String cardBalance = ""; // 卡余额
	private String cardRandom = ""; // 卡随机数
	private String onlineSN = ""; // 联机交易序列号
	private String mac1 = ""; // mac1认证码
	private String cardType = ""; // 卡类型
	/**
	 * Util.getTimestamp() runs once per construction, so an unset load time stays fixed at the
	 * moment the bean was created until setLoadTime replaces it.
	 */
	private String loadTime = Util.getTimestamp(); // 交易时间
	private String mac2 = ""; // mac2认证码
	private String sysWasteSN = ""; // 系统流水号
	/**
	 * Unlike the other fields filled from card or platform replies, TAC starts with a non-empty
	 * default, so an unset TAC cannot be detected by checking for an empty string.
	 */
	private String TAC = "99999999"; // tac值
	private String appWasteSN = ""; // 应用流水号

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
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

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCardNo() {
		return this.cardNo;
	}

	public void setLoadAmount(String loadAmount) {
		this.loadAmount = loadAmount;
	}

	public String getLoadAmount() {
		return this.loadAmount;
	}

	public void setCardBalance(String cardBalance) {
		this.cardBalance = cardBalance;
	}

	public String getCardBalance() {
		return this.cardBalance;
	}

	public void setCardRandom(String cardRandom) {
		this.cardRandom = cardRandom;
	}

	public String getCardRandom() {
		return this.cardRandom;
	}

	/**
	 * The raw serial goes through Util.parseStr with the arguments 10, "0", true and true before
	 * it is stored, so getonlineSN returns that processed form rather than the argument passed
	 * here.
	 */
	public void setonlineSN(String sn) {
		this.onlineSN = Util.parseStr(sn, 10, "0", true, true);
	}

	public String getonlineSN() {
		return this.onlineSN;
	}

	public void setMAC1(String mac1) {
		this.mac1 = mac1;
	}

	public String getMAC1() {
		return this.mac1;
	}

	public void setMAC2(String mac2) {
		this.mac2 = mac2;
	}

	public String getMAC2() {
		return this.mac2;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getCardType() {
		return this.cardType;
	}

	public void setLoadTime(String loadTime) {
		this.loadTime = loadTime;
	}

	public String getLoadTime() {
		return this.loadTime;
	}

	public void setSysWasteSN(String sysWasteSN) {
		this.sysWasteSN = sysWasteSN;
	}

	public String getSysWasteSN() {
		return this.sysWasteSN;
	}

	public void setAppWasteSN(String appWasteSN) {
		this.appWasteSN = appWasteSN;
	}

	public String getAppWasteSN() {
		return this.appWasteSN;
	}
	
	public void setTAC(String tac) {
		this.TAC = tac;
	}
	
	public String getTAC() {
		return this.TAC;
	}
	
	/**
	 * Builds a one-line summary of the transaction fields, leaving out flag, device_sn, token,
	 * user_id and TAC. Values are inserted with %s, so a field set to null prints as null instead
	 * of throwing.
	 */
	public String toPrintString() {
		String tempString = String.format("cardNo:%s, loadAmount:%s, cardBalance:%s, cardRandom:%s, onlineSN:%s, mac1:%s, " +
				"mac2:%s, cardType:%s, loadTime:%s, sysWsteID:%s, appWateSN:%s", cardNo, loadAmount, cardBalance, cardRandom, onlineSN, mac1, mac2, cardType, loadTime, sysWasteSN, appWasteSN);
		
		return tempString;
	}
}
