/*
 * Checks the portal activity and the screens it opens, against an IssuerServer started per test
 * whose URL becomes EtcApplication.BASE_URL. The page's HTML names EtcApp.firstActivate and
 * EtcApp.installObu, and the tests call those activity methods directly, checking the started
 * intents and the settings stored in SDkSharedPrefUtil. The tip, help and result screens are built
 * from hand-made intents. Further tests cover ActivityCollector's finishing and the toast
 * ApiResponse raises for an expired-login code.
 */
package com.pelrimex.sdk.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelrimex.sdk.common.http.api.ApiResponse;
import com.pelrimex.sdk.common.utils.ActivityCollector;
import com.pelrimex.sdk.etc.activity.ObuActiveResultActivity;
import com.pelrimex.sdk.etc.activity.ObuFirstActiveHelpActivity;
import com.pelrimex.sdk.etc.activity.ObuFirstActiveTipActivity;
import com.pelrimex.sdk.etc.activity.install.OBUConnectActivity;
import com.pelrimex.sdk.etc.utils.SDkSharedPrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.IssuerServer;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    private IssuerServer server;
    private ActivityController<ObuH5Activity> portal;

    @Before
    public void setUp() throws Exception {
        server = new IssuerServer("etc-obu-app", "EtcObuAppKey-0123456789AB");
        // BASE_URL is static and read when the portal is created, so it must be set before
        // buildActivity. Each setUp overwrites the previous test's value.
        EtcApplication.BASE_URL = server.start() + "h5/sdk/activate/";
        portal = Robolectric.buildActivity(ObuH5Activity.class).setup();
    }

    @After
    public void tearDown() {
        // The portal is destroyed before the server it loaded from is stopped.
        portal.destroy();
        server.stop();
    }

    @Test
    public void startOpensThePortalPage() throws Exception {
        WebView page = findWebView(portal.get().getWindow().getDecorView());
        // Robolectric only records the URL loaded into the WebView. The next lines fetch that URL
        // from the server to check the served page.
        assertEquals(EtcApplication.BASE_URL, Shadows.shadowOf(page).getLastLoadedUrl());
        try (InputStream in = new URL(EtcApplication.BASE_URL).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("EtcApp.firstActivate") && html.contains("EtcApp.installObu"));
        }
    }

    /**
     * Depth-first search that returns the first WebView in the tree, or null when there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pageOpensEachFlowWithItsSettings() {
        // Arguments are phone, plate, brand type and the pre-activation flag. Phone and plate
        // travel as intent extras, while brand type and the flag are stored in SDkSharedPrefUtil.
        portal.get().firstActivate("13800000000", "鲁B54321", "1", true);
        Intent tip = Shadows.shadowOf(portal.get()).getNextStartedActivity();
        assertEquals(ObuFirstActiveTipActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals("13800000000", tip.getStringExtra("phone"));
        assertEquals("鲁B54321", tip.getStringExtra("plateNo"));
        assertEquals("1", SDkSharedPrefUtil.getString("brandType"));
        assertTrue(SDkSharedPrefUtil.getBoolean("isPreActive"));

        // installObu overwrites the stored brand type, here "1" becomes "2", and starts the
        // connect screen.
        portal.get().installObu("2");
        Intent install = Shadows.shadowOf(portal.get()).getNextStartedActivity();
        assertEquals(OBUConnectActivity.class.getName(), install.getComponent().getClassName());
        assertEquals("2", SDkSharedPrefUtil.getString("brandType"));
    }

    @Test
    public void tipOpensHelpAndHelpGoesBack() {
        // Gives the tip screen the phone and plate extras it takes, then follows its help image to
        // the help page.
        Intent intent = new Intent().putExtra("phone", "13800000000").putExtra("plateNo", "鲁B54321");
        ActivityController<ObuFirstActiveTipActivity> tip = Robolectric.buildActivity(ObuFirstActiveTipActivity.class, intent).setup();
        tip.get().findViewById(R.id.help_image).performClick();
        Intent help = Shadows.shadowOf(tip.get()).getNextStartedActivity();
        assertEquals(ObuFirstActiveHelpActivity.class.getName(), help.getComponent().getClassName());

        ActivityController<ObuFirstActiveHelpActivity> helpPage = Robolectric.buildActivity(ObuFirstActiveHelpActivity.class, help).setup();
        assertEquals("激活帮助", ((TextView) helpPage.get().findViewById(R.id.base_title)).getText().toString());
        // The back menu finishes the help page.
        helpPage.get().getBackMenu().performClick();
        assertTrue(helpPage.get().isFinishing());
        helpPage.destroy();
        tip.destroy();
    }

    @Test
    public void resultShowsOutcomeAndCompleteReturnsToThePortal() {
        // The tip screen is kept open to show that completing a result closes it too.
        ActivityController<ObuFirstActiveTipActivity> tip = Robolectric.buildActivity(ObuFirstActiveTipActivity.class,
                new Intent().putExtra("phone", "1").putExtra("plateNo", "2")).setup();
        ActivityController<ObuActiveResultActivity> failed = Robolectric.buildActivity(ObuActiveResultActivity.class,
                new Intent().putExtra("result", 1).putExtra("desc", "-5037")).setup();
        assertEquals("安装激活失败!", ((TextView) failed.get().findViewById(R.id.active_result)).getText().toString());
        assertEquals("错误码:-5037", ((TextView) failed.get().findViewById(R.id.active_error)).getText().toString());
        failed.get().findViewById(R.id.complete_btn).performClick();
        assertTrue(failed.get().isFinishing());
        assertTrue(tip.get().isFinishing());
        // Complete finishes the result and tip screens but leaves the portal.
        assertFalse(portal.get().isFinishing());
        failed.destroy();
        tip.destroy();

        ActivityController<ObuActiveResultActivity> done = Robolectric.buildActivity(ObuActiveResultActivity.class,
                new Intent().putExtra("result", 0)).setup();
        assertEquals("恭喜您,已安装激活成功!", ((TextView) done.get().findViewById(R.id.active_result)).getText().toString());
        done.destroy();
    }

    @Test
    public void closingScreensSkipsTheKeptPortalOnTop() {
        ActivityController<ObuFirstActiveTipActivity> tip = Robolectric.buildActivity(ObuFirstActiveTipActivity.class,
                new Intent().putExtra("phone", "1").putExtra("plateNo", "2")).setup();
        ActivityController<ObuH5Activity> again = Robolectric.buildActivity(ObuH5Activity.class).setup();
        // Every screen except ObuH5Activity instances is finished, so the second portal stays.
        ActivityCollector.finishAllActivityExceptOne(ObuH5Activity.class);
        assertTrue(tip.get().isFinishing());
        assertFalse(again.get().isFinishing());
        // at exit, a top screen already finishing does not hold up the others
        again.get().finish();
        // finishAll still reaches the first portal although the screen above it is already
        // finishing.
        ActivityCollector.finishAll();
        assertTrue(portal.get().isFinishing());
        again.destroy();
        tip.destroy();
    }

    @Test
    public void expiredTokenReachesTheOpenScreen() {
        // Building a response whose code is "0003" toasts its message with no screen passed in, so
        // the toast reaches whatever screen is open.
        new ApiResponse.Builder().response("{\"code\":\"0003\",\"message\":\"登录已过期\"}").build();
        assertEquals("登录已过期", ShadowToast.getTextOfLatestToast());
    }
}
