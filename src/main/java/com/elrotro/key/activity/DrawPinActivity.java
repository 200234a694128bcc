/*
 * Shows a gesture-pattern pad that either sets the app's gesture password or checks it before a
 * certificate is used. In set mode the same pattern must be drawn twice before it is saved under
 * Config.GESTURE_PIN. In verify mode each wrong pattern raises a per-certificate error count, and
 * the fifth failure locks the selected certificate. The user can also fall back to the certificate
 * password dialog. Success returns RESULT_OK, and the back key in verify mode returns 2.
 */
package com.elrotro.key.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.esa.topesa.Certificate;

import com.elrotro.key.R;
import com.elrotro.key.utils.CertPWDInputUtils;
import com.elrotro.key.utils.CertUtils;
import com.elrotro.key.utils.PWDUtils;
import com.elrotro.key.utils.SelectedCertHolder;
import com.elrotro.key.view.Config;
import com.kingggg.activity.BaseActivity;
import com.kingggg.utils.SharedPreferenceUtils;
import com.kingggg.utils.TextUtils;
import com.kingggg.utils.ToastUtils;
import com.kingggg.view.LocusPassWordView;

public class DrawPinActivity extends BaseActivity {

    private LocusPassWordView mPwdView;
    private TextView operationHint1View, operationHint2View;
    private Context mContext;

    /**
     * Modes chosen by the SET_PIN and VERIFY_PIN extras; both default to false.
     */
    private boolean isSetPIN, isVerifyPIN;
    /**
     * Number of drawings accepted so far in set mode: 0 before the first drawing, 1 while waiting
     * for the confirmation.
     */
    private int count = 0;
    private String firstPIN;
    public static final String SET_PIN = "SET_PIN";
    public static final String VERIFY_PIN = "VERIFY_PIN";
    Certificate cert;
    private String certSN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setImmerseStatusColor(R.color.main_color);
        setContentView(R.layout.activity_draw_pin);
        mContext = this;
        count = 0;
        getIntentData();
        initView();
    }

    private void getIntentData() {
        isSetPIN = getIntent().getBooleanExtra(SET_PIN, false);
        isVerifyPIN = getIntent().getBooleanExtra(VERIFY_PIN, false);

        // Verify mode needs a certificate to be selected before launch, because its serial keys
        // the error count and the lock. This mode also shows the link to the password fallback.
        if (isVerifyPIN) {
            cert = SelectedCertHolder.getCert();
            certSN = cert.serialNumber();
            findViewById(R.id.tv_use_password).setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        operationHint1View = findViewById(R.id.tv_operation_hint1);
        operationHint2View = findViewById(R.id.tv_operation_hint2);
        mPwdView = findViewById(R.id.mPassWordView);
        initShowView();
    }

    private void initShowView() {
        if (isSetPIN) {
            operationHint1View.setText("请设置手势密码");
            operationHint2View.setText("请绘制手势密码");
        } else {
            operationHint1View.setText("请输入手势密码");
            operationHint2View.setText("请绘制手势密码解锁");
        }

        //提醒信息
        if(isVerifyPIN){
            mPwdView.setShortPWDHint("手势密码错误,请重新绘制");
        }else{
            mPwdView.setShortPWDHint("过于简单,请重置绘制");
        }

        mPwdView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {

            @Override
            public void onComplete(String mPassword) {
                //有输错锁定,-----------begin-----------------
                if (isVerifyPIN) {
                    // Reads the stored failure count for this certificate, or 0 when none is
                    // saved.
                    int errorCount = SharedPreferenceUtils.getInteger(mContext, "error_count", certSN, 0);

                    if(verifyPIN(mPassword)){
                        // A correct pattern resets the count to zero, so earlier misses do not
                        // carry over.
                        CertUtils.saveCertPWDErrorCount(mContext, certSN, 0);
                        ToastUtils.show(mContext, "手势密码验证成功", Toast.LENGTH_SHORT);
                        setResult(RESULT_OK);
                        finish();
                    }else{
                        mPwdView.markError();

                        errorCount++;
                        // Example: a stored count of 3 becomes 4, the toast reports 1 try left,
                        // and 4 is saved. From a stored 4 the count reaches 5, the certificate is
                        // locked and the screen closes.
                        if(errorCount!=5){
                            ToastUtils.show(mContext, "手势密码错误,剩余" + (5 - errorCount) + "次");
                            CertUtils.saveCertPWDErrorCount(mContext, certSN, errorCount);
                        }else{
                            ToastUtils.show(mContext, "手势密码错误次数过多,证书已锁定");
                            SharedPreferenceUtils.saveInteger(mContext, "error_count", certSN, 5);
                            CertUtils.setCertIsLock(mContext, certSN);
                            finish();
                        }
                    }
                }
                //------------------end-------------------------------

                if (isSetPIN) {
                    // The first drawing is kept and the pad is cleared for confirmation; the
                    // second drawing goes on to the comparison below.
                    if (count == 0) {
                        operationHint2View.setText("请再次绘制");
                        firstPIN = mPassword;
                        count++;
                        mPwdView.clearPassword(0);

                        return;
                    }

                    // A mismatch resets count, so the user starts again from the first drawing.
                    if (!TextUtils.equals(firstPIN, mPassword)) {
                        ToastUtils.show(mContext, "两次绘制不一致,请重新绘制");
                        operationHint2View.setText("请绘制手势密码");
                        mPwdView.clearPassword(0);
                        count = 0;
                        return;
                    }

                    //设置绘制手势密码
                    if (isSetPIN) {
                        ToastUtils.show(mContext, "手势密码设置成功", Toast.LENGTH_SHORT);
                        // The gesture password is stored under one shared key, not per
                        // certificate.
                        PWDUtils.savePWD(mContext, Config.GESTURE_PIN, mPassword);
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Closes without setting a result, unlike the back key in verify mode.
     */
    public void onBackEvent(View view) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. In verify mode it closes with result code 2, which is
        // distinct from RESULT_OK; in set mode it does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isVerifyPIN) {
                setResult(2);
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private boolean verifyPIN(String PIN) {
        return PWDUtils.checkPWD(mContext, Config.GESTURE_PIN, PIN);
    }

    /**
     * Falls back to the certificate password dialog. Success there counts as a pass, and failure
     * closes the screen with no result set.
     */
    public void onUsePasswordEvent(View view) {
        CertPWDInputUtils.showCertPWDDialog(mContext, cert, new CertPWDInputUtils.ResultListener() {
            @Override
            public void onSuccess() {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFail() {
                finish();
            }
        });
    }

}
