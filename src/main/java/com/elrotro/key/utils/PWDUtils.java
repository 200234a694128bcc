/*
 * Stores and checks passwords as MD5 hex digests in the pwd preferences file. savePWD hashes the
 * password and stores it through savePWDNoMD5, and checkPWD hashes its input and compares that
 * with the stored digest.
 */
package com.elrotro.key.utils;

import android.content.Context;

import com.kingggg.utils.SharedPreferenceUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 证书密码和手势密码，以MD5摘要存于"pwd"，键为证书序列号或Config.GESTURE_PIN
 */
public class PWDUtils {
    private static final String FILE = "pwd";

    public static void savePWD(Context context, String key, String pwd) {
        savePWDNoMD5(context, key, md5(pwd));
    }

    // 保存已是摘要的值
    public static void savePWDNoMD5(Context context, String key, String pwd) {
        SharedPreferenceUtils.saveString(context, FILE, key, pwd);
    }

    public static String getPWD(Context context, String key) {
        return SharedPreferenceUtils.getString(context, FILE, key, "");
    }

    /**
     * A key never saved reads as "", which never equals a 32-character digest, so the check fails.
     */
    public static boolean checkPWD(Context context, String key, String pwd) {
        return md5(pwd).equals(getPWD(context, key));
    }

    // lower-case hex MD5 of the UTF-8 bytes
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive, and %032x restores the leading zeros that
            // BigInteger drops: a digest starting 0x0a still gives 32 characters starting "0a".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
