/*
 * Statuses for ObuCallBack.onObuStatus; WJObu only sends ACTIVATED.
 */
package com.pelrimex.sdk.etc.device;

public enum ObuStatusEnum {

    TAMPER_DOWN,
    TAMPER_UP,
    /**
     * 激活成功
     */
    ACTIVATED,
    /**
     * OBU被拆卸
     */
    DISASSEMBED,
}
