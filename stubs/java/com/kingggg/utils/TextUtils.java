// Stand-in for the com.kingggg base library: text comparison.
package com.kingggg.utils;

public class TextUtils {

    public static boolean equals(CharSequence a, CharSequence b) {
        return android.text.TextUtils.equals(a, b);
    }
}
