/*
 * Decides whether the installed LinkedIn app is new enough by reading its package info and
 * comparing its version code against a fixed minimum.
 */
package com.linkedin.platform.internals;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

/*
  Monitors the LinkedIn App version
 */
public class LIAppVersion {

    public static final String LI_APP_PACKAGE_NAME = "com.linkedin.android";
    /**
     * Public entry point, fixed to the LinkedIn package name.
     */
    public static boolean isLIAppCurrent(@NonNull Context applicationContext) {
        return isLIAppCurrent(applicationContext, LI_APP_PACKAGE_NAME);
    }

    private static boolean isLIAppCurrent(@NonNull Context applicationContext,
                                          @NonNull String packageName) {
        // Lowest accepted version code. The check is inclusive, so version 123 passes and 122
        // fails.
        final int LinkedInApp_Code_with_EpDeepLinkEndPoint = 123;
        final PackageManager pckman = applicationContext.getPackageManager();
        try {
            PackageInfo info = pckman.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return info.versionCode >= LinkedInApp_Code_with_EpDeepLinkEndPoint;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
