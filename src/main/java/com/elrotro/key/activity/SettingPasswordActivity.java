/*
 * Asks for a certificate password as soon as the activity opens. It then passes the PIN, together
 * with the certificate type, form id and service id from its Intent, to
 * DownloadCertDialogActivity. Whatever the download returns, this activity closes, and it passes
 * RESULT_OK on only when the download succeeded.
 */
package com.elrotro.key.activity;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.elrotro.key.R;

public class SettingPasswordActivity extends BaseFrameworkActivity {
    /**
     * Intent extra keys for callers; the same key strings are reused when forwarding the values to
     * the download activity.
     */
    public static final String CERT_TYPE = "CERT_TYPE";
    public static final String ENROLL_ID = "ENROLL_ID";//单据id
    public static final String SERVICES_ID = "SERVICES_ID";
    private AppCompatActivity mContext;
    private String certType;
    private String enrollInfoId;//单据id
    private String serviceForAppId;

    @Override
    protected int getLayoutResId() {
        super.setImmerseStatusColor(R.color.main_color);
        return R.layout.activity_setting_password;
    }

    @Override
    protected void onInitView() {
        mContext = this;
        setTitle("设置证书密码");
        certType = getIntent().getStringExtra(CERT_TYPE);
        enrollInfoId = getIntent().getStringExtra(ENROLL_ID);
        serviceForAppId = getIntent().getStringExtra(SERVICES_ID);
        // The prompt opens immediately; an extra the caller left out is read as null and forwarded
        // as null.
        setPWD(certType, enrollInfoId, serviceForAppId);
    }

    /**
     * 设置证书密码
     */
    private void setPWD(final String certType, final String enrollId, final String servicesId) {
        setPWD(mContext, new OnSetPasswordSuccessListener() {
            @Override
            public void onSuccess(String pin) {
                Intent intent = new Intent();
                intent.setClass(mContext, DownloadCertDialogActivity.class);
                intent.putExtra("PIN", pin);
                intent.putExtra("CERT_TYPE", certType);
                intent.putExtra("ENROLL_ID", enrollId);
                intent.putExtra("SERVICES_ID", servicesId);
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled. A non-OK result still finishes without setting a result,
        // so the caller receives RESULT_CANCELED.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                finish();
            }
        }
    }

}
