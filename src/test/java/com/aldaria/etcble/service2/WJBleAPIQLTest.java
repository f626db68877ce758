package com.aldaria.etcble.service2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import aldaria.etc.obu.bean.DeviceInfo;
import aldaria.etc.obu.bean.ServiceStatus;
import standin.WjObuStandIn;

@RunWith(RobolectricTestRunner.class)
public class WJBleAPIQLTest {

    private WjObuStandIn obu;
    private WJBleAPIQL api;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        obu = WjObuStandIn.install(app, "WJ-OBU-01", "11:22:33:44:55:66");
        api = WJBleAPIQL.getInstance(app);
    }

    @After
    public void tearDown() {
        api.closeDev();
        obu.remove();
    }

    @Test
    public void connectsByScanAndReadsDevice() {
        DeviceInfo info = new DeviceInfo();
        ServiceStatus status = api.contDev(info);
        assertEquals(status.toString(), 0, status.getServiceCode());
        assertEquals("112233445566", info.getBleAddress());
        assertEquals("WJ-OBU-01", info.getBleName());
        status = api.getDeviceInfo(0, info);
        assertEquals(status.toString(), 0, status.getServiceCode());
        assertEquals("3701234567890123", info.getObusn());
        assertEquals("cb01", api.getActState_LW().getServiceInfo());
        status = api.sendApdu(2, "010700A40000023F00");
        assertEquals(status.toString(), "01029000", status.getServiceInfo());
        assertEquals(0, api.closeDev().getServiceCode());
    }
}
