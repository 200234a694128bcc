/*
 * Saves the real-name user and the per-certificate users as Gson JSON strings, and reads them back
 * into UserBean.
 */
package com.elrotro.key.utils;

import android.content.Context;

import com.elrotro.key.bean.UserBean;
import com.google.gson.Gson;
import com.kingggg.utils.SharedPreferenceUtils;

/**
 * 用户信息，存于"user"(设备id、实名用户)和"cert_user"(各证书的用户，键为证书序列号)
 */
public class UserUtils {
    private static final String FILE = "user";

    public static String getDeviceID(Context context) {
        return SharedPreferenceUtils.getString(context, FILE, "device_id", "");
    }

    public static void saveDeviceID(Context context, String deviceId) {
        SharedPreferenceUtils.saveString(context, FILE, "device_id", deviceId);
    }

    public static void saveUserBean(Context context, UserBean userBean) {
        // Gson writes the current field values, so personalCertSN's "" default survives the round
        // trip.
        SharedPreferenceUtils.saveString(context, FILE, "user_bean", new Gson().toJson(userBean));
    }

    // 未保存时为null
    public static UserBean getUserBean(Context context) {
        return new Gson().fromJson(SharedPreferenceUtils.getString(context, FILE, "user_bean", ""), UserBean.class);
    }

    public static boolean isRealNameCertification(Context context) {
        // Relies on Gson turning the "" default into null, so any saved user counts, whatever its
        // fields hold.
        return getUserBean(context) != null;
    }

    public static void saveCertUserBean(Context context, String certSn, UserBean userBean) {
        SharedPreferenceUtils.saveString(context, "cert_user", certSn, new Gson().toJson(userBean));
    }

    /**
     * Returns null for a serial with no saved user, the same way getUserBean does.
     */
    public static UserBean getCertUserBean(Context context, String certSn) {
        return new Gson().fromJson(SharedPreferenceUtils.getString(context, "cert_user", certSn, ""), UserBean.class);
    }
}
