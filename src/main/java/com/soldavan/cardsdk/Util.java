/*
 * Static helpers for a card SDK that convert between ints, bytes and hex text, pad strings, check
 * arguments, and format or compare timestamps. The byte helpers put the most significant byte
 * first (big-endian), except the methods whose names end in R, which walk the bytes in reverse.
 * Many of the hex and date helpers catch every exception, print the stack trace and return a
 * fallback ("", null or false) instead of throwing, so callers must check for these values. The
 * date helpers build a new SimpleDateFormat on each call and use the device's default time zone
 * and locale.
 */
package com.soldavan.cardsdk;

import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Util {

    /**
     * Upper-case digit table indexed by a nibble from 0 to 15, used by toHexString and
     * toHexStringR.
     */
    private static final char[] HEX = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private Util() {

    }

    /**
     * Splits i into four bytes, most significant first; the unsigned shifts keep the bit pattern
     * of negative values, so 0x01020304 gives {1, 2, 3, 4} and -1 gives four 0xFF bytes.
     */
    public static byte[] toBytes(int i) {
        return new byte[]{(byte) ((i >>> 24) & 0xff),
                (byte) ((i >>> 16) & 0xff),
                (byte) ((i >>> 8) & 0xff),
                (byte) ((i) & 0xff)};
    }

    /**
     * Reads len bytes from off as a big-endian unsigned value, and masking with 0xff stops each
     * byte from sign-extending. With len over 4 the earliest bytes are shifted out, and len 0
     * yields 0. For example, {0x12, 0x34} read from 0 with len 2 gives 0x1234.
     */
    public static int toInt(byte[] bytes, int off, int len) {
        int ret = 0;
        for (int i = off; i < off + len; i++) {
            ret <<= 8;
            ret |= bytes[i] & 0xff;
        }
        return ret;
    }

    /**
     * Reads backwards from off toward index 0, so bytes[off] becomes the most significant byte.
     * For {0x34, 0x12} with off 1 and len 2, the loop takes 0x12 and then 0x34 and returns 0x1234.
     * The loop also stops at index 0, so asking for more than off + 1 bytes reads only off + 1 of
     * them.
     */
    public static int toIntR(byte[] bytes, int off, int len) {
        int ret = 0;
        for (int i = off; i >= 0 && len > 0; i--, len--) {
            ret <<= 8;
            ret |= bytes[i] & 0xff;
        }
        return ret;
    }

    /**
     * Varargs form of the big-endian read over the whole array, so toInt((byte) 0x01, (byte) 0xFF)
     * gives 0x01FF = 511.
     */
    public static int toInt(byte... bytes) {
        int ret = 0;
        for (byte b : bytes) {
            ret <<= 8;
            ret |= b & 0xff;
        }
        return ret;
    }

    /**
     * Emits two upper-case hex digits per byte in array order, high nibble first. Masking after
     * the shift keeps negative bytes in the range 0 to F, so (byte) 0xAB gives "AB". A len of zero
     * or less returns "" without touching the array.
     */
    public static String toHexString(byte[] b, int off, int len) {
        if (len <= 0) return "";
        char[] buf = new char[len * 2];
        for (int i = off, j = 0; i < off + len; i++) {
            buf[j++] = HEX[(b[i] >> 4) & 0x0f];
            buf[j++] = HEX[b[i] & 0x0f];
        }
        return new String(buf);
    }

    /**
     * Uses the same digits as toHexString but runs from the last byte back to off, so {0x12, 0x34}
     * gives "3412".
     */
    public static String toHexStringR(byte[] b, int off, int len) {
        char[] buf = new char[len * 2];
        for (int i = off + len - 1, j = 0; i >= off; i--) {
            buf[j++] = HEX[(b[i] >> 4) & 0x0f];
            buf[j++] = HEX[b[i] & 0x0f];
        }
        return new String(buf);
    }

    /**
     * Returns def when str is null, holds characters outside the radix, or overflows int, because
     * Integer.valueOf throws in each case. For example, ("1F", 16, 0) gives 31 and ("xyz", 10, -1)
     * gives -1.
     */
    public static int parseInt(String str, int radix, int def) {
        int i;
        try {
            i = Integer.valueOf(str, radix);
        } catch (Exception e) {
            i = def;
        }
        return i;
    }

    public static String toAmountString(final float v) {
        // Rounds to two decimals in the default locale, so 3.5f gives "3.50", and some locales use
        // a comma as the decimal separator.
        return String.format("%.2f", v);
    }

    /**
     * Hex-encodes the whole array in upper case. Masking v to 0 to 255 lets v >>> 4 index the high
     * digit. Any exception, such as one from a null array, is caught and "" is returned.
     */
    public static String ByteArrayToHexString(byte[] bytes) {
        try {
            final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
                'B', 'C', 'D', 'E', 'F'};
            char[] buf = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                buf[j * 2] = digits[v >>> 4];
                buf[j * 2 + 1] = digits[v & 0xF];
            }
            return new String(buf);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Encodes only the first lenth bytes. A lenth beyond the array's length throws inside the try
     * and yields "" rather than a partial string.
     */
    public static String ByteArrayToHexString(byte[] bytes, int lenth){
        try {
            final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
                    'B', 'C', 'D', 'E', 'F'};
            char[] buf = new char[lenth*2];
            for (int j = 0; j < lenth; j++) {
                int v = bytes[j] & 0xFF;
                buf[j * 2] = digits[v >>> 4];
                buf[j * 2 + 1] = digits[v & 0xF];
            }
            return new String(buf);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Encodes len bytes starting at startIndex. i walks the source while j counts output pairs, so
     * the output always starts at position 0 whatever startIndex is. Indices out of range produce
     * "".
     */
    public static String ByteArrayToHexString(byte[] bytes,int startIndex, int len) {
        try {
            final char[] digits = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
            };
            char[] buf = new char[len * 2];
            int j = 0;
            for (int i = startIndex; i < startIndex + len; i++,j++) {
                int v = bytes[i] & 0xFF;
                buf[j * 2] = digits[v >>> 4];
                buf[j * 2 + 1] = digits[v & 0xF];
            }
            return new String(buf);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Parses two hex characters per byte, high nibble first, so "0A1B" gives {0x0A, 0x1B}. Returns
     * null for null or empty input. It also returns null for input of odd length, because charAt(i
     * + 1) throws on the last pair and the catch returns null.
     */
    public static byte[] HexStringToByteArray(String s) {
        byte[] b = null;
        try {
            if (TextUtils.isEmpty(s)) return null;

            int len = s.length();
            b = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return b;
    }

    /**
     * hex字符串转String
     */
    public static String hexStringToString(String hexString) {
        // Null or "" input returns null, not "".
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // Spaces are stripped first, so "41 42" and "4142" decode alike. With odd length, the
        // division drops the trailing character.
        hexString = hexString.replace(" ", "");
        byte[] baKeyword = new byte[hexString.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            // A pair that fails to parse leaves that byte as 0, and decoding continues with the
            // next pair.
            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(
                    hexString.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The bytes are decoded as GBK. If that throws, the method returns the space-stripped hex
        // text instead of decoded text.
        try {
            hexString = new String(baKeyword, "gbk");
            new String();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return hexString;
    }

    /**
     * Pads str with the single character padStr up to limit characters, on the left when head is
     * true and on the right otherwise. Returns null if str or padStr is null, or if padStr is not
     * exactly one character.
     */
    public static String parseStr(String str, int limit, String padStr, boolean head,
                                  boolean trim) {
        if (str == null || padStr == null || padStr.length() != 1)
            return null;

        int sLen = str.length();

        // When str already reaches limit, trim keeps only its last limit characters, so ("12345",
        // 3, "0", true, true) gives "345". Without trim, str is returned whole.
        if (limit <= sLen) {
            return trim ? str.substring(sLen - limit, sLen) : str;
        }

        StringBuffer sb = new StringBuffer();
        if (!head)
            sb.append(str);


        // Appends limit minus sLen pad characters, so ("7", 3, "0", true, false) yields "007", and
        // with head false it yields "700".
        for (int i = 0; i < limit - sLen; i++) {
            sb.append(padStr);
        }

        if (head)
            sb.append(str);

        return sb.toString();
    }

    public static void asserts(boolean b, String msg) {
        // Throws AssertionError directly, so the check runs whether or not JVM assertions are
        // enabled.
        if (!b) throw new AssertionError(msg);
    }

    public static <T> T notNull(T t, String msg) {
        // A null throws IllegalArgumentException with " should not be null!" appended to msg.
        // Otherwise the argument is returned, so the check can wrap an expression inline.
        if (t == null) {
            throw new IllegalArgumentException(msg + " should not be null!");
        }
        return t;
    }

    public static String getMillsTimestamp() {
        try {
            // Current local time as 17 digits, from the year down to the milliseconds.
            return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String formatDisplayTime(String time, String pattern) {
        // Returns "" for null input, and also when parsing with pattern fails, since the exception
        // is caught below.
        String rt = "";

        if (time == null) {
            return rt;
        }
        try {
            Date t = new SimpleDateFormat(pattern).parse(time);
            Date now = new Date();
            SimpleDateFormat formatYy = new SimpleDateFormat("yyyy");
            SimpleDateFormat formatYMD = new SimpleDateFormat("yyyy-MM-dd");
            // Formatting now as "yyyy" and parsing it back gives midnight on 1 January of this
            // year. The next line's "yyyy-MM-dd" round trip gives today's midnight in the same
            // way.
            Date dToday = new Date(formatYy.parse(formatYy.format(now)).getTime());
            Date yToday = new Date(formatYMD.parse(formatYMD.format(now)).getTime());
            // Start of yesterday, 24 hours before today's midnight.
            Date bToday = new Date(yToday.getTime()  - (24 * 3600 * 1000));
            SimpleDateFormat formatMD = new SimpleDateFormat("MM月dd日");

                if (t != null) {
                    long dValue = now.getTime() - t.getTime();
                    // The checks run in order and the first match wins. Dates before this year get
                    // the full year form. Otherwise, under 60 s gives "刚刚", which also covers
                    // future times whose difference is negative. Under an hour gives whole
                    // minutes, so 150000 ms gives "2分钟前". Under a day and after today's midnight
                    // gives whole hours. Between yesterday's and today's midnight gives "昨天" plus
                    // HH:mm. Anything else gives month and day.
                    if (t.before(dToday)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                        rt = sdf.format(t);
                    } else if (dValue < 60 * 1000) {
                        rt = "刚刚";
                    } else if (dValue < 60 * 60 * 1000) {
                        rt = (int) (dValue / (60 * 1000)) + "分钟前";
                    } else if (dValue < (24 * 3600 * 1000) && t.after(yToday)) {
                        rt = (int) (dValue / (3600 * 1000)) + "小时前";
                    } else if (t.after(bToday) && t.before(yToday)) {
                       rt = "昨天"+ new SimpleDateFormat("HH:mm").format(t);
                    } else {
                        rt = formatMD.format(t);
                    }
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rt;
    }

    /**
     * Uses the same parsing as formatDisplayTime but returns true only when the parsed time is
     * strictly after today's local midnight, which includes future times. Null input, parse
     * failure, earlier dates and exactly midnight give false. The remaining branches only log.
     */
    public static boolean isToday(String time, String pattern) {
        boolean rt = false;
        if (time == null) {
            return rt;
        }
        try {
            Date t = new SimpleDateFormat(pattern).parse(time);
            Date now = new Date();
            SimpleDateFormat formatYy = new SimpleDateFormat("yyyy");
            SimpleDateFormat formatYMD = new SimpleDateFormat("yyyy-MM-dd");
            Date dToday = new Date(formatYy.parse(formatYy.format(now)).getTime());
            Date yToday = new Date(formatYMD.parse(formatYMD.format(now)).getTime());
            Date bToday = new Date(yToday.getTime() - (24 * 3600 * 1000));
            SimpleDateFormat formatMD = new SimpleDateFormat("MM月dd日");

            if (t != null) {
                long dValue = now.getTime() - t.getTime();
                if (t.before(dToday)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                    rt = false;
                    sdf.format(t);
                } else if (t.after(yToday)){
                    rt = true;
                    Log.d("TIME","今天，显示时间:"+t);
                }else {
                    Log.d("TIME","不是今天，显示时间:"+formatMD.format(t));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rt;
    }

    public static String getCurrentTime() {
        // Uses the default time zone, as does getCurrentDate below.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    public static String getTimestamp() {
        try {
            // Second-precision form of getMillsTimestamp, 14 digits long.
            return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getUnixTimeStamp(){
        try {
            // Whole seconds since the Unix epoch as a decimal string, because integer division
            // drops the milliseconds.
            String ts = Long.toString(System.currentTimeMillis()/1000);
            return ts;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static String getYear() {
        try {
            return new SimpleDateFormat("yyyy").format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 格式化时间 yyyyMMddHHmmss
     * 改成 yyyy-MM-dd HH:mm:ss
     *
     * @param time
     * @return
     */
    public static String formatDateTimeV1(String time) {
        // time must have at least 14 characters or substring throws. Characters 0 to 7 become the
        // year, month and day, characters 8 to 13 become the hour, minute and second, and any
        // later characters are ignored.
        return String.format("%s-%s-%s %s:%s:%s",
            time.substring(0, 4), time.substring(4, 6), time.substring(6, 8),
            time.substring(8, 10), time.substring(10, 12), time.substring(12, 14));
    }

}
