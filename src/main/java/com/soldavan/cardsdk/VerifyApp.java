/*
 * Logs the host app's package name and a digest of its signing certificate when the object is
 * constructed. The constructor reads the package name from the context. getSign then asks
 * getRawSignature for that package's signatures through PackageManager, passes the first
 * signature's bytes to Md5.getMessageDigest, and upper-cases the result. Each failure on that path
 * logs an error and yields null, which the constructor then logs as it is.
 */
package com.soldavan.cardsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.soldavan.cardsdk.utils.Md5;

public class VerifyApp {

    private Context mContext;

    public VerifyApp(final Context ctx) {
        this.mContext = ctx;

        final String packname = mContext.getPackageName();

        Log.i("SDK", "当前应用包名：" + packname);

        final String sign = getSign(packname);

        Log.i("SDK", "当前应用程序签名：" + sign);
    }

    private void stdout(String code) {
        Log.d("TEST", "stdout() called with: code = [" + code + "]");
    }

    private void errout(String reason) {
        Log.e("TEST", "errout() called with: reason = [" + reason + "]");
    }

    private Signature[] getRawSignature(Context context, String packageName) {
        // Returns null after logging for a null or empty name, a null PackageInfo or an unknown
        // package. Otherwise it returns the signatures array, which may still be empty.
        if ((packageName == null) || (packageName.length() == 0)) {
            errout("获取签名失败，包名为 null");
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                errout("信息为 null, 包名 = " + packageName);
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            errout("包名没有找到...");
            return null;
        }

        return packageInfo.signatures;
    }

    private String getSign(String packageName) {
        Signature[] signs = getRawSignature(mContext, packageName);

        if ((signs == null) || (signs.length == 0)) {
            errout("signs is null");
            return null;
        } else {
            // Only the first signature is hashed, so an app signed with several certificates is
            // identified by that one alone.
            String signStr = Md5.getMessageDigest(signs[0].toByteArray()).toUpperCase();
            return signStr;
        }
    }

    public void noOp() {
    }
}
