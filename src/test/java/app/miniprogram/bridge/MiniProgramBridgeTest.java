/*
 * Tests the bridge that launches a mini program from a page. Each test builds a fresh starter
 * bound to a WebView, sends a launchWXMiniProgram JSON message through postMessage and drains the
 * main looper. It then checks either the queries recorded by WeChatStandIn or the last JavaScript
 * evaluated in the WebView. The log test also waits on LionLog.EXECUTOR so a saved log can be read
 * back. It then checks that a log call made with no application set throws nothing on any thread.
 */
package app.miniprogram.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.garnorio.library.starter.miniprogram.MiniProgramStarter;
import com.garnorio.library.starter.miniprogram.StarterJSBridge;
import com.garnorio.library.starter.miniprogram.log.LionLog;
import com.tencent.mm.WeChatStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiniProgramBridgeTest {

    private Application app;
    private WebView webView;
    private StarterJSBridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // sAppId, the log switches and QUERIES are static, so they are reset before init.
        // Otherwise a value left by an earlier test, such as the null app id set in
        // failuresReachThePageCallback, would carry over.
        MiniProgramStarter.sAppId = null;
        MiniProgramStarter.setLogSwitch(false);
        MiniProgramStarter.setIsSaveLog(false);
        WeChatStandIn.QUERIES.clear();
        MiniProgramStarter.init(app);
        MiniProgramStarter.setAppId("wx-app");
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(page);
        page.setContentView(webView);
        bridge = MiniProgramStarter.getStarterJSBridge();
        // The bridge is attached to this WebView, and lastScript reads the page callbacks back
        // from its shadow.
        bridge.addJavascriptInterface(webView);
    }

    private void post(String userName) {
        // miniProgramType is sent empty, and the query check below expects "0" in its place. The
        // ids "ok" and "fail" are the ones the page callback script carries back.
        bridge.postMessage("{\"func\":\"launchWXMiniProgram\",\"params\":{\"userName\":\"" + userName
                + "\",\"miniProgramType\":\"\",\"path\":\"pages/index\"},"
                + "\"successCallBackID\":\"ok\",\"failureCallBackID\":\"fail\"}");
        // Idling the main looper runs whatever the bridge posted, so queries and callbacks are in
        // place when post returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastScript() {
        return Shadows.shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void launchReachesWeChatProvider() {
        WeChatStandIn.install(app);
        post("gh_user");
        // The recorded query holds the verb, the app id from setAppId, userName, path, "0" for the
        // empty miniProgramType, and an empty last field.
        assertEquals(1, WeChatStandIn.QUERIES.size());
        assertEquals(Arrays.asList("launchWXMiniprogram", "wx-app", "gh_user", "pages/index", "0", ""),
                WeChatStandIn.QUERIES.get(0));
    }

    @Test
    public void failuresReachThePageCallback() {
        // Three failures are checked in turn, each reaching the "fail" id with its own code: an
        // uninstalled provider gives 102013, an empty userName gives 102011 and a null app id
        // gives 102012.
        WeChatStandIn.uninstall(app);
        post("gh_user");
        assertEquals("javascript:EventHandler.callBack('fail','102013');", lastScript());

        WeChatStandIn.install(app);
        post("");
        assertEquals("javascript:EventHandler.callBack('fail','102011');", lastScript());

        MiniProgramStarter.sAppId = null;
        post("gh_user");
        assertEquals("javascript:EventHandler.callBack('fail','102012');", lastScript());
        // No query is recorded in any of the three cases, even though the provider is installed
        // again for the last two.
        assertTrue(WeChatStandIn.QUERIES.isEmpty());
    }

    @Test
    public void savedLogLandsInDailyFileWithCallerTag() throws Exception {
        MiniProgramStarter.setLogSwitch(true);
        MiniProgramStarter.setIsSaveLog(true);
        WeChatStandIn.uninstall(app);
        post("gh_user");
        // The empty task is queued after the log write, and waiting on it is how the test lets
        // that write finish before the file is read.
        LionLog.EXECUTOR.submit(() -> { }).get();
        Date now = new Date();
        // The slashes in the date pattern nest the file into year and month directories under the
        // external cache dir, with the day as the file name.
        File file = new File(app.getExternalCacheDir(), new SimpleDateFormat("yyyy/MM/dd").format(now) + ".log");
        String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The saved line carries level E and the caller tag WebViewBridge.launchMiniProgram(,
        // followed by the message for the uninstalled case. The whole file is the failure message.
        assertTrue(log, log.contains("E/WebViewBridge.launchMiniProgram(") && log.contains("wx app uninstalled!"));

        // logged before init: nothing is saved, and the log thread lives on
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions escaping any thread are collected into crashes instead of being lost, and the
        // finally block puts the earlier handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Clearing sApplication puts the starter back into its state before init for this one
            // log call.
            MiniProgramStarter.sApplication = null;
            LionLog.e("before init");
            LionLog.EXECUTOR.submit(() -> { }).get();
            // The sleep gives a crash on the log thread time to reach the handler before it is
            // replaced.
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
    }
}
