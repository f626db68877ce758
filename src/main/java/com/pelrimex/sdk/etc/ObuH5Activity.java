package com.pelrimex.sdk.etc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garnorio.library.starter.miniprogram.MiniProgramStarter;
import com.garnorio.library.starter.miniprogram.StarterJSBridge;
import com.pelrimex.sdk.common.arch.mvp.MvpPresenter;
import com.pelrimex.sdk.etc.activity.ObuFirstActiveTipActivity;
import com.pelrimex.sdk.etc.activity.install.OBUConnectActivity;
import com.pelrimex.sdk.etc.base.BaseActivity;
import com.pelrimex.sdk.etc.utils.SDkSharedPrefUtil;

/**
 * The activation portal: the H5 page at BASE_URL, which launches WeChat mini programs through the
 * mini-program bridge and opens the native flows (first activation, OBU install) through its
 * "EtcApp" interface. Every flow ends back here.
 */
public class ObuH5Activity extends BaseActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        setContentView(mWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);

        MiniProgramStarter.init(getApplication());
        MiniProgramStarter.setAppId(EtcApplication.getAppId());
        final StarterJSBridge bridge = MiniProgramStarter.getStarterJSBridge();
        if (bridge != null) {
            bridge.addJavascriptInterface(mWebView);
        }
        mWebView.addJavascriptInterface(this, "EtcApp");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (bridge != null) {
                    bridge.onPageStarted(view);
                }
            }
        });
        mWebView.loadUrl(EtcApplication.BASE_URL);
    }

    /** First activation: the brand and activation mode are kept, then the tip screen opens. */
    @JavascriptInterface
    public void firstActivate(String phone, String plateNo, String brandType, boolean isPreActive) {
        SDkSharedPrefUtil.putString("brandType", brandType);
        SDkSharedPrefUtil.putBoolean("isPreActive", isPreActive);
        Intent intent = new Intent(this, ObuFirstActiveTipActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("plateNo", plateNo);
        startActivity(intent);
    }

    /** OBU install and second activation. */
    @JavascriptInterface
    public void installObu(String brandType) {
        SDkSharedPrefUtil.putString("brandType", brandType);
        startActivity(new Intent(this, OBUConnectActivity.class));
    }

    @Override
    public MvpPresenter createPresenter() {
        return null;
    }

    @Override
    public boolean useOwnContentView() {
        return true;
    }
}
