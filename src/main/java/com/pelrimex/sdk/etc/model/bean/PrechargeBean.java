/*
 * Wraps a single payment string and is Serializable, so it can travel in a Bundle or Intent extra.
 */
package com.pelrimex.sdk.etc.model.bean;

import java.io.Serializable;

public class PrechargeBean implements Serializable {

    private String pay_str;

    public String getPay_str() {
        return pay_str;
    }

    public void setPay_str(String pay_str) {
        this.pay_str = pay_str;
    }
}
