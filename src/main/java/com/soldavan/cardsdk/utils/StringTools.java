/*
 * Static helpers for hex text: packing ASCII hex digits into bytes and back, splitting strings and
 * byte arrays into fixed-size pieces, and padding or cutting strings to a width.
 */
package com.soldavan.cardsdk.utils;

public class StringTools {



    /**
     * 以每四个字符为一组，使用分隔符\t拼接成字符
     * @param str         需处理的字符
     * @return
     */
    public static String spacePerFour(String str){
        // Inserts a tab after each full group of four characters, so "abcdefghij" becomes "abcd",
        // tab, "efgh", tab, "ij". A shorter tail gets no tab.
        return str.replaceAll("(.{4})", "$1\t");
    }

    /**
     * 将ASCLL码字符串转换成BCD码字符串
     * @param ASCIIStr 待转换字符串的数组
     * @param nLen     待转换字符串的长度
     * @return
     */
    public static  byte[] ASCII_To_BCD(byte[] ASCIIStr, int nLen)
    {
        int iIndex = 0;

        // Two characters fill one byte, high nibble first. An odd nLen leaves the last low nibble
        // zero, so "1A3" with nLen 3 gives 0x1A, 0x30. ASCIIStr must hold at least nLen bytes.
        byte[] BCDStr = new byte[(nLen + 1) / 2];

        int  iStart = 0;
        int  iRet = 0;
        byte  ucHigh = 0;
        byte  ucLow = 0;

        for (iIndex = 0; iIndex < (nLen + 1) / 2; iIndex++)
        {
            ucHigh = asc_to_bcd(ASCIIStr[iStart++]);

            // Stops reading once nLen characters are used up, which is the odd-length case that
            // pads with zero.
            if (iStart >= nLen)
            {
                iRet = 0;
            }
            else
            {
                iRet = asc_to_bcd(ASCIIStr[iStart++]);
            }
            ucLow = (byte)iRet;
            BCDStr[iIndex] = (byte)((ucHigh << 4) + ucLow);
        }

        return BCDStr;
    }

    public static String bcd2Str(byte[] bytes) {
        char temp[] = new char[bytes.length * 2], val;
        for (int i = 0; i < bytes.length; i++) {
            // Masking before and after the shift keeps negative bytes from sign-extending. Each
            // nibble maps to 0-9 or A-F, so {0x1A, 0x30} gives "1A30".
            val = (char) (((bytes[i] & 0xf0) >> 4) & 0x0f);
            temp[i * 2] = (char) (val > 9 ? val + 'A' - 10 : val + '0');
            val = (char) (bytes[i] & 0x0f);
            temp[i * 2 + 1] = (char) (val > 9 ? val + 'A' - 10 : val + '0');
        }
        return new String(temp);
    }

    public static  byte asc_to_bcd(byte asc)
    {
        byte bcd;

        // Accepts hex digits in either case. Any other character is not checked and simply gives
        // asc minus 48.
        if ((asc >= '0') && (asc <= '9'))
            bcd = (byte)(asc - '0');
        else if ((asc >= 'A') && (asc <= 'F'))
            bcd = (byte)(asc - 'A' + 10);
        else if ((asc >= 'a') && (asc <= 'f'))
            bcd = (byte)(asc - 'a' + 10);
        else
            bcd = (byte)(asc - 48);

        return bcd;
    }
    /**
     * 将指定字符串src，以每subLen个字符分割，最后一段可能不足subLen个字符
     * @param src String
     * @param subLen int
     * @return String[]
     */
    public static String[] splitString(String src, int subLen){
        // 需要分割的次数
        int s = src.length() / subLen;
        int y = src.length() % subLen;
        // Adds one more piece when there is a remainder. "abcdefg" with subLen 3 gives s 2 and y
        // 1, so three pieces: "abc", "def", "g". An empty string gives an empty array, and subLen
        // 0 throws ArithmeticException.
        int arrLen = s + (y != 0 ? 1 : 0);
        String [] arr = new String[arrLen];
        for(int n = 0; n < arrLen; n++){
            if(n == (arrLen - 1) && y != 0){
                arr[n] = src.substring(n * subLen, (n * subLen) + y);
            }else{
                arr[n] = src.substring(n * subLen, (n * subLen) + subLen);
            }
        }
        return arr;
    }
    /**
     * 将指定byte数组，以每subLen个字节分割，最后一段不足subLen个字节时以0补齐
     * @param src byte[]
     * @param subLen int
     * @return byte[][]    分割后的各段
     */
    public static byte[][] splitArray(byte[] src, int subLen){
        int s = src.length / subLen;
        int y = src.length % subLen;
        int arrLen = s + (y != 0 ? 1 : 0);
        byte [][] arr = new byte[arrLen][];
        for(int n = 0; n < arrLen; n++){
            // Each piece is a fresh subLen-byte array, so the last one is zero-padded. Seven bytes
            // with subLen 3 give a final piece of one byte followed by two zeros.
            byte[] left = new byte[subLen];
            if(n == (arrLen - 1) && y != 0){
                System.arraycopy(src, n * subLen, left, 0, y);
            }else{
                System.arraycopy(src, n * subLen, left, 0, subLen);
            }
            arr[n] = left;
        }
        return arr;
    }
    /**
     * 解析字串
     * @param str String
     * @param width int
     * @param filler String
     * @param leftJustify boolean
     * @param isCutOff boolean
     * @return String
     */
    public static String parseStr(String str, int width, String filler, boolean leftJustify, boolean isCutOff){

        // Returns null unless str and filler are both present and filler is exactly one character.
        if(str == null || filler == null || filler.length() != 1){
            return null;
        }
        int len = str.length();
        if(width <= len){
            // With isCutOff the rightmost width characters are kept, so "12345" at width 3 gives
            // "345". Otherwise str is returned unchanged.
            return isCutOff ? str.substring(len - width, len) : str;
        }
        StringBuffer result = new StringBuffer();
        // leftJustify true puts the filler before str. "7" with width 3 and filler "0" gives "007"
        // when true and "700" when false.
        if(!leftJustify){
            result.append(str);
        }
        for(int i = 0; i < width - len; i++){
            result.append(filler);
        }
        if(leftJustify){
            result.append(str);
        }
        return result.toString();
    }
}
