/*
 * A plain holder for the OBU system information: seven String fields with getters and setters, no
 * validation, all null until set.
 */
package com.aldaria.etcble.data;

/**
 * The OBU system information (ESAM EF01).
 */
public class CardExtraInfo {

	/**
	 * The date is kept as a string, not a date type, so no format or range is enforced.
	 */
	private String date;

	private String flag;

	private String type;

	private String status;

	private String cardNo;

	/**
	 * detailA and detailB are stored side by side with no relation checked between them.
	 */
	private String detailA;

	private String detailB;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getDetailA() {
		return detailA;
	}

	public void setDetailA(String detailA) {
		this.detailA = detailA;
	}

	public String getDetailB() {
		return detailB;
	}

	public void setDetailB(String detailB) {
		this.detailB = detailB;
	}
}
