/*
 * Drives first activation end to end over the portal, obu and server that PortalWithObuTest
 * provides for the named device. openActivation calls firstActivate and follows the started
 * intents through the tip screen into ObuFirstActiveActivity. pickObu presses activate, grants
 * location, waits for the device list and picks the OBU, and waitForStart polls until the screen
 * starts another activity. The tests then check the result intent, obu.activation(), toasts,
 * server requests and BleCommonVariable2.connected.
 */
package com.pelrimex.sdk.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.aldaria.etcble.state.BleCommonVariable2;
import com.pelrimex.sdk.etc.activity.ObuActiveResultActivity;
import com.pelrimex.sdk.etc.activity.ObuFirstActiveActivity;
import com.pelrimex.sdk.etc.activity.ObuFirstActiveTipActivity;
import com.pelrimex.sdk.etc.utils.SDkSharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.EtcCard;

/** First activation from the portal, through the screens, over the stand-in OBU and server. */
@RunWith(RobolectricTestRunner.class)
public class FirstActivationTest extends PortalWithObuTest {

    public FirstActivationTest() {
        super("WJ-OBU-07", "77:88:99:AA:BB:CC");
    }

    private static void idle() throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Each idle drains the main looper and then sleeps 50 ms so work on other threads can post
        // back. The loops bound the waits, for example 600 rounds in waitForStart come to at least
        // 30 s.
        Thread.sleep(50);
    }

    /** Portal → tip → activation screen, as a new user goes. */
    private ActivityController<ObuFirstActiveActivity> openActivation(String brandType, boolean preActive) {
        // Phone and plate stay fixed, and tests vary only the brand type and the preActive flag.
        portal.get().firstActivate("13800000000", "鲁B54321", brandType, preActive);
        Intent tipIntent = Shadows.shadowOf(portal.get()).getNextStartedActivity();
        // The tip activity is built from the intent the portal started, so the portal's extras
        // reach it.
        ObuFirstActiveTipActivity tip = Robolectric.buildActivity(ObuFirstActiveTipActivity.class, tipIntent).setup().get();
        tip.findViewById(R.id.submit_btn).performClick();
        return Robolectric.buildActivity(ObuFirstActiveActivity.class,
                Shadows.shadowOf(tip).getNextStartedActivity()).setup();
    }

    /** Activate button, location granted, the OBU listed by discovery and picked. */
    private ListView pickObu(ObuFirstActiveActivity screen) throws InterruptedException {
        screen.findViewById(R.id.start_active).performClick();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // The grant is delivered by calling onRequestPermissionsResult with request code 100
        // directly.
        screen.onRequestPermissionsResult(100, location,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.listview);
        // Discovery fills the list later, so this polls up to 100 idles until the OBU appears.
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            idle();
        }
        assertEquals(1, list.getCount());
        // getView(0, null, list) inflates the first row so the shown device name can be read.
        assertEquals("WJ-OBU-07", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.device_name)).getText().toString());
        // Clicking position 0 starts the connect. The list is returned so a test can click it
        // again.
        list.performItemClick(null, 0, 0);
        return list;
    }

    private static Intent waitForStart(Activity screen) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            idle();
            Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
            // Only intents with a component count, so an implicit start is consumed and skipped.
            // After 600 rounds the method returns null.
            if (next != null && next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void newUserActivatesTheObuFromThePortal() throws Exception {
        obu.card = EtcCard.userCard("", 10000);
        obu.esam.binaries.get("3F00").get(0x01)[26] = 0;
        ActivityController<ObuFirstActiveActivity> screen = openActivation("0", false);
        pickObu(screen.get());
        Intent result = waitForStart(screen.get());
        assertNotNull(result);
        assertEquals(ObuActiveResultActivity.class.getName(), result.getComponent().getClassName());
        // Result 0 is the success case, as the result screen text below shows. The extras are
        // printed on failure.
        assertEquals(result.getExtras().toString(), 0, result.getIntExtra("result", -1));
        // obu.activation() reads 1 after this flow and 2 after the pre-activation flow.
        assertEquals(1, obu.activation());

        ActivityController<ObuActiveResultActivity> done = Robolectric.buildActivity(ObuActiveResultActivity.class, result).setup();
        assertEquals("恭喜您,已安装激活成功!", ((TextView) done.get().findViewById(R.id.active_result)).getText().toString());
        done.get().findViewById(R.id.complete_btn).performClick();
        // The complete button finishes the activation screen while the portal stays open.
        assertTrue(screen.get().isFinishing());
        assertTrue(!portal.get().isFinishing());
        done.destroy();
        screen.destroy();
    }

    @Test
    public void tappingTheObuTwiceKeepsTheFirstConnect() throws Exception {
        obu.esam.binaries.get("3F00").get(0x01)[26] = 0;
        ActivityController<ObuFirstActiveActivity> screen = openActivation("0", false);
        // refused as busy, and shown once the first connect already talks to the OBU
        pickObu(screen.get()).performItemClick(null, 0, 0);
        untilTheObuTalks();
        // The second tap does not start another activation: the count is still 1.
        assertEquals(0, waitForStart(screen.get()).getIntExtra("result", -1));
        assertEquals(1, obu.activation());
        screen.destroy();
    }

    @Test
    public void preActivationIsChosenByThePortal() throws Exception {
        obu.esam.binaries.get("3F00").get(0x01)[26] = 0;
        ActivityController<ObuFirstActiveActivity> screen = openActivation("1", true);
        foundByAnotherScan();
        pickObu(screen.get());
        Intent result = waitForStart(screen.get());
        assertEquals(0, result.getIntExtra("result", -1));
        assertEquals(2, obu.activation());
        screen.destroy();
    }

    @Test
    public void brandTypeThemesTheScreen() {
        // The colors are indexed by the brand types "0", "1" and "2" passed to openActivation.
        int[] colors = {R.color.qr_title_blue, R.color.xt_title_blue, R.color.jt_title_blue};
        for (int brand = 0; brand < 3; brand++) {
            ActivityController<ObuFirstActiveActivity> screen = openActivation(String.valueOf(brand), false);
            ColorDrawable title = (ColorDrawable) screen.get().findViewById(R.id.title_lay).getBackground();
            assertEquals(screen.get().getColor(colors[brand]), title.getColor());
            screen.destroy();
        }
    }

    @Test
    public void refusedCheckIsToldAndTheLinkDropped() throws Exception {
        // With server.obus cleared the OBU is unknown to the server, so the check shows "OBU未登记"
        // and the link is then dropped.
        server.obus.clear();
        ActivityController<ObuFirstActiveActivity> screen = openActivation("0", false);
        pickObu(screen.get());
        for (int i = 0; i < 400 && !"OBU未登记".equals(ShadowToast.getTextOfLatestToast()); i++) {
            idle();
        }
        assertEquals("OBU未登记", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 100 && BleCommonVariable2.connected; i++) {
            idle();
        }
        assertTrue(!BleCommonVariable2.connected);
        screen.destroy();
    }

    @Test
    public void failedActivationShowsTheErrorCode() throws Exception {
        // refusals makes the register call fail with 110009, which comes back as the result extra.
        // The default of 0 keeps a missing extra from passing.
        server.refusals.put("etc.issue.order.register", "110009");
        ActivityController<ObuFirstActiveActivity> screen = openActivation("0", false);
        pickObu(screen.get());
        Intent result = waitForStart(screen.get());
        assertEquals(110009, result.getIntExtra("result", 0));
        ActivityController<ObuActiveResultActivity> failed = Robolectric.buildActivity(ObuActiveResultActivity.class, result).setup();
        assertTrue(((TextView) failed.get().findViewById(R.id.active_error)).getText().toString().startsWith("错误码:"));
        failed.destroy();
        screen.destroy();
    }

    @Test
    public void bluetoothOffAsksToEnableAndRefusedPermissionIsTold() {
        ActivityController<ObuFirstActiveActivity> screen = openActivation("0", false);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        screen.get().findViewById(R.id.start_active).performClick();
        // Denied permissions give the toast. Once the adapter is disabled through its shadow, a
        // granted request instead starts ACTION_REQUEST_ENABLE for a result.
        screen.get().onRequestPermissionsResult(100, location,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请给与相应的权限!", ShadowToast.getTextOfLatestToast());

        Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        screen.get().findViewById(R.id.start_active).performClick();
        screen.get().onRequestPermissionsResult(100, location,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent enable = Shadows.shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        screen.destroy();
    }

    @Test
    public void cancellingTheConnectStopsTheFlow() throws Exception {
        ActivityController<ObuFirstActiveActivity> screen = openActivation("0", false);
        pickObu(screen.get());
        // The connect dialog is cancelled right after the pick.
        ShadowDialog.getLatestDialog().cancel();
        // The link may still come up after the cancel, so the test waits for it, then idles 20
        // more rounds before expecting no request at the server.
        for (int i = 0; i < 200 && !BleCommonVariable2.connected; i++) {
            idle();
        }
        for (int i = 0; i < 20; i++) {
            idle();
        }
        assertTrue(server.requests.toString(), server.requests.isEmpty());
        screen.destroy();
    }
}
