/*
 * Holds one payment-history record as seven string fields with getters and setters. Being
 * Serializable, a record can be passed between Android components in a Bundle.
 */
package com.pelrimex.sdk.etc.model.bean;

import java.io.Serializable;

/**
 * 描述：历史缴费返回 记录实体
 */
public class StoreListBean implements Serializable {

    /**
     * order_id: 订单号
     * card_id: 卡类型
     * plate_no: 车牌号
     * device_sn: 设备sn
     * store_money: 充值金额
     * store_status: 充值状态
     * gmt_store: 支付发起时间
     */
    private String order_id;
    private String card_id;
    private String plate_no;
    private String device_sn;
    /**
     * The amount is kept as a string, so any arithmetic or sorting needs the caller to parse it,
     * since this class does no conversion.
     */
    private String store_money;
    /**
     * The status is an opaque string that nothing in this class interprets.
     */
    private String store_status;
    /**
     * The start time is kept as a string, not a parsed date.
     */
    private String gmt_store;

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getCard_id() {
        return card_id;
    }

    public void setCard_id(String card_id) {
        this.card_id = card_id;
    }

    public String getPlate_no() {
        return plate_no;
    }

    public void setPlate_no(String plate_no) {
        this.plate_no = plate_no;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    public String getStore_money() {
        return store_money;
    }

    public void setStore_money(String store_money) {
        this.store_money = store_money;
    }

    public String getStore_status() {
        return store_status;
    }

    public void setStore_status(String store_status) {
        this.store_status = store_status;
    }

    public String getGmt_store() {
        return gmt_store;
    }

    public void setGmt_store(String gmt_store) {
        this.gmt_store = gmt_store;
    }
}
