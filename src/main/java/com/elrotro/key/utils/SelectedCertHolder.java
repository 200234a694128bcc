/*
 * One process-wide static slot for a certificate; it is null until set and keeps its value until
 * it is replaced.
 */
package com.elrotro.key.utils;

import cn.esa.topesa.Certificate;

/**
 * 当前选中的证书：一个界面选中，下一个界面读取
 */
public class SelectedCertHolder {
    private static Certificate cert;

    public static void setCert(Certificate certificate) {
        cert = certificate;
    }

    public static Certificate getCert() {
        return cert;
    }
}
