/*
 * Reports whether a package is installed by asking PackageManager for its info.
 */
package app.miniprogram.bridge;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {

    /**
     * 判断应用是否已安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is the only not-installed signal; any other exception passes
            // to the caller.
            return false;
        }
    }
}
