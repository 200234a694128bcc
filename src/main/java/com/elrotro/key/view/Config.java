/*
 * Holds app-wide constants and small preference-backed checks: the face-verification account and
 * its request signature, a 30-day real-name certification window, and a per-install random
 * identifier. The saved state lives in the config preferences file.
 */
package com.elrotro.key.view;

import android.content.Context;

import com.elrotro.key.utils.PWDUtils;
import com.kingggg.utils.SharedPreferenceUtils;
import com.kingggg.utils.StringUtils;

import java.util.UUID;

/**
 * 应用配置和常量
 */
public class Config {
    // 密码类型，存于"config"的"pwd_type"
    public static final String IS_PASSWORD = "password";
    /**
     * These values are persisted as pwd_type, so changing one would leave already saved settings
     * unmatched.
     */
    public static final String IS_GESTURE = "gesture";
    public static final String IS_FINGERPRINT = "fingerprint";
    // 证书类型
    public static final String IS_PERSON = "person";
    /**
     * Stored by CertUtils.setCertType and compared in getCertTypeStr, so stored values must match
     * these exactly.
     */
    public static final String IS_COMPANY = "company";
    // 保护私钥的固定PIN，用户的证书密码由PWDUtils校验
    public static final String CERT_PIN = "ukey_cert_pin";
    // 手势密码在PWDUtils中的键
    public static final String GESTURE_PIN = "gesture_pin";

    // 人脸核验账号
    private static final String FACE_ORDER_ID = "YOUR_FACE_ORDER_ID";
    private static final String FACE_PUB_KEY = "YOUR_FACE_PUB_KEY";
    // 实名认证有效期：30天
    private static final long CERTIFICATION_VALID_MILLIS = 30L * 24 * 60 * 60 * 1000;

    public static String getFaceOrderId() {
        return FACE_ORDER_ID;
    }

    public static String getFacePubKey() {
        return FACE_PUB_KEY;
    }

    // 请求签名：MD5(账号|公钥|订单号)，小写hex
    public static String getFaceSign(String partnerOrderId) {
        // Joins the account, the key and the caller's order id with "|" and hashes them with
        // PWDUtils.md5, so the result is always 32 lowercase hex characters.
        return PWDUtils.md5(FACE_ORDER_ID + "|" + FACE_PUB_KEY + "|" + partnerOrderId);
    }

    // 记录实名认证时间
    public static void saveCertificationTime(Context context) {
        SharedPreferenceUtils.saveString(context, "config", "certification_time", String.valueOf(System.currentTimeMillis()));
    }

    public static boolean isNeedStartCertification(Context context) {
        String time = SharedPreferenceUtils.getString(context, "config", "certification_time", "");
        // A blank time means the user was never certified, so certification is needed. Otherwise
        // it is needed once more than 30 days, 2,592,000,000 ms, have passed since the saved time.
        return StringUtils.isBlank(time) || System.currentTimeMillis() - Long.parseLong(time) > CERTIFICATION_VALID_MILLIS;
    }

    // 本次安装的唯一标识，首次生成后保存
    public static String getUniqueId(Context context) {
        // Generated once and reused on later calls; clearing app data makes a new one.
        String id = SharedPreferenceUtils.getString(context, "config", "unique_id", "");
        if (StringUtils.isBlank(id)) {
            id = UUID.randomUUID().toString();
            SharedPreferenceUtils.saveString(context, "config", "unique_id", id);
        }
        return id;
    }
}
