/*
 * A plain holder for the issuer file and balance: ten String fields plus a long balance, each with
 * a getter and setter that store values unchanged.
 */
package com.aldaria.etcble.data;

/**
 * The card's issuer file (0015) and balance.
 */
public class CardInfo {

	private String cardNo;

	private String cardType;

	private String cardVersion;

	private String cardSerial;

	/**
	 * startDate and expireDate are strings, so nothing checks that the start comes before the
	 * expiry.
	 */
	private String startDate;

	private String expireDate;

	private String userId;

	private String flagA;

	private String flagB;

	private String flagC;

	/**
	 * Defaults to 0, so an unset balance reads the same as a zero one; a long holds any unsigned
	 * 4-byte amount, up to 4294967295, which an int cannot.
	 */
	private long balance;

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getCardVersion() {
		return cardVersion;
	}

	public void setCardVersion(String cardVersion) {
		this.cardVersion = cardVersion;
	}

	public String getCardSerial() {
		return cardSerial;
	}

	public void setCardSerial(String cardSerial) {
		this.cardSerial = cardSerial;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFlagA() {
		return flagA;
	}

	public void setFlagA(String flagA) {
		this.flagA = flagA;
	}

	public String getFlagB() {
		return flagB;
	}

	public void setFlagB(String flagB) {
		this.flagB = flagB;
	}

	public String getFlagC() {
		return flagC;
	}

	public void setFlagC(String flagC) {
		this.flagC = flagC;
	}

	public long getBalance() {
		return balance;
	}

	/**
	 * Stores the value as given; negative numbers are not rejected.
	 */
	public void setBalance(long balance) {
		this.balance = balance;
	}
}
