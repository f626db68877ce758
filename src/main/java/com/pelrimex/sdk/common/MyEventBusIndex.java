/*
 * Gives EventBus a prebuilt table from subscriber class to its handler methods, so handlers are
 * found by lookup instead of by scanning the class. The static block fills the table once when the
 * class loads; getSubscriberInfo only reads it afterwards and returns null for any class not
 * listed.
 */
package com.pelrimex.sdk.common;

import com.pelrimex.sdk.common.event.BleEvent;
import com.pelrimex.sdk.common.event.TokenExpireEvent;
import com.pelrimex.sdk.etc.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * EventBus 订阅者索引
 */
public class MyEventBusIndex implements SubscriberInfoIndex {
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // BaseActivity is listed with superclass checking on. onTokenExpireEvent takes the library
        // defaults: posting thread, priority 0, not sticky. onBleDeviceEvent runs on the main
        // thread and also receives a sticky BleEvent posted before registration.
        putIndex(new SimpleSubscriberInfo(BaseActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onTokenExpireEvent", TokenExpireEvent.class),
            new SubscriberMethodInfo("onBleDeviceEvent", BleEvent.class, ThreadMode.MAIN, 0, true),
        }));

    }

    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
