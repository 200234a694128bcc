/*
 * Splash screen that replaces every stored certificate flagged by
 * CertUtils.checkCertIsExpireForBug before opening HomeActivity. Each flagged certificate gets one
 * update request with its serial number and a new CSR. A returned certificate is installed, takes
 * over the old one's password and type, and the old one is deleted. The count field tracks open
 * replacements; when it reaches zero, or when none were needed, the loading dialog closes and
 * mHandler opens HomeActivity after WAIT_MILLIS. A refused or failed request closes the activity
 * instead.
 */
package com.elrotro.key.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import cn.esa.topesa.Certificate;

import com.android.volley.Response;
import com.elrotro.key.HttpUrl;
import com.elrotro.key.R;
import com.elrotro.key.bean.UserBean;
import com.elrotro.key.utils.CertUtils;
import com.elrotro.key.utils.PWDUtils;
import com.elrotro.key.utils.SelectedCertHolder;
import com.elrotro.key.utils.UserUtils;
import com.elrotro.key.utils.VolleyIkeyUtils;
import com.elrotro.key.view.Config;
import com.kingggg.activity.BaseActivity;
import com.kingggg.utils.DialogUtil;
import com.kingggg.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
    /**
     * Delay before leaving the splash screen, in milliseconds (2 × 1000 = 2000).
     */
    private static final long WAIT_MILLIS = 2 * 1000;
    /**
     * Number of certificate replacements still in progress. installCert, or a reply without a
     * certificate, counts it down and moves on at zero.
     */
    private int count=0;
    /**
     * Encoded certificate from the most recent reply; installCert reads it right after it is set.
     */
    private String cert;
    private Activity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_loading);
        mContext = this;

        checkCertTimeForBug();

    }

    private void nextActivity() {
        startActivity(new Intent(mContext, HomeActivity.class));
        finish();
    }

    // 启动时检查证书有效期问题，有问题的证书自动更新替换，处理完后进入首页
    private void checkCertTimeForBug() {
        DialogUtil.showLoadingDialog(mContext, false);
        if (CertUtils.isCertExist(mContext)) {
            // All flagged certificates are counted before the first request is sent, so count
            // starts at the full number of replacements.
            List<Certificate> certificates = CertUtils.getAllNormalCertList(mContext);
            List<Certificate> unNormalCertList = new ArrayList<>();
            for (Certificate c : certificates) {
                if (CertUtils.checkCertIsExpireForBug(c)) {//待处理
                    count++;
                    unNormalCertList.add(c);
                }
            }
            if (unNormalCertList.size() != 0) {
                for (Certificate certificate : unNormalCertList) {
                    updateCert(certificate);
                }
            } else {//正常情况，直接进入首页
                DialogUtil.closeLoadingDialog();
                mHandler.sendEmptyMessageDelayed(0, WAIT_MILLIS);
            }

        } else {
            //正常情况，直接进入首页
            DialogUtil.closeLoadingDialog();
            mHandler.sendEmptyMessageDelayed(0, WAIT_MILLIS);
        }

    }

    /**
     * Any message opens HomeActivity and finishes this activity; only message 0 is sent, after the
     * delay.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            nextActivity();
            super.handleMessage(msg);
        }
    };

    private void updateCert(final Certificate oldCertificate) {
        final UserBean userBean = UserUtils.getUserBean(mContext);
        Map<String, Object> params = new HashMap<>();
        params.put("certSn", oldCertificate.serialNumber());
        // The CSR is built from the saved user's name and Config.CERT_PIN.
        params.put("csr", CertUtils.getCSRString(mContext, userBean.getName(), Config.CERT_PIN));
        VolleyIkeyUtils.startObjectRequest(mContext, HttpUrl.getUpdateCertUrl(), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean isOk = response.getBoolean("isOk");
                    String message = response.getString("message");
                    if (isOk) {
                        // A successful reply without certEncoded installs nothing and keeps the
                        // old certificate, but still counts as done.
                        if (!response.isNull("certEncoded")) {
                            cert = response.getString("certEncoded");
                            installCert(oldCertificate);
                        } else if (--count == 0) {
                            DialogUtil.closeLoadingDialog();
                            mHandler.sendEmptyMessageDelayed(0, WAIT_MILLIS);
                        }
                    } else {
                        // A refusal shows the server's message and closes the splash without
                        // opening the home screen.
                        ToastUtils.show(mContext, message);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new VolleyIkeyUtils.OnErrorListener() {
            @Override
            public void onError() {
                // A failed request closes the splash screen, as a refused update does.
                finish();
            }
        });
    }

    private void installCert(Certificate oldCertificate) {
        // insertCert stores the new certificate, and getLastCert is used to get it back, so the
        // steps below apply to its serial number.
        CertUtils.insertCert(mContext, cert);
        Certificate c = CertUtils.getLastCert(mContext);
        SelectedCertHolder.setCert(c);

        //迁移, 设置密码和证书类型
        PWDUtils.savePWDNoMD5(mContext, c.serialNumber(), PWDUtils.getPWD(mContext, oldCertificate.serialNumber()));
        CertUtils.setCertType(mContext, c.serialNumber(), CertUtils.getCertType(mContext, oldCertificate.serialNumber()));

        //删除原证书
        CertUtils.deleteCert(mContext, oldCertificate.serialNumber());
        // Only the last replacement to finish moves on; earlier ones just lower the count.
        count--;
        if(count==0) {
            //正常情况，直接进入首页
            DialogUtil.closeLoadingDialog();
            mHandler.sendEmptyMessageDelayed(0, WAIT_MILLIS);
        }

    }


}
