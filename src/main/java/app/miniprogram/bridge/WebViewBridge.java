/*
 * Launches a mini program for a page's request and reports failures back into the page as
 * JavaScript. launchMiniProgram checks, in order, the params and application, the installed
 * package, the app id and the user name. The last three each send their own failure code to the
 * request's failure callback. If all pass, it calls openWxMiniProgram, which issues a content
 * provider query. Callbacks go through sendCallback, which builds an escaped script and runs it on
 * the WebView's thread through evaluateScript.
 */
package app.miniprogram.bridge;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import app.launch.model.LaunchRequest;

import com.garnorio.library.starter.miniprogram.MiniProgramStarter;
import com.garnorio.library.starter.miniprogram.log.LionLog;

public class WebViewBridge {

    public static void launchMiniProgram(WebView webView, LaunchRequest launchRequest) {
        // This first check only logs; no callback is sent, even when a WebView is given.
        if (launchRequest.getParams() == null || MiniProgramStarter.getApplication() == null) {
            LionLog.e("launch miniProgram fail");
            return;
        }
        if (!PackageChecker.isPackageInstalled(MiniProgramStarter.getApplication(), "com.tencent.mm")) {
            LionLog.e("wx app uninstalled!");
            if (webView != null) {
                sendCallback(webView, launchRequest.getFailureCallBackId(), "102013");
            }
            return;
        }
        if (TextUtils.isEmpty(MiniProgramStarter.getAppId())) {
            LionLog.e("appid is empty!");
            if (webView != null) {
                sendCallback(webView, launchRequest.getFailureCallBackId(), "102012");
            }
            return;
        }
        if (TextUtils.isEmpty(launchRequest.getParams().getUserName())) {
            LionLog.e("miniprogram userName is empty!");
            if (webView != null) {
                sendCallback(webView, launchRequest.getFailureCallBackId(), "102011");
            }
            return;
        }
        // Success sends no callback, because the failure id is the only one this method uses.
        openWxMiniProgram(MiniProgramStarter.getAppId(), launchRequest.getParams().getUserName(),
            launchRequest.getParams().getMiniProgramType(), launchRequest.getParams().getPath());
    }

    public static void openWxMiniProgram(@NonNull String appId, @NonNull String username, String miniProgramType, String path) {
        if (MiniProgramStarter.getApplication() == null) {
            return;
        }
        Cursor cursor = null;
        try {
            // An empty or null type defaults to "0".
            if (TextUtils.isEmpty(miniProgramType)) {
                miniProgramType = "0";
            }
            String uriString = "content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram";
            // Arguments go in the order app id, user name, path, type, then an empty string; a
            // null path is passed unchanged.
            String[] selectionArgs = new String[]{appId, username, path, miniProgramType, ""};
            // Only the query's side effect is used; the cursor is never read and is closed in
            // finally.
            cursor = MiniProgramStarter.getApplication().getContentResolver().query(Uri.parse(uriString),
                null, null, selectionArgs, null);
            LionLog.d("start miniprogram success!");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void sendCallback(WebView webView, String callbackId, String data) {
        LionLog.d("launch miniprogram callback, id:" + callbackId + " data:" + data);
        // An empty id is still logged but posts nothing.
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }
        // post runs the script on the view's UI thread, which WebView calls require, so this
        // method may be called from any thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                evaluateScript(webView, buildCallbackScript("callBack", callbackId, data));
            }
        });
    }

    public static String buildCallbackScript(String action, String callbackid, String data) {
        return "javascript:EventHandler." + action + "('" + escapeJsString(callbackid) + "','"
                + escapeJsString(data) + "');";
    }

    private static String escapeJsString(String value) {
        // A null value becomes the text "null" through String.valueOf.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int k = hex.length(); k < 4; k++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    public static void evaluateScript(WebView webView, String script) {
        // API level 19 and below use loadUrl. Newer levels use evaluateJavascript and discard the
        // result.
        if (Build.VERSION.SDK_INT <= 19) {
            webView.loadUrl("javascript:" + script);
        } else {
            webView.evaluateJavascript(script, null);
        }
    }
}
