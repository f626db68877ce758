/*
 * Converts between byte arrays and hexadecimal text. bytesToHex writes two uppercase digits per
 * byte, and hexToBytes reads digit pairs through hexCharValue, which accepts either letter case.
 */
package aldaria.etc.obu.util;

/**
 * 字节数组的二进制及十六进制等转换
 */

public class HexUtil {
	/**
	 * 用于建立十六进制字符的输出的大写字符数组
	 */
	final static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * 16进制char到解析成byte，非法字符返回-1
	 * 
	 * @param c
	 * @return
	 */
	private static byte hexCharValue(char c)
	{
		switch (c)
		{
		case '0':
			return 0;
		case '1':
			return 1;
		case '2':
			return 2;
		case '3':
			return 3;
		case '4':
			return 4;
		case '5':
			return 5;
		case '6':
			return 6;
		case '7':
			return 7;
		case '8':
			return 8;
		case '9':
			return 9;
		case 'a':
		case 'A':
			return 10;
		case 'b':
		case 'B':
			return 11;
		case 'c':
		case 'C':
			return 12;
		case 'd':
		case 'D':
			return 13;
		case 'e':
		case 'E':
			return 14;
		case 'f':
		case 'F':
			return 15;
		default:
			return -1;
		}
	}

	/**
	 * 字节数组到16进制字符串
	 * 
	 * @param data
	 * @return
	 */
	public static String bytesToHex(byte[] data) {
		String tmp = "";
		for (int i = 0; i < data.length; i++) {
			// 每个byte用两个十六进制字符表示，先高四位后低四位
			tmp = tmp + String.valueOf(hexDigits[(data[i]>> 4) & 0x0F]) + String.valueOf(hexDigits[data[i] & 0x0F]);
		}
		return tmp;
	}

	/**
	 * 十六进制字符串到字节数组
	 * 
	 * @param hex
	 * @return
	 */
	public static byte[] hexToBytes(String hex)
	{
		char[] chars = hex.toCharArray();
		byte[] data = new byte[chars.length / 2];
		for (int j = 0, i = 0; i < chars.length; i += 2, j++)
		{
			// Example: "1A" gives 1 * 16 + 10 = 26. An invalid digit adds -1 into the byte without
			// any error, and an odd-length string throws ArrayIndexOutOfBoundsException on its
			// last character.
			data[j] = (byte)(hexCharValue(chars[i]) * 16 + hexCharValue(chars[i + 1]));
		}
		return data;
	}

}
