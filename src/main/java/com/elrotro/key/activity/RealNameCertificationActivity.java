/*
 * Collects a name, ID card number, mobile number and email, checks them, and completes real-name
 * verification either locally or online. onStartEvent checks the four fields in order and packs
 * them into a UserBean. The reserved test name saves the bean locally and offers certificate
 * application in a dialog. Any other name goes to startCertification, whose success callback
 * routes by the two flags read in onInitView. Both paths can open SelectCertTypeActivity with
 * request code 1, and onActivityResult passes that child's success back to this screen's caller as
 * one RESULT_OK.
 */
package com.elrotro.key.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;

import com.elrotro.key.R;
import com.elrotro.key.bean.UserBean;
import com.elrotro.key.utils.UserUtils;
import com.kingggg.utils.DialogUtil;
import com.kingggg.utils.StringUtils;
import com.kingggg.utils.ToastUtils;

/**
 * 实名认证
 */
public class RealNameCertificationActivity extends BaseFrameworkActivity {

    @BindView(R.id.et_name)
    EditText nameView;
    @BindView(R.id.et_id_card)
    EditText idCardView;
    @BindView(R.id.et_phone)
    EditText phoneView;
    @BindView(R.id.et_email)
    EditText emailView;

    /**
     * Set to this in onInitView and used as the Context for toasts, dialogs and intents, including
     * inside anonymous listeners where this would mean the listener.
     */
    private AppCompatActivity mContext;
    /**
     * When true, a successful online check goes on to certificate type selection instead of
     * finishing; it is tested before isQrScan, so it wins if both are set.
     */
    private boolean isApplyCert = false;
    /**
     * When true and isApplyCert is false, success opens QrScanActivity and closes this screen
     * without setting a result.
     */
    private boolean isQrScan = false;

    @Override
    protected int getLayoutResId() {
        super.setImmerseStatusColor(R.color.main_color);
        return R.layout.activity_real_name_certification;
    }

    @Override
    protected void onInitView() {
        setTitle("实名认证");
        // Missing extras default to false, so a plain launch ends with RESULT_OK as soon as the
        // online check succeeds.
        isApplyCert = getIntent().getBooleanExtra("isApplyCert", false);
        isQrScan = getIntent().getBooleanExtra("isQrScan", false);
        mContext = this;
    }

    /**
     * Stops at the first failing check and shows one toast for it. For example, a filled name with
     * an empty ID field shows only the ID prompt, and the phone and email are not looked at.
     */
    public void onStartEvent(View view) {
        // A rapid second tap returns here, so one press cannot start two submissions.
        if (isDoubleClick()) {
            return;
        }
        String nameStr = nameView.getText().toString();
        // The blank check comes before the format check, so an empty field gets the please-enter
        // prompt rather than the enter-a-correct-value prompt.
        if (StringUtils.isBlank(nameStr)) {
            ToastUtils.show(mContext, "请输入姓名");
            return;
        }
        String idCardStr = idCardView.getText().toString();
        if (StringUtils.isBlank(idCardStr)) {
            ToastUtils.show(mContext, "请输入身份证号");
            return;
        }
        if (!StringUtils.isIdCard(idCardStr)) {
            ToastUtils.show(mContext, "请输入正确的身份证号");
            return;
        }
        String phoneStr = phoneView.getText().toString();
        if (StringUtils.isBlank(phoneStr)) {
            ToastUtils.show(mContext, "请输入手机号");
            return;
        }
        if (!StringUtils.isMobile(phoneStr)) {
            ToastUtils.show(mContext, "请输入正确的手机号");
            return;
        }
        String emailStr = emailView.getText().toString();
        if (StringUtils.isBlank(emailStr)) {
            ToastUtils.show(mContext, "请输入邮箱地址");
            return;
        }
        if (!StringUtils.isEmail(emailStr)) {
            ToastUtils.show(mContext, "请输入正确的邮箱地址");
            return;
        }
        // Built only after all four fields pass, so the saved or submitted bean never holds a
        // rejected value.
        final UserBean bean = new UserBean();
        bean.setName(nameStr);
        bean.setIdCard(idCardStr);
        bean.setPhone(phoneStr);
        bean.setEmail(emailStr);

        //姓名为“应用测试”时跳过在线实名认证，直接保存用户信息
        if (nameStr.equals("应用测试")) {
            // The local path ignores isApplyCert and isQrScan; the user chooses in the dialog
            // between applying for a certificate and finishing.
            UserUtils.saveUserBean(mContext, bean);
            DialogUtil.showHintDialog(mContext, "实名认证", "实名认证成功！是否申请证书？", "申请证书", "暂不申请", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent intent = new Intent();
                    intent.setClass(mContext, SelectCertTypeActivity.class);
                    // Request code 1 matches the case in onActivityResult, which closes this
                    // screen once the type selection returns RESULT_OK.
                    startActivityForResult(intent, 1);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    ToastUtils.show(mContext, "实名认证成功！");
                    setResult(RESULT_OK);
                    finish();
                }
            }, null);
        } else {
            // The listener has only an onSuccess callback, so this screen reacts only to success
            // and otherwise stays open with the entered values.
            startCertification(mContext, bean, new OnCertificationSuccessListener() {
                @Override
                public void onSuccess() {
                    if (isApplyCert) {
                        ToastUtils.show(mContext, "实名认证成功！");
                        Intent intent = new Intent();
                        intent.setClass(mContext, SelectCertTypeActivity.class);
                        startActivityForResult(intent, 1);
                    } else if (isQrScan) {
                        ToastUtils.show(mContext, "实名认证成功！");
                        Intent intent = new Intent();
                        intent.setClass(mContext, QrScanActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        ToastUtils.show(mContext, "实名认证成功！");
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child leaves this screen open, so the user can choose again.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }
}
