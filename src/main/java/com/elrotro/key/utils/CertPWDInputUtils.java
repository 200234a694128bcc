/*
 * Prompts for a certificate's password in a CertPWDDialog and allows at most five wrong attempts
 * per certificate serial number. Each failed entry increments a stored counter and shows how many
 * tries remain, and the fifth locks the certificate and reports onFail. A correct entry resets the
 * counter and reports onSuccess.
 */
package com.elrotro.key.utils;

import android.content.Context;

import cn.esa.topesa.Certificate;

import com.hb.dialog.myDialog.MyPayInputDialog;
import com.elrotro.key.view.CertPWDDialog;
import com.kingggg.utils.SharedPreferenceUtils;
import com.kingggg.utils.ToastUtils;

public class CertPWDInputUtils {


    public interface ResultListener {
        public void onSuccess();

        public void onFail();
    }

    public static void showCertPWDDialog(Context mContext, Certificate cert, ResultListener resultListener) {
        // Used only to pick the opening hint; for example, a stored 2 shows 3 attempts remaining.
        int errorCount = SharedPreferenceUtils.getInteger(mContext, "error_count", cert.serialNumber(), 0);
        CertPWDDialog certPWDDialog = (CertPWDDialog) new CertPWDDialog(mContext).Builder();
        certPWDDialog.setResultListener(new MyPayInputDialog.ResultListener() {
            @Override
            public void onResult(String s) {
                if (PWDUtils.checkPWD(mContext, cert.serialNumber(), s)) {
                    ToastUtils.show(mContext, "密码验证成功");
                    CertUtils.saveCertPWDErrorCount(mContext, cert.serialNumber(), 0);
                    certPWDDialog.dismiss();
                    if (resultListener != null) {
                        resultListener.onSuccess();
                    }
                } else {
                    // The count is read again on each entry rather than taken from the value
                    // captured above, so wrong entries within one dialog keep adding up: from 3, a
                    // miss gives 4 and "1" remaining, and the next gives 5 and locks.
                    int errorCount = CertUtils.getCertPWDErrorCount(mContext, cert.serialNumber()) + 1;
                    certPWDDialog.clearPWD();
                    certPWDDialog.setHint("密码错误！剩余" + (5 - errorCount) + "次");
                    if (errorCount == 5) {
                        certPWDDialog.dismiss();
                        ToastUtils.show(mContext, "密码错误次数过多,该证书已锁定");
                        CertUtils.saveCertPWDErrorCount(mContext, cert.serialNumber(), 5);
                        CertUtils.setCertIsLock(mContext, cert.serialNumber());
                        certPWDDialog.dismiss();
                        if (resultListener != null) {
                            resultListener.onFail();
                        }
                    } else {
                        CertUtils.saveCertPWDErrorCount(mContext, cert.serialNumber(), errorCount);
                    }
                }
            }


        }).setTitle("证书密码").setHint("请输入证书密码");
        if (errorCount != 0)
            certPWDDialog.setHint("请输入证书密码！剩余" + (5 - errorCount) + "次");
        certPWDDialog.show();
    }
}
