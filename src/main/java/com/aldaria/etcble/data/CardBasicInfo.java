/*
 * A plain holder for the card holder record: five String fields with getters and setters that
 * store values unchanged and default to null.
 */
package com.aldaria.etcble.data;

/**
 * The card holder record (0016).
 */
public class CardBasicInfo {

	private String cardType;

	private String cardVersion;

	private String name;

	/**
	 * Kept separately from name; nothing here derives one from the other.
	 */
	private String englishName;

	/**
	 * Status is text, not a number, so any comparison with it is a string comparison.
	 */
	private String cardStatus;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEnglishName() {
		return englishName;
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}

	public String getCardStatus() {
		return cardStatus;
	}

	public void setCardStatus(String cardStatus) {
		this.cardStatus = cardStatus;
	}
}
