/*
 * Stand-in for the WeChat app (package com.tencent.mm), another program on the device. It is not
 * part of the app: install() puts the package and its launch provider into Robolectric's package
 * manager, and the provider records each mini-program launch query it receives.
 */
package com.tencent.mm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WeChatStandIn extends ContentProvider {

    public static final String PACKAGE = "com.tencent.mm";
    public static final String AUTHORITY = "com.tencent.mm.sdk.comm.provider";

    /** Each query received: the path's last segment, then the selection arguments. */
    public static final List<List<String>> QUERIES = new ArrayList<>();

    public static void install(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(WeChatStandIn.class, AUTHORITY);
    }

    public static void uninstall(Context context) {
        Shadows.shadowOf(context.getPackageManager()).removePackage(PACKAGE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> query = new ArrayList<>();
        query.add(uri.getLastPathSegment());
        if (selectionArgs != null) {
            query.addAll(Arrays.asList(selectionArgs));
        }
        QUERIES.add(query);
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
