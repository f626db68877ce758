/*
 * Plain data holder for one device's id, serial number, name, model and two integer status fields,
 * with a toString that prints every field.
 */
package com.pelrimex.sdk.etc;

public class DeviceInfoBean {

    //设备id
    public String devId;
    //设备sn
    public String devSn;
    //设备名称
    public String devName;
    //设备型号
    public String devType;
    //设备状态
    public int devStatus;

    //柱上状态
    public int plungerStatus;

    @Override
    public String toString() {
        return "DeviceInfoBean{" +
                "devId='" + devId + '\'' +
                ", devSn='" + devSn + '\'' +
                ", devName='" + devName + '\'' +
                ", devType='" + devType + '\'' +
                ", devStatus=" + devStatus +
                ", plungerStatus=" + plungerStatus +
                '}';
    }
}
