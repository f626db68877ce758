/*
 * Static helpers that turn raw OBU and card bytes into display text: hex strings, timestamps and
 * dates, and Chinese labels for lane, card, vehicle, owner, user and usage codes. Most take a
 * byte, or a byte array with an offset or range, and return a new String, mapping codes they do
 * not know to a fallback label. The only call between methods is joinHexBytes using byteToHex.
 */
package aldaria.etc.obu.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ObuFormatter {

	public static byte combineNibbles(byte n1, byte n2)
	{
		// Each argument is the character code of one hex digit, parsed with Byte.decode; '1' and
		// 'A' give 0x10 ^ 0x0A = 0x1A. A non-hex character throws NumberFormatException.
		return (byte) ((byte)(Byte.decode("0x" + new String(new byte[] { n1 })) << 4) ^ Byte.decode("0x" + new String(new byte[] { n2 }))) ;
	}

	public static int currentDateNumber()
	{
		Calendar now = Calendar.getInstance();
		// Packs the local date as the decimal number YYYYMMDD; Calendar months start at 0, so
		// January adds 1 * 100, not 0.
		return (now.get(Calendar.YEAR) * 10000) + ((now.get(Calendar.MONTH)+1) * 100) + (now.get(Calendar.DAY_OF_MONTH));	
	}

	public static String laneTypeName(byte laneType)
	{
		// Only codes 1 to 6 have labels; every other value falls to the default.
		switch (laneType) {
		case 1:
			return "封闭MTC入口";
		case 2:
			return "封闭MTC出口";
		case 3:
			return "封闭ETC入口";
		case 4:
			return "封闭ETC出口";
		case 5:
			return "MTC开放式";
		case 6:
			return "ETC开放式";
		default:
			return "其它类型";
		}

	}


	public static ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);



	public static String formatUnixTime(final String unixTime){
		// The input is decimal seconds since the epoch, and times 1000 gives the milliseconds Date
		// expects; non-numeric text throws NumberFormatException. Output uses the default time
		// zone.
		Long timestamp = Long.parseLong(unixTime) * 1000;
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(timestamp));

		return date;

	}

	public static String formatFileTime(final String unixTime,int format){
		Long timestamp = Long.parseLong(unixTime) * 1000;
		String date="";
		// Only format 0 is handled, giving an underscore-separated stamp; any other value returns
		// the empty string.
		switch (format) {
		case 0:
			date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new java.util.Date(timestamp));
			break;

		default:
			break;
		}


		return date;

	}

	public static String colorName(byte[] b, int start){

		String size="";
		for (int i = 0; i < 2; i++) {
			// Each byte is written in hex without padding and the two results are joined, so bytes
			// 0x00 and 0x03 give "03" (white), while 0x10 gives "010" and a negative byte gives a
			// minus sign, and neither matches any case.
			size += Integer.toString(b[start + i], 16);
		}
		String name = "非法";
		switch (size) {
		case "00":
			name = "蓝色";
			break;
		case "01":
			name = "黄色";

			break;
		case "02":
			name = "黑色";
			break;
		case "03":
			name = "白色";
			break;
		case "04":
			name = "出厂默认";
			break;

		default:
			break;
		}
		return name;
	}

	public static String formatTimestamp(final byte[] bArr, int len, int start, int end){
		// Reads four bytes from start as a big-endian unsigned count of seconds, e.g. 00 00 00 3C
		// is 60.
		long timestamp = (long) (bArr[start + 0] & 0xff)<<24 
				| (long) (bArr[start + 1] & 0xff)<<16 
				| (long) (bArr[start + 2] & 0xff)<<8 
				| (bArr[start + 3] & 0xff);
		// %tF %<tT prints date then time from the same argument (the < reuses it), as yyyy-MM-dd
		// HH:mm:ss in the default time zone.
		return String.format("%tF %<tT",timestamp * 1000);
	}




	public static String joinHexBytes(final byte[] bytes,int len, int start, int end, String seperator)
	{
		String ret = "";

		// Any negative bound, or start past end, or either past len, returns the empty string
		// instead of indexing out of range.
		if(start < 0 || end < 0 || len < 0 || start > end || start > len || end > len)
			return ret;

		for(int ii = start; ii < end; ++ii) {
			if(ii != 0)
				ret = ret + seperator;
			ret = ret + byteToHex(bytes[ii]);
		}

		return ret;
	}

	public static String byteToHex(final byte b) {
		int val = b;

		String ret = "";

		// Negative bytes plus 256 land in 128..255 and already have two digits; 0..15 gets a
		// leading zero, so -1 gives "ff" and 10 gives "0a".
		if(val < 0)
		{
			val = val + 256;
		}
		else if(val < 16)
		{
			ret = ret +  "".concat("0");
		}
		ret = ret + Integer.toString(val, 16);
		return ret;
	}

	public static void logAppVersion(Context context){
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			String version = pi.versionName;
			int code = pi.versionCode;
			String pkname = pi.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}



	public static float bytesToFloat(byte [] b, int n)
	{
		float ret = 0;

		for (int i = 0; i<n; i++) {

			// Always reads from index 0, big-endian: for n = 2 the first byte shifts by 8 and the
			// second by 0, so 0x01, 0x2C gives 256 + 44 = 300.0.
			int pow = (n-1) * 8 - i * 8;

			int v = b[i];
			if (v < 0)
				v=v+256;
			float single =  (float) (v << pow);

			ret = ret + single;
		}

		return ret;
	}
	public static String todayWithWeekday(){


		// The date part ends in two spaces so the weekday name that follows is set apart.
		String date=new SimpleDateFormat("yyyy年MM月dd日  ").format(new java.util.Date());

		Calendar cal = Calendar.getInstance();
		// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so minus 1 gives 0 for Sunday, which shares
		// the default branch below.
		int weekDay = cal.get(Calendar.DAY_OF_WEEK) - 1;

		switch (weekDay) {
		case 1:
			date+="星期一";
			break;
		case 2:
			date+="星期二";
			break;
		case 3:
			date+="星期三";
			break;
		case 4:
			date+="星期四";
			break;
		case 5:
			date+="星期五";
			break;
		case 6:
			date+="星期六";
			break;
		case 0:
		default:
			date+="星期日";
			break;
		}

		return date;
	}



	public static int bytesToScaledInt(byte [] b, int n)
	{
		float ret = 0;

		for (int i = 0; i<n; i++) {

			int pow = (n-1) * 8 - i * 8;
			int v = b[i];
			if (v < 0)
				v=v+256;
			float single =  (float) (v << pow);

			ret = ret + single;
		}

		// Same big-endian sum as bytesToFloat, then times 100 and truncated, so bytes 0x01, 0x2C
		// give 30000.
		return (int) (ret * 100);
	}

	public static String cardTypeName(byte cardtype){

		String cardname = "其它类型";

		// The (byte) casts let each constant match the signed byte; unknown types keep the default
		// label.
		switch (cardtype) {
		case (byte)0x00:
			cardname = "正常通行卡";
			break;
		case (byte)0x01:
			cardname = "测试通行卡";
			break;

		case (byte)0x02:
			cardname = "预编码通行卡";
			break;
		case (byte)0x03:
			cardname = "公务卡";
			break;
		case (byte)0x04:
			cardname = "预付卡";
			break;
		case (byte)0x05:
			cardname = "ETC电子标签";
			break;
		case (byte)0x15:
			cardname = "年／月票卡";
			break;
		case (byte)0x16:
			cardname = "ETC储值卡";
			break;
		case (byte)0x17:
			cardname = "ETC记账卡";
			break;
		case (byte)0x18:
			cardname = "PSAM卡";
			break;
		case (byte)0x19:
			cardname = "ISAM卡";
			break;
		case (byte)0x1A:
			cardname = "ETC公务卡";
			break;
		case (byte)0x33:
			cardname = "收费员工作卡";
			break;
		case (byte)0x34:
			cardname = "值班员工作卡";
			break;
		case (byte)0x35:
			cardname = "维修员工作卡";
			break;
		case (byte)0x36:
			cardname = "维护员工作卡";
			break;
		case (byte)0x37:
			cardname = "高级维护员卡";
			break;

		default:
			break;
		}

		return cardname;

	}

	public static String userClassName(byte userClass){
		String usertype="";
		// Only 0, 6 and 7 are named; all other classes get the generic label.
		switch (userClass) {
		case 0:
			usertype="普通用户";
			break;
		case 6:
			usertype="鲁通C卡全免用户";
			break;
		case 7:
			usertype="鲁通C卡区间用户";
			break;
		default:
			usertype="其它类型";
			break;
		}

		return usertype;


	}

	public static String activationStatus(byte active){

		String status="未激活或已拆卸";
		// Only 0x01 reports activated; 0xFF and every other value keep the
		// not-activated-or-removed label.
		switch (active) {
		case (byte)(0x01):
			status="已激活";
			break;
		case (byte)(0xFF):
			status="未激活或已拆卸";
			break;
		default:
			break;
		}

		return status;

	}

	public static String cardOwnerType(byte type){
		String owner = "非法";
		// Only 0xFF, 0x00 and 0x01 have labels; any other byte keeps the invalid label.
		switch (type) {
		case (byte)0xFF:
			owner = "出厂默认";
			break;
		case (byte)0x00:
			owner = "公务车车卡绑定用户";
			break;
		case (byte)0x01:
			owner = "商业运营车辆车卡绑定用户";
			break;
		default:
			break;
		}

		return owner;
	}

	public static String vehicleClassName(byte vehicleclass){

		String classname = "非法";
		// Classes 0x01 to 0x0D and the factory value 0xFF are named; anything else stays invalid.
		switch (vehicleclass) {
		case (byte) 0xFF:
			classname = "出厂默认";
			break;
		case (byte)0x01:
			classname = "一类车";
			break;
		case (byte)0x02:
			classname = "二类车";
			break;
		case (byte)0x03:
			classname = "三类车";
			break;
		case (byte)0x04:
			classname = "四类车";
			break;
		case (byte)0x05:
			classname = "五类车";
			break;
		case (byte)0x06:
			classname = "六类车";
			break;
		case (byte)0x07:
			classname = "七类车";
			break;
		case (byte)0x08:
			classname = "八类车";
			break;
		case (byte)0x09:
			classname = "九类车";
			break;
		case (byte)0x0A:
			classname = "十类车";
			break;
		case (byte)0x0B:
			classname = "十一类车";
			break;
		case (byte)0x0C:
			classname = "十二类车";
			break;
		case (byte)0x0D:
			classname = "十三类车";
			break;

		default:
			break;
		}

		return classname;
	}

	public static String decodeGbkString(byte[] temp, int len, int start, int end) 
	{ 

		String ret = "";

		// Copies temp[start] up to but not including temp[end]; end below start throws
		// NegativeArraySizeException.
		byte[] strBytes = new byte[end - start];

		for (int i=0; i<strBytes.length; i++) {
			strBytes[i] = temp[start + i];
		} 

		try { 
			// Decodes the copy as GBK; if that charset is unsupported the stack trace prints and
			// the empty string is returned.
			ret = new String(strBytes, "GBK"); 
		} catch (UnsupportedEncodingException e) { 
			e.printStackTrace(); 
		} 

		return ret; 
	} 



	public static String bytesToHexString(byte[] bytes, int n){

		String ret = "";

		// Converts the first n bytes like byteToHex with no separator, so 0x0A, 0xFF gives "0aff".
		for(int j=0; j<n; j++){
			int v = bytes[j];
			if(v < 0){
				v=v+256;
			}else if(v < 16){
				ret = ret + "".concat("0");
			}
			ret = ret + Integer.toString(v, 16);
		}
		return ret;
	}
	public static String describeUsageType(byte n){

		String des="";
		// The high nibble selects the usage and the low nibble the vehicle type; a negative byte
		// shifts to a negative value, so 0xF3 falls to the default.
		byte usage = (byte) (n >> 4);
		byte area = (byte) (n&0x0f);
		// The low nibble is read only when the usage is 0: 0x0B gives usage 0, area 11, "货1",
		// while 0x20 gives usage 2 whatever the area.
		switch (usage) {
		case 0:
			switch (area) {
			case 1:
				des="客1";


				break;
			case 2:
				des="客2";

				break;
			case 3:
				des="客3";

				break;
			case 4:
				des="客4";

				break;
			case 5:
				des="集1";

				break;
			case 6:
				des="集2";

				break;
			case 10:
				des="货车";

				break;
			case 11:
				des="货1";

				break;
			case 12:
				des="货2";

				break;
			case 13:
				des="货3";

				break;
			case 14:
				des="货4";

				break;
			case 15:
				des="货5";

				break;
			default:
				des="其它类型";
				break;
			}
			break;
		case 1:
			des="联合收割";
			break;
		case 2:
			des="防汛";
			break;
		case 3:
			des="防火";
			break;
		case 4:
			des="救灾";
			break;
		case 5:
			des="临时免费";
			break;
		case 7:
			des="电煤";
			break;
		default:
			des="其它类型";
			break;
		}


		return des;

	}
}
