package com.pelrimex.sdk.etc;

import android.location.LocationManager;

import com.aldaria.etcble.service2.WJBleAPIQL;
import com.aldaria.etcble.state.BleCommonVariable2;
import com.soldavan.cardsdk.CardSDK;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.IssuerServer;
import standin.WjObuStandIn;

/** The app-screen tests' world: the issuer server, an OBU in range, location on, and the portal open. */
public abstract class PortalWithObuTest {

    private final String obuName;
    private final String obuAddress;
    protected IssuerServer server;
    protected WjObuStandIn obu;
    protected ActivityController<ObuH5Activity> portal;

    protected PortalWithObuTest(String obuName, String obuAddress) {
        this.obuName = obuName;
        this.obuAddress = obuAddress;
    }

    @Before
    public void startPortal() throws Exception {
        // each test is a new process: its own adapter, no scan filter
        BleCommonVariable2.bluetoothAdapter = null;
        BleCommonVariable2.filterByName = false;
        BleCommonVariable2.filterByAddress = false;
        server = new IssuerServer("etc-obu-app", "EtcObuAppKey-0123456789AB");
        String url = server.start();
        CardSDK.getInstance().setServerUrl(url);
        EtcApplication.BASE_URL = url + "h5/sdk/activate/";
        obu = WjObuStandIn.install(RuntimeEnvironment.getApplication(), obuName, obuAddress);
        server.registerObu(obu.obuSn);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        portal = Robolectric.buildActivity(ObuH5Activity.class).setup();
    }

    @After
    public void stopPortal() {
        WJBleAPIQL.getInstance(RuntimeEnvironment.getApplication()).closeDev();
        portal.destroy();
        obu.remove();
        server.stop();
    }
}
