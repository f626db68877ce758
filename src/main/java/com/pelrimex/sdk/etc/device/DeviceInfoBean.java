/*
 * Plain holder of device fields; in WJObu a connect fills only devName and devId, and the rest
 * keep their defaults.
 */
package com.pelrimex.sdk.etc.device;

public class DeviceInfoBean {

    /**
     * 设备ID
     */
    public String devId;
    /**
     * 设备名称
     */
    public String devName;
    /**
     * OBU类型
     */
    public String devType;
    /**
     * 设备状态
     */
    public int devStatus;
    /**
     * sn号
     */
    public String devSn;

    /**
     * 弹柱锁当前状态
     */
    public int plungerStatus;
}
