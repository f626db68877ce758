package com.soldavan.cardsdk;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.SystemClock;
import android.text.TextUtils;
import com.soldavan.cardsdk.bean.CardBean;
import com.soldavan.cardsdk.biz.Response;
import com.soldavan.cardsdk.biz.SDKBussinessApi;
import com.soldavan.cardsdk.config.SDKResultCode;
import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.cardsdk.config.SysTestParams;
import com.soldavan.cardsdk.utils.SharedPrefUtil;
import com.soldavan.cardsdk.utils.StringTools;
import org.json.JSONException;
import org.json.JSONObject;

public class LuTongKa extends BaseCard implements SysConstant, SysTestParams, SDKResultCode {

	private int mCardType;
	private String mCardNO;
	private String mCardBalance;
	
	private String mLoadAmount;

	private Iso7816.Tag mTag = null;
	private IsoDep mIsoDep = null;
	private Logger logger=Logger.getLogger(LuTongKa.class);
	private int commMode_ = 0;
	
	private String mCardNOFromApp="";
	
	// 圈存：读卡、申请圈存、写卡、确认结果，以JSON返回结果
	@Override
	public synchronized String load(String cardparam, XLResponseHandlerInterface responseHandlerInterface) {
		int resultCode = 0;
		JSONObject jo = new JSONObject();
		
		String SW12="9000";
		String errdesc="";
		JSONObject subObj = new JSONObject();
		
		// When a new ETC API is set, it handles both the request and the confirm, and the reply
		// fields differ: data/syswasteid instead of plaindata/store_sn.
		boolean is_use_new_ETC=false;
		if(CardSDK.instance().getNewEtcApi()!=null)
		{
			is_use_new_ETC=true;
		}
		
		// Runs once. Every break jumps to the JSON assembly and disconnect below, so each error
		// path only sets resultCode, errdesc and SW12.
		do  	{
			JSONObject cardInfo = null;
			try {
				cardInfo = new JSONObject(cardparam);
			} catch (JSONException e) {
				e.printStackTrace();
				resultCode = -5031;
				errdesc="圈存参数不合法";
				break;
			}
			
			logger.setTagName("load");
			logger.i("圈存参数:%s", cardparam);
			//开始圈存流程
			String device_sn = cardInfo.optString("device_sn");
			String user_id = cardInfo.optString("user_id");
			String wastesn = cardInfo.optString("wastesn");
			mCardNOFromApp= cardInfo.optString("cardno");
			// A 20-character number from the app drops its first 4 characters so it can be
			// compared with mCardNO.substring(4).
			if( mCardNOFromApp.length()==20)
			{
				mCardNOFromApp=mCardNOFromApp.substring(4);
			}
			
			mLoadAmount = cardInfo.optString("loadamount");
			int load_amount_int=0;
	   		try {
	   			load_amount_int = Integer.parseInt(mLoadAmount);	
			} catch (NumberFormatException e) {
				resultCode = -5030;
				errdesc="圈存金额不合法";
				break;
			}		
			
			if(commMode_==0)
			{
				if((mIsoDep  == null) || (mTag == null) ){
					resultCode = -5014;
					errdesc = "不能识别的读卡器，请先设置读卡器标签";
					logger.e("mIsoDep or mTag is null, maybe the tag is not supported");
					break;
				}
			}
			
    		try {
				mTag.connect();
			} catch (Exception e1) {
				resultCode = -5034;
				if( mTag!=null && mTag.getID() == 0){
					errdesc = "请移开卡片重新贴置于NFC感应区";
				}else{
					errdesc = mTag.putCardTips();
				}
				logger.e("寻卡异常2");
				break;
			}
    		mTag.setType("0");
		   		
			//开始处理
			Iso7816.Response tmpRsp =  mTag.selectByID(DFI_PSE);
	    	if (!tmpRsp.isOkey()) {
				SW12 = tmpRsp.getSw12S();
				errdesc = SW12.equalsIgnoreCase("6A82")?"该卡无法识别，目前仅支持山东ETC卡充值圈存":("选择应用失败，请重试:"+SW12);
				errdesc=CheckNFCStatus2Desc(errdesc);
				resultCode = - 5002;
				break;
			} 
	    	responseHandlerInterface.sendStartMessage();
	    	
	    	//获取卡余额
    		int balanceoriginal=0;
	    	tmpRsp =  mTag.getBalance(true);
	    	if (tmpRsp.isOkey()) {
				balanceoriginal = parseBalance(tmpRsp);
				if(balanceoriginal<0)
				{
					resultCode=-5005;
					errdesc = "解析余额失败";
					SW12="9000";
					break;
				}
				this.mCardBalance=String.valueOf(balanceoriginal);
	    	}else
	    	{
				SW12 = tmpRsp.getSw12S();
				resultCode = -5006;
				errdesc = "查询余额失败";
				break;
	    	}

			//readbindary  获取usercard number,usertype
			tmpRsp =  mTag.readBinary(21);	
			if (!tmpRsp.isOkey()) {
				SW12 = tmpRsp.getSw12S();	
				logger.e("readBinary failed:%s",SW12);
				errdesc = "读取基本文件失败:"+SW12;
				resultCode = - 5003;
				break;
			}
			String userCardInfo=tmpRsp.toString();
			SW12 = tmpRsp.getSw12S();
			logger.e("readBinary ok:%s",SW12);
			// Hex-string offsets in the binary file: chars 16–18 are the card type byte, 18–20 the
			// PIN type and 20–40 the 20-digit card number.
			String pin_type=userCardInfo.substring(18,20);
			pin_type = StringTools.bcd2Str(pin_type.getBytes()).substring(1, 2);
			
			mCardType=Integer.parseInt(userCardInfo.substring(16,18),16);
			mCardNO=userCardInfo.substring(20,40);
			
			if(!mCardNO.startsWith("37"))
			{
				resultCode = - 5013;
				errdesc = "该卡无法识别，目前仅支持山东ETC卡充值圈存";
				logger.e("该卡无法识别，目前仅支持山东ETC卡充值圈存:%s",mCardNO);
				break;
			}
			String cardnoFromcard=mCardNO.substring(4);
			if(!cardnoFromcard.equals(mCardNOFromApp))
			{
				resultCode = - 5010;
				errdesc = "圈存卡号不一致";
				logger.e("圈存卡号不一致,之前卡号:%s,现在卡号:%s",mCardNOFromApp,cardnoFromcard);				
				break;
			}
			//PIN校验：pin_type为1校验旧的PIN，为4校验新的PIN
			if(pin_type.equals("1"))
			{
				tmpRsp = mTag.verify_old();
				if (!tmpRsp.isOkey()) {
					SW12 = tmpRsp.getSw12S();
					logger.e("verify pin failed:%s",SW12);
					short sw=tmpRsp.getSw12();
					// A status of 63Cx carries the remaining tries in its low nibble, so 63C2
					// reports 2 chances left.
					if((sw&0xFFF0)==0x63C0 ){ 
						sw&=0x000F;
						errdesc = String.format("PIN校验失败,剩余%d次机会", sw);
					}else
					{
						if(SW12.equals("6983"))
						{
							errdesc = "PIN被锁定，无法圈存，请尽快联系客服";
						}else
						{
							errdesc = "PIN校验失败，请联系客服:"+SW12;
						}
					}
					resultCode=-5011;
					break;
				}
	    			
			}else if(pin_type.equals("4"))
			{
				tmpRsp = mTag.verify1();
				if (!tmpRsp.isOkey()) {
					SW12 = tmpRsp.getSw12S();
					logger.e("verify pin failed:%s",SW12);
					short sw=tmpRsp.getSw12();
					if((sw&0xFFF0)==0x63C0 ){ 
						sw&=0x000F;
						errdesc = String.format("PIN校验失败,剩余%d次机会", sw);
					}else
					{
						if(SW12.equals("6983"))
						{
							errdesc = "PIN被锁定，无法圈存，请尽快联系客服";
						}else
						{
							errdesc = "PIN校验失败，请联系客服:"+SW12;
						}
					}
					resultCode=-5011;
					break;
				}
			}
    			
	    	//初始化圈存
			CardSDK.instance().getTermID();
			// The amount is sent as hex in an 8-character field, so 100 becomes hex "64".
			String mCardBalanceSet = Util.parseStr(String.format("%02X",load_amount_int), 8, "0", true, true);
			// Keeps only the last 12 characters, so a 16-character serial loses its first 4.
			String device_sn_short = device_sn.length()>12 ? device_sn.substring(device_sn.length()-12, device_sn.length()) : device_sn;
			tmpRsp = mTag.initLoad(mCardBalanceSet, device_sn_short);
	    			
			if(!tmpRsp.isOkey()){
				SW12 = tmpRsp.getSw12S();
				logger.e("card int load failed:%s",SW12);
				errdesc = "圈存初始化失败:"+SW12;
				resultCode=-5012;
				break;
			}
	    	String initload_mac = tmpRsp.toString();
	    	int length=initload_mac.length();
	    	logger.e("圈存初始化结果:%s",initload_mac);
	    	
	        CardBean cb =new CardBean();
	        // Fields are counted back from the end: balance at -36..-28, online serial at
	        // -28..-24, random at -20..-12 and MAC1 at -12..-4. The last 4 characters are the SW,
	        // so the reply needs at least 36 characters.
	        int balance=Integer.parseInt(initload_mac.substring(length-36, length-28), 16);
	        // The balance becomes a 10-digit decimal string, so 1234 gives "0000001234".
	        String str3 = String.format("%010d",balance);
	        cb.setCardBalance(str3);
	        String onlineserial=initload_mac.substring(length-28, length-24);
	        cb.setonlineSN(onlineserial);
	        
	        // The 8-character card random is left-padded with "0000" to 16 characters.
	        cb.setCardRandom("0000"+initload_mac.substring(initload_mac.length()-20, initload_mac.length()-12));
	        
	        cb.setMAC1(initload_mac.substring(initload_mac.length()-12, initload_mac.length()-4));
	        cb.setAppWasteSN(wastesn);
    		cb.setCardNo(mCardNO);
    		cb.setCardType("01");
    		
    		cb.setDevice_sn(device_sn);
    		cb.setUser_id(user_id);
    		cb.setToken(SharedPrefUtil.getString("authtoken"));    		
    		cb.setLoadAmount(Util.parseStr(String.valueOf(load_amount_int), 10, "0", true, true));
    		
    		logger.i("圈存请求参数:%s",cb.toPrintString());

    		try{
    			String responseStr = "";
    			// If the request throws, this code remains, and the confirm step then marks the
    			// TAC 33333333.
    			resultCode=3001; //申请阶段出错时的结果码
    			if(is_use_new_ETC)
    			{
    				responseStr = CardSDK.instance().getNewEtcApi().etcLoadRequest(cb);
    			}else
    			{	
    				responseStr = SDKBussinessApi.instance().cardLoadApply(cb);
    			}
				JSONObject respObject = new JSONObject(responseStr);
				String code = respObject.optString("code", "999999");
				
				subObj.put("code",code);
				String errmsg = respObject.optString("errmsg", "deault");
				subObj.put("errmsg", errmsg);
				if(code.equals("000000"))
				{
					JSONObject dataObject = null;
					String syswasteid="";
					String loadTime="";
					String mac2="";
					if(is_use_new_ETC)
					{
						dataObject = respObject.optJSONObject("data");
						syswasteid=dataObject.optString("syswasteid");
					}else
					{
						dataObject = respObject.optJSONObject("plaindata");
						syswasteid=dataObject.optString("store_sn");					
					}
					
					mac2 = dataObject.optString("mac2");
					loadTime = dataObject.optString("store_time");
					cb.setMAC2(mac2);
					cb.setSysWasteSN(syswasteid);
					cb.setLoadTime(loadTime);
					// From here, a failure means the card write may have happened, so the confirm
					// step runs handleLoadFailed again with TAC 30000003.
					resultCode=3003; //写卡阶段出错时的结果码
					
					//执行圈存指令
	    			str3="66666666";
	    			tmpRsp=mTag.load(loadTime, mac2);
	    			 if(!tmpRsp.isOkey()){
	     				SW12 = tmpRsp.getSw12S();

	     				cb.setFlag("1");
	     				logger.e("圈存失败，进入异常处理流程：%s",SW12);
	     				// A 9302 status skips the recovery and reports -1 with TAC 11111111.
	     				if(SW12.equals("9302"))
	     				{
	     					resultCode = -1;
	     					cb.setTAC("11111111");
	     					errdesc = "";
	     				}else
	     				{
	     					resultCode = handleLoadFailed(cb, SW12,balanceoriginal,load_amount_int, "11111111", onlineserial, mCardNOFromApp,responseHandlerInterface);
	     					
		     				if( resultCode== 0)
		     				{
		     					errdesc="load success";
		     					logger.e("圈存异常处理结束:%d",resultCode);
		     				}else
		     				{
	     						logger.e("card maybe load failed:%s",SW12);
		     					if(resultCode==9406)
		     					{
		     						errdesc = "圈存失败:"+SW12+"(9406)";
		     					}else
		     					{
		     						errdesc="圈存失败:"+SW12;
		     					}
		     					
	    						cb.setTAC("FFFFFFFF");
		     				}
	     				}

		     			if(resultCode!=0)
		     			{
		     				reportError(String.valueOf( SW12+":"+cb.toPrintString()));
		     			}
	     			} else{
	     				//核对写卡后的余额
	     				resultCode=0;
	     				int balanceAfter = parseBalance(mTag.getBalance(true));
	     				// A balance of zero or less cannot be checked, so the outcome is marked
	     				// uncertain (5000).
	     				if(balanceAfter>0)
	     				{
	     					int balanceExpected = balanceoriginal + load_amount_int;
	     					if(balanceAfter==balanceExpected)
	     					{
	     						logger.i("卡片余增加,%d:%d,圈存成功", balanceoriginal, balanceExpected);
	     						cb.setCardBalance(String.format("%010d", balanceAfter));
	     					}else if(balanceAfter==balanceoriginal)
	     					{
	     						logger.e("查询余额并未增加：%d--%d", balanceoriginal, balanceoriginal);
	     						resultCode=5000;
	     					}
			     			//获取圈存返回的TAC
	     					try {
	     						str3 = tmpRsp.toStringNoSW();
	     						// The TAC must be exactly 8 characters. Anything else makes the
	     						// result uncertain.
	     						if(TextUtils.isEmpty(str3) || str3.length() != 8){
	     							resultCode=5000;
	     						}
	     					} catch (Exception e) {
	     						str3 = "55555555";
	     						resultCode=5000;
	     					}
	     				}else
	     				{
	     					resultCode=5000;
	     				}
		     			cb.setFlag("0");
		     			cb.setTAC(str3);
		     			errdesc="success";
	    			}
	     			
				} else if(code.equals("000010")) {
					errdesc = String.format("圈存申请失败：%s(%s)", errmsg,code);
					resultCode = - 5033;
					break;
				}else	{
					errdesc = String.format("圈存申请失败：%s(%s)", errmsg,code);
					resultCode = - 5018;
					break;
				}
			}catch (MyException me) {
				me.printStackTrace();
				errdesc=me.getMessage();
				reportError(errdesc+":"+cb.toPrintString());
			} catch (JSONException e) {
				e.printStackTrace();
				errdesc="解析圈存申请结果异常";
			}catch (Exception e) {
	
				errdesc="写卡异常:"+e.getMessage();
				reportError(errdesc+":"+e.getMessage());
			}
			
			// 5000 means the card state is unknown. No confirm is sent, and the user is told to
			// contact support.
			if(resultCode!=5000){
				logger.i("圈存结果确定:%d",resultCode);
				// Allows at most two confirm attempts, with waits of 1 s and then 2 s. The
				// progress message shows the attempt as 1 or 2.
				int wait_count=2;
				String onlineResponse=null;
				String sync_result="失败";
				if(resultCode==0) {
		    		sync_result="成功";
		    		errdesc="圈存成功";
		    	}else
		    	{
		    		if(resultCode==3001)
		    		{
		    			cb.setTAC("33333333");
		    		}else if(resultCode==3003)
		    		{
		    			cb.setTAC("30000003");
		    			try {
		    				resultCode = handleLoadFailed(cb, SW12, balanceoriginal, load_amount_int, "30000003", onlineserial, mCardNOFromApp, responseHandlerInterface);
		    			} catch (MyException e) {
		    				e.printStackTrace();
		    				// If recovery itself fails, the outcome cannot be known, so it becomes
		    				// 5000.
		    				resultCode=5000;
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    				resultCode=5000;
		    			}
		    			if(resultCode==0)
		    			{
		    				errdesc="load success2";
		    				logger.e("圈存异常处理结束2:%d",resultCode);
		    			}else
		    			{
		    				logger.e("card maybe load failed:%s",SW12);
		    				errdesc = resultCode==9406 ? "圈存失败:"+SW12+"(9406)" : "圈存失败:"+SW12;
		    				cb.setTAC("30000005");
		    			}
		    		}
		    		//重新读取卡余额
		    		try {
		    			Iso7816.Response balanceRsp = mTag.getBalance(true);
		    			if(balanceRsp.isOkey())
		    			{
		    				int balanceNow = parseBalance(balanceRsp);
		    				if(balanceNow>=0)
		    				{
		    					cb.setCardBalance(String.format("%010d", balanceNow));
		    				}
		    			}
		    		} catch (Exception e) {
		    		}
		    	}
				do
				{
					// After recovery, resultCode may be 5000 here. The old API then sends nothing,
					// while the new API still confirms with 5000.
					if(resultCode!=5000){
						responseHandlerInterface.sendPrgressMessage(160, String.format("正在同步写卡%s信息(%d)",sync_result,(3-wait_count)));
					}					
					try{
						if(is_use_new_ETC){					
							onlineResponse=CardSDK.instance().getNewEtcApi().etcLoadConfirm(resultCode, cb);
						}else{
							// 同步最终圈存结果
							if(resultCode==0 || resultCode==5000){
							}else{
								reportError("正在上送圈存确认失败"+(3-wait_count)+":"+cb.toPrintString());
							}

							if(resultCode!=5000){
								onlineResponse = SDKBussinessApi.instance().cardLoadValidation(resultCode, cb);
							}
							// The old API leaves after one attempt unless the call throws.
							break;
					    }
					}catch(MyException e)
					{
						try {
							// Keeps the result locally when the online confirm fails.
							SDKBussinessApi.instance().saveLoadRequest(cb);// 本地保存结果
						} catch (MyException e1) {
							e1.printStackTrace();
						}										
						logger.e("圈存确认异常：%s",e.getMessage());
						reportError("圈存确认异常"+(3-wait_count)+e.getMessage()+":"+cb.toPrintString());						
					}catch(Exception e)
					{
						try {
							SDKBussinessApi.instance().saveLoadRequest(cb);// 本地保存结果
						} catch (MyException e1) {
							e1.printStackTrace();
						}
						logger.e("圈存确认异常：%s",e.getMessage());						
					}
					
				    SystemClock.sleep(1000*(3-wait_count));
				    wait_count-=1;
				}while(wait_count>0 && resultCode!=0)	;
				if(!TextUtils.isEmpty(onlineResponse))
				{
		    		logger.e("圈存确认结果：%s", onlineResponse);
					try {
	    				JSONObject responseJson = new JSONObject(onlineResponse);								
						String code = responseJson.optString("code", "999999");
	    				subObj.put("code",code);					
	    				subObj.put("balance", cb.getCardBalance());
	    				String errdesc2 = responseJson.optString("errmsg", "deault");
	    				subObj.put("errmsg", errdesc2);
					} catch (JSONException e2) {
						e2.printStackTrace();
						try {
							subObj.put("code","999009");
							subObj.put("balance", cb.getCardBalance());
							subObj.put("errmsg", errdesc);
						} catch (JSONException e) {
						}
					}
				}else
				{
					try {
						// 999008 means no confirm reply arrived. 999009 above means the reply
						// could not be parsed.
						subObj.put("code","999008");
						subObj.put("balance", cb.getCardBalance());
						subObj.put("errmsg", errdesc);
					} catch (JSONException e) {
					}
				}
			}
			else
			{
				errdesc="圈存结果异常，请及时联系客服处理";
				logger.i("圈存结果异常，请及时联系客服处理");
				break;
			}
			
		} while(false);
		
		try {
			jo.put("result", resultCode);
			subObj.put("status", SW12);
			jo.put("data", subObj);
			jo.put("desc", errdesc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after every break too, so the tag is released on all exits.
		if(mTag!=null){
			mTag.disconnect();
		}
		
		return jo.toString();
	}
	
}
