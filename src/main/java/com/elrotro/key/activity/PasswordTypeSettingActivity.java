/*
 * Lets the user choose how the app is unlocked without typing the password: by password only, by
 * fingerprint, or by a drawn gesture. The current mode is read from the application, and the two
 * switches are set to match it. Turning a switch on starts a check: a biometric prompt for
 * fingerprint, or the pin-drawing screen for gesture. Only a successful check stores the new mode
 * under "pwd_type" in the "config" preferences and turns the other switch off. The field `type`
 * mirrors the stored mode, so the listeners can tell whether turning a switch off should fall back
 * to password.
 */
package com.elrotro.key.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.elrotro.key.R;
import com.elrotro.key.UKeyApplication;
import com.elrotro.key.view.Config;
import com.kingggg.utils.DialogUtil;
import com.kingggg.utils.SharedPreferenceUtils;
import com.kingggg.utils.ToastUtils;
import com.kyleduo.switchbutton.SwitchButton;
import com.nestia.biometriclib.BiometricPromptManager;

public class PasswordTypeSettingActivity extends BaseFrameworkActivity  {

    @BindView(R.id.sb_fingerprint)
    SwitchButton        fingerprintView;

    @BindView(R.id.sb_gesture)
    SwitchButton        gestureView;

    @BindView(R.id.ll_fingerprint)
    LinearLayout        parentView;

    private BiometricPromptManager      mManager;
    private String                      type;
    private AppCompatActivity           mContext;

    @Override
    protected int getLayoutResId() {
        super.setImmerseStatusColor(R.color.main_color);
        return R.layout.activity_password_type_setting;
    }

    @Override
    protected void onInitView() {
        setTitle("\u672c\u5730\u514d\u5bc6");
        mContext = this;
        // The manager must exist before checkFingerprintIsWork and setFingerprintEvent use it.
        mManager = BiometricPromptManager.from(this, true);
        checkFingerprintIsWork();
        // Initial states are set before the listeners are attached, so these programmatic
        // setChecked calls start no authentication and write no preference.
        initStatusView();
        fingerprintView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    setFingerprintEvent();
                else {
                    // Falls back to password only if fingerprint is the active mode, so unchecking
                    // this switch after a gesture success leaves the gesture mode stored.
                    if (type.equals(Config.IS_FINGERPRINT)) {
                        SharedPreferenceUtils.saveString(mContext, "config", "pwd_type", Config.IS_PASSWORD);
                        type = Config.IS_PASSWORD;
                    }
                }
            }
        });
        gestureView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    setGestureEvent();
                else {
                    if (type.equals(Config.IS_GESTURE)) {
                        SharedPreferenceUtils.saveString(mContext, "config", "pwd_type", Config.IS_PASSWORD);
                        type = Config.IS_PASSWORD;
                    }
                }
            }
        });
    }

    /**
     * Only the three known mode values change the switches; any other value leaves them as they
     * are. When called again from onError, the listeners are live, but turning fingerprint off
     * there saves nothing unless fingerprint is already the mode.
     */
    private void initStatusView() {
        type = UKeyApplication.getInstance().getPWDType();
        if (Config.IS_PASSWORD.equals(type)) {
            fingerprintView.setChecked(false);
            gestureView.setChecked(false);
        }
        if (Config.IS_FINGERPRINT.equals(type)) {
            fingerprintView.setChecked(true);
            gestureView.setChecked(false);
        }
        if (Config.IS_GESTURE.equals(type)) {
            fingerprintView.setChecked(false);
            gestureView.setChecked(true);
        }
    }


    /**
     * 检查指纹是否可用
     */
    private void checkFingerprintIsWork() {
        // Without fingerprint hardware, the whole fingerprint row is hidden rather than left
        // unusable.
        if (!mManager.isHardwareDetected()){
            parentView.setVisibility(View.GONE);
        }
    }

    private void setFingerprintEvent() {
        // With no enrolled fingerprint, the switch is rolled back first, and a dialog offers to
        // open the system Settings screen; the mode is left unchanged.
        if (!mManager.hasEnrolledFingerprints()) {
            fingerprintView.setChecked(false);
            DialogUtil.showHintDialog(mContext, "\u6307\u7eb9\u514d\u5bc6",
                    "\u68c0\u6d4b\u5230\u6682\u65e0\u53ef\u7528\u6307\u7eb9\uff0c\u8bf7\u5148\u53bb\u7cfb\u7edf\u8bbe\u7f6e\u8bbe\u7f6e\u6307\u7eb9\u8bc6\u522b", "\u53bb\u8bbe\u7f6e",
                    "\u53d6\u6d88", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(intent);
                        }
                    }, null, null);
            return;
        }
        if (mManager.isBiometricPromptEnable()) {
            mManager.authenticate(
                    new BiometricPromptManager.OnBiometricIdentifyCallback() {
                        @Override
                        public void onUsePassword() {
                            // Rolling the switch back fires its listener, but `type` is not yet
                            // fingerprint, so the stored mode stays as it was.
                            fingerprintView.setChecked(false);
                        }
                        @Override
                        public void onSucceeded() {
                            // `type` is updated before the gesture switch is turned off, so the
                            // gesture listener sees fingerprint as the mode and does not overwrite
                            // it with password.
                            type = Config.IS_FINGERPRINT;
                            ToastUtils.show(mContext, "\u8bbe\u7f6e\u6307\u7eb9\u514d\u5bc6\u6210\u529f");
                            gestureView.setChecked(false);
                            SharedPreferenceUtils.saveString(mContext, "config", "pwd_type", Config.IS_FINGERPRINT);
                        }

                        @Override
                        public void onFailed() {
                        }

                        @Override
                        public void onError(int code, String reason) {
                            initStatusView();
                        }

                        @Override
                        public void onCancel() {
                            fingerprintView.setChecked(false);
                        }
                    }
            );
        } else {
            // If the biometric prompt cannot be used, the switch is reverted and a toast is shown.
            ToastUtils.show(mContext, "\u672a\u77e5\u95ee\u9898\uff01\u4e0d\u80fd\u8bbe\u7f6e\u6307\u7eb9\u514d\u5bc6");
            fingerprintView.setChecked(false);
        }

    }

    private void setGestureEvent() {
        Intent gestureIntent = new Intent();
        gestureIntent.setClass(mContext, DrawPinActivity.class);
        gestureIntent.putExtra("SET_PIN", true);
        // Request code 1 is the value that onActivityResult checks to recognise the reply from the
        // pin-drawing screen.
        startActivityForResult(gestureIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // As in the fingerprint success path, `type` is set first, so turning fingerprint
                // off below does not write password over gesture.
                type = Config.IS_GESTURE;
                ToastUtils.show(mContext, "\u8bbe\u7f6e\u624b\u52bf\u514d\u5bc6\u6210\u529f");
                fingerprintView.setChecked(false);
                SharedPreferenceUtils.saveString(mContext, "config", "pwd_type", Config.IS_GESTURE);
            } else {
                // Any result other than RESULT_OK, such as the user backing out, reverts the
                // gesture switch and keeps the previous mode.
                gestureView.setChecked(false);
            }
        }
    }

}
