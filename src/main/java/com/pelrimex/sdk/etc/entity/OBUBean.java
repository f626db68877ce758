package com.pelrimex.sdk.etc.entity;

/**
 * Public fields with no defaults. Any value that is never assigned stays null.
 */
public class OBUBean {

    //OBU Id
    public String obu_id;
    //卡序列号
    public String serial_no;
    //随机数
    public String random;
    //APDU值
    public String APDU;
    //OBU类型
    public String obu_type;
}
