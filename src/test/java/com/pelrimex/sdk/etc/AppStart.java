/*
 * Points CardSDK and EtcApplication.BASE_URL at a fresh IssuerServer and registers the installed
 * OBU's serial there before the portal activity is built. It walks the portal's view tree and
 * prints it, then reads BASE_URL over HTTP and prints the page text with tags stripped. It draws
 * the decor view into a bitmap saved as a PNG, then removes the device and stops the server. The
 * method has no assertions: it fails only if a step throws.
 */
package com.pelrimex.sdk.etc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.soldavan.cardsdk.CardSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.IssuerServer;
import standin.WjObuStandIn;

/**
 * The app's start under Robolectric, its host here: brings up the issuer-server stand-in and a
 * stand-in WJ OBU, opens the portal (ObuH5Activity), prints what it shows and writes a screenshot
 * to target/app-start.png. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        IssuerServer server = new IssuerServer("etc-obu-app", "EtcObuAppKey-0123456789AB");
        String url = server.start();
        CardSDK.getInstance().setServerUrl(url);
        EtcApplication.BASE_URL = url + "h5/sdk/activate/";
        WjObuStandIn obu = WjObuStandIn.install(RuntimeEnvironment.getApplication(), "WJ-OBU-0001", "A1:B2:C3:D4:E5:F6");
        server.registerObu(obu.obuSn);

        Activity portal = Robolectric.buildActivity(ObuH5Activity.class).setup().get();
        View root = portal.getWindow().getDecorView();
        print(root);
        // Robolectric's WebView does not render pages, so the page is read over HTTP, tags are
        // replaced by spaces and whitespace is collapsed into one line.
        try (InputStream in = new URL(EtcApplication.BASE_URL).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("Page text: " + page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        }

        // Math.max keeps both sizes at least 1, since createBitmap rejects a zero size when the
        // root was never laid out.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The relative path resolves against the working directory the test runs in.
        File file = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        obu.remove();
        server.stop();
    }

    private static void print(View view) {
        // WebView is tested first because it is itself a ViewGroup; otherwise the walk would
        // descend into it and never print its URL. isShown skips hidden text.
        if (view instanceof WebView) {
            System.out.println("Portal: " + Shadows.shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && view.isShown()) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
