package com.soldavan.cardsdk;
import android.nfc.tech.IsoDep;
import android.util.Log;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.config.SDKResultCode;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.config.SysTestParams;
import com.soldavan.cardsdk.utils.StringTools;

import java.io.UnsupportedEncodingException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public card operation connects, exchanges APDUs, returns JSON with result and desc (plus
 * data where it has any), and calls disconnect before each return.
 */
public class LuTongKa extends BaseCard implements SysConstant, SysTestParams, SDKResultCode {
	
    private Iso7816.Tag mTag = null;
    private IsoDep mIsoDep = null;

	private String mCardNO;
	private int mCardType;
	private String mPlateNo;
	private String mCardBalance;

	private Logger logger = Logger.getLogger(LuTongKa.class);
	
	private int commMode_ = 0;//通讯方式
	
	
	@Override
	public String queryPipeState() {

		JSONObject json = new JSONObject();
		int result = 0;
		String resultDesc = "";
		String data = "";
		String selectResult = "";
		
		try {
			mTag.connect();
		} catch (MyException e2) {
			result = -5034;
			resultDesc = e2.getMessage();
			Log.e("connect card error:%s",e2.toString());
			logger.e("connect card error:%s",e2.getMessage());
			
			try {
				json.put("result", result);
				json.put("data", data);
				json.put("desc", resultDesc);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(mTag != null) {
				mTag.disconnect();
			}
			return json.toString();

		}
		
		mTag.setType("1");
		// Both pipe methods select 3F00 first. The read that follows returns -5046 if this select
		// is skipped or fails.
		byte[] selectRet = mTag.transceive(Util.HexStringToByteArray("00A40000023F00"));
		Iso7816.Response response = new Iso7816.Response(selectRet);
		if (response.isOkey()) {
			byte[] queryPipeRet = mTag.transceive(Util.HexStringToByteArray("00B081003F"));
			Iso7816.Response response1 = new Iso7816.Response(queryPipeRet);
			if(response1.isOkey()) {
				String ra = response1.toStringNoSW();
				result = 0;
				resultDesc = "读取成功!";
				// This is the same two-character field that updatePipeState compares against "02".
				data = ra.substring(52, 54);
			}else {
				selectResult = response1.getSw12S();
				result = -5046;
				resultDesc = "读取设备信息失败"+selectResult;
			}
		}else {
			selectResult = response.getSw12S();
			result = -5002;
			resultDesc = "选择3F00应用失败"+selectResult;
		}
		
		try {
			json.put("result", result);
			json.put("data", data);
			json.put("desc", resultDesc);

		} catch (JSONException e) {
			e.printStackTrace();
		}	
		if(mTag != null) {
			mTag.disconnect();
		}
		return json.toString();
	}
	
	@Override
	public String updatePipeState() {
		JSONObject json = new JSONObject();
		int result = 0;
		String resultDesc = "";
		
		try {
			mTag.connect();
		} catch (MyException e2) {
			result = -5034;
			resultDesc = e2.getMessage();
			Log.e("connect card error:%s",e2.toString());
			logger.e("connect card error:%s",e2.getMessage());
			
			try {
				json.put("result", result);
				json.put("desc", resultDesc);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(mTag != null) {
				mTag.disconnect();
			}
			return json.toString();

		}
		
		mTag.setType("1");
		byte[] selectRet = mTag.transceive(Util.HexStringToByteArray("00A40000023F00"));
		Iso7816.Response response = new Iso7816.Response(selectRet);
		if (response.isOkey()) {
			byte[] queryPipeRet = mTag.transceive(Util.HexStringToByteArray("00B081003F"));
			Iso7816.Response response1 = new Iso7816.Response(queryPipeRet);
			if(response1.isOkey()) {
				String result_time = response1.toStringNoSW();
				// Activation is sent only when this field is "02", the pre-activated state. Any
				// other value returns -5051 without writing.
				if(result_time.substring(52, 54).equals("02")) {
					
					byte[] updatePileRet = mTag.transceive(Util.HexStringToByteArray("0059000001"));
					Iso7816.Response response2 = new Iso7816.Response(updatePileRet);
					if(response2.isOkey()) {
						result = 0;
						resultDesc = "设备激活成功!";
					}else {
						result = -5052;
						resultDesc = "设备激活失败"+response2.getSw12();
					}
					
				}else {
					result = -5051;
					resultDesc = "设备状态不是预激活状态!";
				}
			}else {
				result = -5046;
				resultDesc = "读取设备信息失败"+response1.getSw12S();
			}
		}else {
			result = -5002;
			resultDesc = "选择3F00应用失败"+response.getSw12S();
		}
		
		try {
			json.put("result", result);
			json.put("desc", resultDesc);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(mTag != null) {
			mTag.disconnect();
		}
		return json.toString();
	}
	
	/**
	 * 读卡
	 */
	@Override
	synchronized public String read() {
		logger.i("当前线程:%s", Thread.currentThread().getName());
	
		JSONObject json = new JSONObject();
		int result = 0;
		String desc = "";
		// "status" in the reply carries the last status word. It stays 6FFF when no command
		// reached the card.
		String sw12 = "6FFF";
		JSONObject dataObj=new JSONObject();
		
		// The null check runs only in mode 0. In any other mode, mTag.connect is called directly.
		if(commMode_ ==  0) {
			if(mIsoDep == null || mTag == null) {
				desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
				logger.e("read mIsoDep or mTag is null, maybe the tag is not supported");
				result = -5014;
				
				try {
					json.put("result", result);
					dataObj.put("status", sw12);
					json.put("data", dataObj);
					json.put("desc", desc);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(mTag != null) {
					mTag.disconnect();
				}
				return json.toString();
			}
		}
		
		try {
			mTag.connect();
		} catch (MyException e2) {
			result = -5034;
			desc = e2.getMessage();
			Log.e("connect card error:%s",e2.toString());
			logger.e("connect card error:%s",e2.getMessage());
			
			try {
				json.put("result", result);
				dataObj.put("status", sw12);
				json.put("data", dataObj);
				json.put("desc", desc);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(mTag != null) {
				mTag.disconnect();
			}
			return json.toString();

		}
	
		Iso7816.Response response = null;
		response = mTag.selectByID(DFI_PSE);
		if (response.isOkey()) {
			Iso7816.Response result_readbinary = mTag.readBinary(21);
			if (result_readbinary.isOkey()) {
				// 读基本信息
				String ra = result_readbinary.toString();
				sw12 = result_readbinary.getSw12S();
				logger.e("readBinary ok:%s,(%s)",ra,sw12);
				// ra is a hex string, so each byte takes two characters. The second character of
				// this converted value picks the PIN check below: "1" uses verify_old, "4" uses
				// verify1, and any other value skips PIN verification.
				String blackTest = StringTools.bcd2Str(ra.substring(18, 20).getBytes());
				String balanceTest = blackTest.substring(1, 2);
				
				//23: A卡 其他：B卡
				mCardType = Integer.parseInt(ra.substring(16, 18), 16);
				// A cards never send the balance query. Their balance is "0", and later onlinesn
				// is empty and initbalance is "0".
				if(mCardType == 23) { //A卡
					logger.i("这是一张鲁通A卡:%d",mCardType);
	            	mCardBalance = "0";
	            }else{
	            	
	            	//获取余额
	            	logger.i("这是一张鲁通B卡:%d",mCardType);
					response = mTag.getBalance(true);
					if (response.isOkey()) {
						sw12 = "9000";
						int card_original_balance = parseBalance(response);
						if (card_original_balance >= 0) {
							mCardBalance = String.valueOf(card_original_balance);							
						} else {
							sw12 = "9000";
							logger.e("parseBalance:%d,%s", -5005, response.getBytes());
							result = -5005;
							desc = "解析余额失败";

							try {
								json.put("result", result);
								dataObj.put("status", sw12);
								json.put("data", dataObj);
								json.put("desc", desc);

							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							if(mTag != null) {
								mTag.disconnect();
							}
							return json.toString();

						}	
					} else {
						result = -5006;
						desc = "查询余额失败";
						
						sw12 = response.getSw12S();
						try {
							json.put("result", result);
							dataObj.put("status", sw12);
							json.put("data", dataObj);
							json.put("desc", desc);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(mTag != null) {
								mTag.disconnect();
						}
						return json.toString();
					}
	            }
				// 10 bytes as 20 hex digits. The first 4 become cardnetid and the remaining 16
				// become cardno.
				mCardNO = ra.substring(20, 40);
											
				String enable_date = ra.substring(40,48);
				String expire_date = ra.substring(48,56);
				
				// Only card numbers starting with "37" are accepted. Any other card gets -5013
				// before the plate, PIN or initLoad steps run.
				if(!mCardNO.startsWith("37")) { //卡号以37开头的山东卡才受理
					logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s", mCardNO);
					desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
					result = -5013;
					
					try {
						json.put("result", result);
						dataObj.put("status", sw12);
						json.put("data", dataObj);
						json.put("desc", desc);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(mTag != null) {
						mTag.disconnect();
					}
					return json.toString();

				}
				
				// 12 bytes of plate text. Hex digits 80 to 82 are skipped, and the colour byte
				// follows them.
				String tempPlateNo = ra.substring(56, 80);
				String PlateColor = ra.substring(82, 84);
				
				// A field starting with FFFF counts as having no plate. Otherwise the bytes are
				// decoded as GBK and trimmed.
				if(tempPlateNo.substring(0, 4).equals("FFFF")) {
					mPlateNo = "";
				}else {
					try {
						mPlateNo = new String(Util.HexStringToByteArray(tempPlateNo), "GBK").trim();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						mPlateNo = "";
						logger.e("the car plate encode gbk exception:%s",e.getMessage());
					}
				}

				logger.e("车牌号:%s,(%s)",mPlateNo,tempPlateNo);
				
				String disbursed_serialno = "";
				String nonce = "";
		
				response = mTag.selectByID(DFI_PSE);
				boolean selectOkey = response.isOkey();
				// If this second select fails, both the PIN check and initLoad are skipped, and
				// the reply is built the same way as for a failed initLoad.
				if (selectOkey) {
					
					Iso7816.Response verifyCardRes = null;
					if(balanceTest.equals("1")) {
						//旧版本进行旧版本校验
						verifyCardRes = mTag.verify_old();
						if (!verifyCardRes.isOkey()) {
							sw12 = verifyCardRes.getSw12S();
							logger.e("verify pin failed:%s", sw12);
							short sw1 = verifyCardRes.getSw12();
							// In SW 63Cx, the low nibble x is the number of tries left, so 63C2
							// means two attempts remain.
							if ((sw1&0xfff0) == 0x63C0) {
								desc = String.format("PIN校验失败,剩余%d次机会", sw1&0x000f);
							} else if (sw12.equals("6983")) {
								desc = "PIN被锁定，无法圈存，请尽快联系客服";
							} else {
								desc = "PIN校验失败，请联系客服:"+sw12;
							}
							result = -5011;
							
							try {
								json.put("result", result);
								dataObj.put("status", sw12);
								json.put("data", dataObj);
								json.put("desc", desc);

							} catch (JSONException e) {
								e.printStackTrace();
							}
							if(mTag != null) {
								mTag.disconnect();
							}
							return json.toString();

						}
					}else if(balanceTest.equals("4")) {
						verifyCardRes = mTag.verify1();
						if (!verifyCardRes.isOkey()) {
							sw12 = verifyCardRes.getSw12S();
							logger.e("verify pin failed:%s", sw12);
							short sw1 = verifyCardRes.getSw12();
							if ((sw1&0xfff0) == 0x63C0) {
								desc = String.format("PIN校验失败,剩余%d次机会", sw1&0x000f);
							} else if (sw12.equals("6983")) {
								desc = "PIN被锁定，无法圈存，请尽快联系客服";
							} else {
								desc = "PIN校验失败，请联系客服:"+sw12;
							}
							result = -5011;
							
							try {
								json.put("result", result);
								dataObj.put("status", sw12);
								json.put("data", dataObj);
								json.put("desc", desc);

							} catch (JSONException e) {
								e.printStackTrace();
							}
							if(mTag != null) {
								mTag.disconnect();
							}
							return json.toString();

						}
					}
				
					logger.i("读卡初始化...");
					//读卡初始化
					String terminalNumber = CardSDK.instance().getTermID();
					String term_sn = "0";
					// term_sn is always built from "0". termType is the terminal ID taken from
					// CardSDK.
					term_sn = Util.parseStr(term_sn, 8, "0", true, true);
					String termType = terminalNumber;
					response = mTag.initLoad(term_sn, termType);
					// A failed initLoad is only logged and reported. read still returns result 0
					// and desc "OK", with onlinesn and initbalance left as empty strings.
					if (!response.isOkey()) {
						String loadSw12 = response.getSw12S();
						logger.e("card int load failed:%s", loadSw12);
						reportError(mCardNO+":读卡初始化失败:"+loadSw12);
					} else {
						if (mCardType == 23) { //A卡
							nonce = "";
							disbursed_serialno = "0";
						}else {
							nonce = response.toString();
							int nlen = nonce.length();
							logger.i("读卡初始化结果:%s",nonce);
							
							// The response is taken as a hex string. Its last 28 digits (14 bytes)
							// are skipped, the 8 digits before them become initbalance and the 4
							// digits after them feed onlinesn. For example, a 64-digit response
							// gives nlen 36: digits 28 to 36 are the balance and digits 36 to 40
							// are the counter.
							nlen -= 28;
							String answer = nonce.substring(nlen - 8, nlen);
							// The 8 hex digits are padded to ten decimal digits, so 0000C350
							// becomes 50000 and is written as 0000050000. parseInt with radix 16
							// accepts only values up to 7FFFFFFF.
							disbursed_serialno = String.format("%010d",Integer.parseInt(answer, 16));
							
							nonce = Util.parseStr(nonce.substring(nlen, nlen + 4), 10, "0", true, true);
							logger.i("读卡初始化卡内余额:%s，计数器：%s",disbursed_serialno,nonce);
						}
					}
				}
				try {
					dataObj.put("cardtype", mCardType);
					dataObj.put("cardnetid", mCardNO.substring(0, 4));
					dataObj.put("cardno", mCardNO.substring(4));
					dataObj.put("cardfullno", mCardNO);
					dataObj.put("vlp", mPlateNo);
					dataObj.put("balance", mCardBalance);				
					dataObj.put("onlinesn", nonce);
					dataObj.put("plateColor", Integer.parseInt(PlateColor, 16));
					dataObj.put("enable_date", enable_date);
					dataObj.put("expire_date", expire_date);
					dataObj.put("initbalance", disbursed_serialno);

					desc = "OK";

				} catch (JSONException e) {
					e.printStackTrace();
					logger.e("queryCardInfo build the dataObj exception:%s",e.getMessage());
					result = -5007;
					desc = "组装响应数据失败";
				} catch (Exception e) {
					e.printStackTrace();
					result = -5009;
					desc = "读卡异常";
				}
			}else {
				sw12 = result_readbinary.getSw12S();
				logger.e("readBinary failed:%s", sw12);
				result = -5003;
				desc = "读取基本信息文件失败:" + sw12;
				desc = CheckNFCStatus2Desc(desc);
			}
		} else {
			sw12 = response.getSw12S();
			logger.e("选择应用 失败:%s",sw12 );
			result = -5002;
			// 6A82 means the file was not found, so the card is reported as unsupported rather
			// than as a retryable failure.
			if (sw12.equalsIgnoreCase("6A82")) {
				desc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
			} else {
				desc = "选择应用失败,请重试:" + sw12;
			}
			desc = CheckNFCStatus2Desc(desc);
		}
		
		try {
			json.put("result", result);
			dataObj.put("status", sw12);
			json.put("data", dataObj);
			json.put("desc", desc);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(mTag != null) {
			mTag.disconnect();
		}
		return json.toString();
		
	}

	@Override
	public int seekCard(){
		
		if(mTag !=  null) {
			return mTag.seekCard();
		}else{
			logger.e("please set Tag first...");
		}
		
		 return -1;
	}
	
	@Override
	public int seekCard(int ttl,XLResponseHandlerInterface handler){
		
		if(mTag !=  null) {
			return mTag.seekCard(ttl,handler);
		}else{
			logger.e("please set Tag first...");
		}
		// The handler is sent a failure message as well as the -1 return value, so callers waiting
		// on the handler are still notified.
		Response res = new Response();
		res.setResult(-1);
		res.setDesc("please init tag first");
		handler.sendFailureMessage(res.toString());
		
		return -1;
	}
	
	@Override
	public int stopSeekCard(){
		
		if(mTag != null) {
			return mTag.stopSeekCard();
		}else{
			logger.e("please set Tag first...");
		}
		
		return -1;
	}
	
	@Override
	public Iso7816.Tag getTag() {
		return mTag;
	}
	
	@Override
	public int getTagID() {
		return mTag.getID();
	}
	//close function
	@Override
    public void disConnect(){
    		mTag.disconnect();
    }

}
