/*
 * Collects a result code, a description, an optional JSON data object and a random value, and
 * serializes them into a JSON string with the keys result, desc, data and random. The setters fill
 * this state. buildJsonRespString() writes it without random and toString() writes it with random.
 * The three-argument build ignores the state and uses only its arguments.
 */
package com.soldavan.cardsdk.biz;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
	
	/** http请求返回结果 */
	private static final String JK_RESP_RESULT = "result";
	/** http请求返回描述 */
	private static final String JK_RESP_DESC = "desc";
	/** 随机数 */
	private static final String JK_RESP_RANDOM = "random";
	/** 返回数据 */
	private static final String JK_RESP_DATA = "data";
	
	/** 平台返回结果，不存在则为-1 */
	private int mResult = -1;
	/** 平台返回信息，不存在则为空 */
	private String mDesc = "";
	/** 平台返回具体数据 */
	private JSONObject mDataJsonObj = null;
	/** 随机数 */
	private String mRandom = "";
	
	public void setRandom(String mRandom) {
		this.mRandom = mRandom;
	}

	public void setResult(int result) {
		this.mResult = result;
	}
	
	public void setDesc(String desc) {
		this.mDesc = desc;
	}
	
	public void setJsonData(JSONObject dataJsonObj) {
		this.mDataJsonObj = dataJsonObj;
	}
	
	/**
	 * If the text does not parse as a JSON object, the constructor throws before the assignment,
	 * so the previous data object stays in place.
	 */
	public void setJsonData(String jsonString) throws JSONException {
		this.mDataJsonObj = new JSONObject(jsonString);
	}
	
	/**
	 * 生成JsonString
	 */
	public String buildJsonRespString() {
		JSONObject respObj = new JSONObject();
		try {
			respObj.put(JK_RESP_RESULT, this.mResult);
			respObj.put(JK_RESP_DESC, this.mDesc);
			// org.json's put removes the key when the value is null, so when no data object is set
			// the output carries only result and desc.
			respObj.put(JK_RESP_DATA, mDataJsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return respObj.toString();
	}
	
	/**
	 * 生成JsonString
	 */
	public String buildJsonRespString(int result, String desc, JSONObject dataJsonObj) {
		JSONObject respObj = new JSONObject();
		try {
			respObj.put(JK_RESP_RESULT, result);
			respObj.put(JK_RESP_DESC, desc);
			respObj.put(JK_RESP_DATA, dataJsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return respObj.toString();
	}

	@Override
	public String toString() {
		JSONObject respObj = new JSONObject();
		try {
			respObj.put(JK_RESP_RESULT, this.mResult);
			respObj.put(JK_RESP_DESC, this.mDesc);
			respObj.put(JK_RESP_DATA, this.mDataJsonObj);
			respObj.put(JK_RESP_RANDOM, this.mRandom);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return respObj.toString();
	}
	
	
}
