/*
 * A plain holder for the initialize-for-load result: five String fields and an int amount, each
 * with a getter and setter and no checks.
 */
package com.aldaria.etcble.data;

/**
 * The result of initialize for load: what the issuer needs to compute MAC2.
 */
public class CreditMacResult {

	private String exInfo;

	private String keyVersion;

	private String mac1;

	private String tradeSerial;

	private String userData;

	/**
	 * An int, so amounts above 2147483647 cannot be held; defaults to 0 until set.
	 */
	private int amount;

	public String getExInfo() {
		return exInfo;
	}

	public void setExInfo(String exInfo) {
		this.exInfo = exInfo;
	}

	public String getKeyVersion() {
		return keyVersion;
	}

	public void setKeyVersion(String keyVersion) {
		this.keyVersion = keyVersion;
	}

	public String getMac1() {
		return mac1;
	}

	/**
	 * Stores MAC1 as given; its length and hex form are not checked.
	 */
	public void setMac1(String mac1) {
		this.mac1 = mac1;
	}

	public String getTradeSerial() {
		return tradeSerial;
	}

	public void setTradeSerial(String tradeSerial) {
		this.tradeSerial = tradeSerial;
	}

	public String getUserData() {
		return userData;
	}

	public void setUserData(String userData) {
		this.userData = userData;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}
}
