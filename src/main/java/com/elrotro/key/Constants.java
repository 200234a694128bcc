/*
 * Builds a fixed APK file path under the external storage root when the class loads.
 */
package com.elrotro.key;

import android.os.Environment;

public class Constants {
    public static final String APK_SAVE_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/ukey/ukey.apk";
}
