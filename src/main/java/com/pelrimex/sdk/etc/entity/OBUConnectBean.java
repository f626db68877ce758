package com.pelrimex.sdk.etc.entity;

/**
 * Field names are as written, including plate_colo. Every value, the flash counts too, is a String
 * that may be null.
 */
public class OBUConnectBean {
    //卡序列号
    public String serial_no;
    //OBU Key
    public String obu_key;
    //OBU设备SN
    public String devSn;
    //OBU设备ID
    public String devId;
    //OBU设备名称
    public String devName;
    //车牌号
    public String plate_no;
    //车牌颜色
    public String plate_colo;
    //OBU状态
    public String status;
    //OBU车型
    public String car_model;
    //审核描述
    public String audit_desc;
    public String in_flash_count;
    public String out_flash_count;


}
