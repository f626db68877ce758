/*
 * Stand-in for part of a carrier sign-in SDK that cannot be had here. Only what the log queue
 * cn.com.chinatelecom.account.nis.a.b calls is written, as plain working code of its own.
 */
package cn.com.chinatelecom.account.nis.api.e;

public class h {

    /** The log upload endpoint: the setting nis.log.endpoint, on this machine by default. */
    public static String c() {
        return System.getProperty("nis.log.endpoint", "http://127.0.0.1:8089/log");
    }
}
