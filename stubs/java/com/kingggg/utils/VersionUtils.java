// Stand-in for the com.kingggg base library: the app's version name (same as AppUtils).
package com.kingggg.utils;

import android.content.Context;

public class VersionUtils {

    public static String getAppVersionName(Context context) {
        return AppUtils.getAppVersionName(context);
    }
}
