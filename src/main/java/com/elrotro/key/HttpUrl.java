/*
 * Builds each server endpoint address by appending a fixed path to the static base URL. Every
 * getter reads URL at call time rather than caching a result, so reassigning URL changes the
 * address that all later calls return. Most endpoints sit under the base path itself; the face
 * verification upload is the one that goes up a level.
 */
package com.elrotro.key;

/**
 * 服务端接口地址
 */
public class HttpUrl {
    /**
     * Not final: reassigning this redirects every getter called afterwards.
     */
    public static String URL = "https://ca-server.example/warriors";

    //生成证书
    public static String getCertByStaffUrl() {
        return URL + "/apk/cert/genCertByStaff";
    }

    //SSO登录数据验证
    public static String postSignLogonDataUrl() {
        return URL + "/apk/sso/verifyMobileKeyLogonData";
    }

    //更新证书
    public static String getUpdateCertUrl() {
        return URL + "/apk/cert/updateCert";
    }

    //操作日志上传
    public static String postOperationUrl() {
        return URL + "/apk/operationRecord/saveOperation";
    }

    //操作日志获取
    public static String getOperationDataUrl() {
        return URL + "/apk/operationRecord/searchOperation";
    }

    //获取签名原文
    public static String getOriginalTextUrl() {
        return URL + "/apk/signature/getOriginalText";
    }

    //上传签名数据
    public static String postSignOriginalDataUrl() {
        return URL + "/apk/signature/saveSignedData";
    }

    //通过enrollInfoId获取个人信息
    public static String getUserInfoByEnrollIdUrl() {
        return URL + "/apk/cert/getUserByEnrollInfoId";
    }

    //通过ServiceId获取个人信息
    public static String getUserInfoByServiceIdUrl() {
        return URL + "/apk/cert/getUserByServiceForAppId";
    }

    //通过UUID获取二维码数据
    public static String getQRCodeDataByUUIdUrl() {
        return URL + "/apk/qrCode/getData";
    }

    //通过enrollInfoId生成证书
    public static String getCertByEnrollIdUrl() {
        return URL + "/apk/cert/genCertByEnrollInfoId";
    }

    //通过ServiceId生成证书
    public static String getCertByServicesIdUrl() {
        return URL + "/apk/cert/genCertByServiceForAppId";
    }

    //获取注册信息
    public static String getEnrollUrl() {
        return URL + "/apk/app/enroll";
    }

    //检测版本号
    public static String getCheckVersionUrl() {
        return URL + "/apk/version/check";
    }

    //人脸验证记录上传
    public static String getUploadFaceVerifyRecord() {
        return URL.substring(0, URL.lastIndexOf("/")) + "/smrz/verify/saveFaceVerify";
    }
}
