/*
 * A plain holder for one composite-file record: thirteen String fields, each with a getter and
 * setter that store and return the value with no parsing, checks or copying.
 */
package com.aldaria.etcble.data;

/**
 * One record of the card's composite file (0019).
 */
public class AppRecord {

	/**
	 * Every field starts null, and a getter returns null until its setter has run.
	 */
	private String appType;

	private String appVersion;

	private String appStatus;

	private String appName;

	private String appCode;

	private String label;

	private String priority;

	private String issuer;

	/**
	 * Kept as text like every field here, so a reader who needs a number must parse it and handle
	 * null.
	 */
	private String limit;

	private String flags;

	/**
	 * number and subNumber are independent fields; nothing here keeps them consistent.
	 */
	private String number;

	private String subNumber;

	private String state;

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppStatus() {
		return appStatus;
	}

	public void setAppStatus(String appStatus) {
		this.appStatus = appStatus;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getLimit() {
		return limit;
	}

	public void setLimit(String limit) {
		this.limit = limit;
	}

	public String getFlags() {
		return flags;
	}

	public void setFlags(String flags) {
		this.flags = flags;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getSubNumber() {
		return subNumber;
	}

	public void setSubNumber(String subNumber) {
		this.subNumber = subNumber;
	}

	public String getState() {
		return state;
	}

	/**
	 * Accepts null or any string; the last value set wins.
	 */
	public void setState(String state) {
		this.state = state;
	}
}
