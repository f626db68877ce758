/*
 * Stand-in for the Landi SmartPOS SDK's system information, a vendor device SDK that no registry serves: only the members the card SDK
 * calls, answering from a standin.ObuDevice (its card and state).
 */
package com.landicorp.android.eptapi.utils;

public class SystemInfomation {

    /** The terminal's serial number. */
    public static String serialNo = "LANDI0012345678";

    public static class DeviceInfo {
        public String getSerialNo() {
            return serialNo;
        }
    }

    public static DeviceInfo getDeviceInfo() {
        return new DeviceInfo();
    }
}
