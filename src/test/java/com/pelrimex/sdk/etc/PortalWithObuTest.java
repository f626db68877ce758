package com.pelrimex.sdk.etc;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.aldaria.etcble.service2.WJBleAPIQL;
import com.aldaria.etcble.state.BleCommonVariable2;
import com.soldavan.cardsdk.CardSDK;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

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

    /** An OBU that another app's discovery found, reported before this screen's picker exists. */
    protected static void foundByAnotherScan() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("12:34:56:78:9A:BC");
        Shadows.shadowOf(device).setName("WJ-OBU-99");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, without running the main thread, until the OBU has been sent a command. */
    protected void untilTheObuTalks() throws InterruptedException {
        for (int i = 0; i < 100 && obu.commands.isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    @After
    public void stopPortal() {
        WJBleAPIQL.getInstance(RuntimeEnvironment.getApplication()).closeDev();
        portal.destroy();
        obu.remove();
        server.stop();
    }
}
