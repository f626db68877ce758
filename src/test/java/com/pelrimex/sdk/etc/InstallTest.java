/*
 * Drives the OBU install screen that the portal opens, through scanning, Bluetooth connect, device
 * auth, card read and second activation, in the world PortalWithObuTest builds before each test.
 * setUp asks the portal to install and builds OBUConnectActivity from the intent the portal
 * started. Each test clicks start, grants location, picks the first listed OBU, then polls the
 * main looper until a dialog fragment, toast or view appears. The dialog helpers find a shown
 * fragment by type and read its text views. tearDown stops any IC read task before destroying the
 * screen.
 */
package com.pelrimex.sdk.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldaria.etcble.service2.WJBleAPIQL;
import com.pelrimex.sdk.etc.activity.install.OBUConnectActivity;
import com.pelrimex.sdk.etc.dialog.ActiveTipDialog;
import com.pelrimex.sdk.etc.dialog.SecondActiveDialog;
import com.soldavan.cardsdk.CardSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;


/** OBU install and second activation from the portal, over the stand-in OBU and server. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest extends PortalWithObuTest {

    /**
     * Rebuilt in every setUp from the portal's started intent, so no test sees another's screen.
     */
    private ActivityController<OBUConnectActivity> screen;

    public InstallTest() {
        // PortalWithObuTest installs an OBU under this name and Bluetooth address before each
        // test.
        super("WJ-OBU-08", "88:99:AA:BB:CC:DD");
    }

    @Before
    public void setUp() {
        portal.get().installObu("0");
        // getNextStartedActivity pops the intent installObu just started, so the screen gets
        // exactly the extras the portal sent.
        screen = Robolectric.buildActivity(OBUConnectActivity.class,
                Shadows.shadowOf(portal.get()).getNextStartedActivity()).setup();
    }

    @After
    public void tearDown() {
        // CardSDK is a singleton, so a read task started during a flow would keep running into the
        // next test unless stopped here.
        CardSDK.getInstance().stopICReadTask();
        screen.destroy();
    }

    /**
     * Up to 400 rounds of 50 ms, about 20 s. Each round drains the main looper so posted callbacks
     * run, then sleeps so background threads advance. It returns quietly on timeout and leaves the
     * failure to the next assertion.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private ListView pickObu() throws InterruptedException {
        return pickObu(() -> { });
    }

    /**
     * Delivers the permission result by hand with request code 100, granting both location
     * permissions, because no real prompt answers. Then it takes the newest dialog as the picker
     * and waits until a scan has listed at least one device. It returns the list so a caller can
     * click the row again.
     */
    private ListView pickObu(Runnable beforePick) throws InterruptedException {
        screen.get().findViewById(R.id.start_active).performClick();
        screen.get().onRequestPermissionsResult(100,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.listview);
        until(() -> list.getCount() > 0);
        // Runs after the OBU is listed but before it is picked, which lets a test change the OBU
        // between scan and connect.
        beforePick.run();
        list.performItemClick(null, 0, 0);
        return list;
    }

    /**
     * A fragment without a view is not yet created or already torn down, so it is skipped. A null
     * result means nothing is shown yet, and until() polls on that.
     */
    private <T extends Fragment> T dialog(Class<T> type) {
        for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Needs a fragment with a view, otherwise getView() is null and this throws.
     */
    private static String text(Fragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void newUserInstallsAndReactivatesTheObu() throws Exception {
        // Byte 26 of the ESAM's 0x01 file under 3F00 is the byte CardReadTest's pipe-state query
        // reports. It is zeroed before the flow reads it.
        obu.esam.binaries.get("3F00").get(0x01)[26] = 0;
        pickObu();
        until(() -> dialog(SecondActiveDialog.class) != null);
        SecondActiveDialog confirm = dialog(SecondActiveDialog.class);
        assertEquals(obu.obuSn, text(confirm, R.id.obuId));
        assertEquals("鲁A12345", text(confirm, R.id.plateNo));
        assertEquals("蓝色", text(confirm, R.id.plateColor));

        confirm.getView().findViewById(R.id.mSubmit).performClick();
        until(() -> dialog(ActiveTipDialog.class) != null);
        ActiveTipDialog tip = dialog(ActiveTipDialog.class);
        assertEquals("obu激活成功", text(tip, R.id.contentTv));
        // Exactly one activation recorded on the OBU after the submit.
        assertEquals(1, obu.activation());
        tip.getView().findViewById(R.id.mSubmit).performClick();
        assertTrue(screen.get().isFinishing());
        // Closing the tip ends only the install screen, and the portal stays open.
        assertTrue(!portal.get().isFinishing());
    }

    @Test
    public void tappingTheObuTwiceKeepsTheFirstConnect() throws Exception {
        obu.esam.binaries.get("3F00").get(0x01)[26] = 0;
        // the second tap comes while the first connect runs: it is refused as busy, and the
        // refusal is shown once the OBU already talks
        pickObu().performItemClick(null, 0, 0);
        // Waits without idling the main looper, so the first connect reaches the OBU before the
        // queued second tap is processed.
        untilTheObuTalks();
        until(() -> dialog(SecondActiveDialog.class) != null);
        assertEquals(obu.obuSn, text(dialog(SecondActiveDialog.class), R.id.obuId));
    }

    @Test
    public void refusedSecondActivationIsShown() throws Exception {
        // A different OBU is broadcast before the picker exists, and the flow is still expected to
        // reach the confirm dialog.
        foundByAnotherScan();
        // The server answers the call named etc.obu.again.active.fast with code 130009, so the tip
        // shows the refusal and no activation is counted.
        server.refusals.put("etc.obu.again.active.fast", "130009");
        obu.esam.binaries.get("3F00").get(0x01)[26] = 0;
        pickObu();
        until(() -> dialog(SecondActiveDialog.class) != null);
        dialog(SecondActiveDialog.class).getView().findViewById(R.id.mSubmit).performClick();
        until(() -> dialog(ActiveTipDialog.class) != null);
        assertEquals("refused", text(dialog(ActiveTipDialog.class), R.id.contentTv));
        assertEquals(0, obu.activation());
        // turned while the result shows: the screen comes back with it
        screen.recreate();
        assertEquals("refused", text(dialog(ActiveTipDialog.class), R.id.contentTv));
    }

    @Test
    public void activationPromptSurvivesTurningThePhone() throws Exception {
        obu.esam.binaries.get("3F00").get(0x01)[26] = 0;
        pickObu();
        until(() -> dialog(SecondActiveDialog.class) != null);
        // recreate() runs a configuration change, and the confirm fragment must come back with its
        // plate fields filled.
        screen.recreate();
        assertEquals("鲁A12345", text(dialog(SecondActiveDialog.class), R.id.plateNo));
        assertEquals("蓝色", text(dialog(SecondActiveDialog.class), R.id.plateColor));
    }

    @Test
    public void refusedDeviceAuthAndFailedReadAreTold() throws Exception {
        // With no OBUs registered, device auth fails and the toast carries the server's code
        // 100001.
        server.obus.clear();
        pickObu();
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("在线验证设备失败!"));
        assertEquals("在线验证设备失败!100001", ShadowToast.getTextOfLatestToast());

        // Closes the link so the second pick connects afresh. The OBU is registered again but
        // loses its card, so auth passes and only the read fails.
        WJBleAPIQL.getInstance(RuntimeEnvironment.getApplication()).closeDev();
        server.registerObu(obu.obuSn);
        obu.card = null;
        pickObu();
        until(() -> "读卡失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("读卡失败!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectErrorShowsTheFailure() throws Exception {
        // Removing the OBU after it is listed makes the connect fail. The failure text is then
        // shown and the next button is enabled.
        pickObu(obu::remove);
        until(() -> screen.get().findViewById(R.id.connect_fail_txt).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.connect_fail_txt).getVisibility());
        assertTrue(screen.get().findViewById(R.id.btn_next).isEnabled());
    }
}
