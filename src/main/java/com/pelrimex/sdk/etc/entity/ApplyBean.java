/*
 * Holds an OBU device number together with its in and out image strings. Each field starts null
 * and changes only through its setter.
 */
package com.pelrimex.sdk.etc.entity;

public class ApplyBean {

    /**
     * obu_id : OBU设备号
     * in_img : OBU进图
     * out_img : OBU出图
     */

    private String obu_id;
    private String in_img;
    private String out_img;

    public String getObu_id() {
        return obu_id;
    }

    public void setObu_id(String obu_id) {
        this.obu_id = obu_id;
    }

    public String getIn_img() {
        return in_img;
    }

    public void setIn_img(String in_img) {
        this.in_img = in_img;
    }

    public String getOut_img() {
        return out_img;
    }

    public void setOut_img(String out_img) {
        this.out_img = out_img;
    }
}
