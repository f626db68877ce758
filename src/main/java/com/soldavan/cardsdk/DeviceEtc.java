package com.soldavan.cardsdk;

/**
 * The device bound by an init call: its id, and whether it must be authenticated.
 */
public class DeviceEtc {
    public String mDevId;
    public boolean isNeedVerify;
}
