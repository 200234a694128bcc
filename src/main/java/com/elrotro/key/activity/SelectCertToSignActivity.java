/*
 * Lets the user pick a stored certificate and sign what a scanned QR payload asks for: a login
 * nonce for single sign-on, or an original text fetched from the server. onInitView parses the
 * payload, starts the text fetch for non-login actions, and fills the list; a response naming a
 * certSn rebuilds the list filtered to that serial. Tapping a certificate checks lock and expiry,
 * stores it in SelectedCertHolder, and then verifies the user by the configured password, gesture
 * or fingerprint method. Each successful verification ends in signData, which signs and posts the
 * result. isSignedData records that the flow has ended, so onBackPressed can decide between
 * reporting a cancel and just finishing.
 */
package com.elrotro.key.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import cn.esa.topesa.Certificate;

import com.android.volley.Response;
import com.elrotro.key.HttpUrl;
import com.elrotro.key.R;
import com.elrotro.key.UKeyApplication;
import com.elrotro.key.bean.QRScanDataBean;
import com.elrotro.key.utils.CertPWDInputUtils;
import com.elrotro.key.utils.CertUtils;
import com.elrotro.key.utils.SelectedCertHolder;
import com.elrotro.key.utils.VolleyIkeyUtils;
import com.elrotro.key.view.Config;
import com.kingggg.utils.DialogUtil;
import com.kingggg.utils.JsonUtils;
import com.kingggg.utils.StringUtils;
import com.kingggg.utils.TimeUtil;
import com.kingggg.utils.ToastUtils;
import com.nestia.biometriclib.BiometricPromptManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择证书--用于单点登录、对原文信息进行签名
 */
public class SelectCertToSignActivity extends BaseFrameworkActivity {

    @BindView(R.id.ll_cert)
    LinearLayout certListView;
    @BindView(R.id.tv_hint)
    TextView hintView;

    private AppCompatActivity mContext;
    private BiometricPromptManager mManager;
    /**
     * Parsed from qrScanResult. An action name of "login" selects the login path in every method;
     * any other value selects the original-text path.
     */
    private QRScanDataBean qrScanDataBean;
    private String qrScanResult = "";
    /**
     * Kept in a field because the update ends in onActivityResult under request code 2, which
     * needs this serial to delete the old certificate.
     */
    private String updateCertSN;//需要更新的证书的sn

    /**
     * Set true once a submission gets any server answer, or when the filtered list is empty;
     * onBackPressed reports a cancel only while it is false.
     */
    private boolean isSignedData = false;//是否去进行了签名

    @Override
    protected int getLayoutResId() {
        super.setImmerseStatusColor(R.color.main_color);
        return R.layout.activity_select_cert_to_sign;
    }

    @Override
    protected void onInitView() {
        mContext = this;
        qrScanResult = getIntent().getStringExtra("result");
        qrScanDataBean = JsonUtils.getBeanSingle(qrScanResult, QRScanDataBean.class);
        if (qrScanDataBean.getActionName().equals("login")) {
            hintView.setText("即将登录到" + qrScanDataBean.getAppName());
        } else {
            hintView.setText("即将对数据进行签名");
            //在此处拿原文
            requestSignOriginalData();
        }
        mManager = BiometricPromptManager.from(this, false);
        setTitle("请选择证书");
        // The text fetch above is asynchronous, so this unfiltered list appears first and may be
        // replaced when the response names a certificate.
        refreshCertListView("");
    }

    /**
     * 自定义证书列表
     */
    private void refreshCertListView(String filterSN) {
        // Clears old rows so each call rebuilds the list rather than appending to it; the list is
        // rebuilt after a filter arrives and after an update.
        certListView.removeAllViews();
        List<Certificate> certificateList = CertUtils.getNoDeleteCertList(mContext);
        for (int i = 0; i < certificateList.size(); i++) {
            final Certificate cert = certificateList.get(i);
            //如果有证书sn过滤器，则只显示对应sn的证书
            if (StringUtils.isNotBlank(filterSN)&&!cert.serialNumber().toUpperCase().equals(filterSN.toUpperCase())) {
                // The match ignores case because both sides are uppercased, so filter "ab12" keeps
                // serial "AB12".
                continue;
            }
            // The name shown is the text after the first "CN=" in the subject, up to any later
            // "CN=". For example, "O=Org, CN=Test" shows "Test".
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_select_cert, null);
            ((TextView) view.findViewById(R.id.tv_name)).setText(cert.subject().split("CN=")[1]);
            ((TextView) view.findViewById(R.id.tv_type)).setText("证书类型:" +
                    CertUtils.getCertTypeStr(mContext, cert.serialNumber()));
            ((TextView) view.findViewById(R.id.tv_time)).setText("到期时间:" + TimeUtil.formatToStr(cert.notAfter(), "yyyy年MM月dd日"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lock check runs before the expiry check, so a locked certificate that
                    // has also expired shows only the lock toast.
                    if (CertUtils.checkCertIsLock(mContext, cert.serialNumber())) {
                        ToastUtils.show(mContext, "该证书已经被锁定，请先证书解锁");
                        return;
                    }
                    //证书过期
                    if (CertUtils.checkCertIsExpire(cert)) {
                        DialogUtil.showHintDialog(mContext, "证书更新",
                                "此证书已过期，是否更新", "更新证书", "取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The positive button starts the update; the cancel button
                                        // is null.
                                        updateCertToSetPWD(cert.serialNumber());
                                    }
                                }, null, null);
                        return;
                    }
                    DialogUtil.showHintDialog(mContext, "选择证书", "确定选择这张证书?", "确定", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // verifyPIN stores this certificate in SelectedCertHolder, which
                            // signData and both post methods read later.
                            verifyPIN(cert);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null);
                }
            });
            certListView.addView(view);
        }
        //加滤镜后没有证书
        if(StringUtils.isNotBlank(filterSN)&&certListView.getChildCount()==0){
            // With a filter, zero rows means no stored certificate has the requested serial.
            // Pressing the button ends the flow without a cancel report.
            DialogUtil.showHintDialog(mContext, "扫码签名", "该APP中不包含本次签名所需有效证书", "确定", null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            isSignedData = true;
                            finish();
                        }
                    }, null, null);
        }
    }

    /**
     * 由于证书过期更新证书并设置新密码
     *
     * @param certSN 需要更新的证书的sn
     */
    private void updateCertToSetPWD(String certSN) {
        // Stored before the password step, because the download result arrives later in
        // onActivityResult.
        updateCertSN = certSN;
        setPWD(mContext, new OnSetPasswordSuccessListener() {
            @Override
            public void onSuccess(String pwd) {
                // Runs only after a new password is set. The download screen receives that PIN,
                // the old serial and the certificate type looked up by that serial.
                Intent intent = new Intent();
                intent.setClass(mContext, DownloadCertDialogActivity.class);
                intent.putExtra("PIN", pwd);
                intent.putExtra("UPDATE_CERT_SN", certSN);
                intent.putExtra("CERT_TYPE", CertUtils.getCertType(mContext, certSN));
                startActivityForResult(intent, 2);
            }
        });
    }

    /**
     * 去进行密码校验
     */
    private void verifyPIN(Certificate certificate) {
        // Stored before verification because the gesture path comes back through onActivityResult,
        // which has no certificate reference of its own; signData reads the certificate from the
        // holder.
        SelectedCertHolder.setCert(certificate);
        //在对证书操作之前验证
        String pwdType = UKeyApplication.getInstance().getPWDType();
        //密码
        if (Config.IS_PASSWORD.equals(pwdType)) {
            // The three method checks are separate ifs, not else-if; a type that matches none of
            // them does nothing.
            CertPWDInputUtils.showCertPWDDialog(mContext, certificate, new CertPWDInputUtils.ResultListener() {
                @Override
                public void onSuccess() {
                    //开始进行签名操作
                    signData(Config.CERT_PIN);
                }

                @Override
                public void onFail() {
                    //终止操作
                }
            });
        }
        //手势密码
        if (Config.IS_GESTURE.equals(pwdType)) {
            Intent intent = new Intent();
            intent.setClass(mContext, DrawPinActivity.class);
            intent.putExtra("VERIFY_PIN", true);
            // Request code 1 leads to signData when the gesture screen returns RESULT_OK.
            startActivityForResult(intent, 1);
        }
        //指纹
        if (Config.IS_FINGERPRINT.equals(pwdType)) {
            // Without fingerprint hardware, this branch does nothing and shows no message.
            if (mManager.isHardwareDetected()) {
                verifyFingerprintEvent(certificate);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Cancelled results change nothing, so for request code 2 updateCertSN simply stays set.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                //证书签名-手势密码验证通过
                case 1:
                    signData(Config.CERT_PIN);
                    break;
                //更新证书成功，删除旧证书
                case 2:
                    // The list is rebuilt without a filter, so any certSn filter from the text
                    // fetch no longer applies after an update.
                    CertUtils.deleteCert(mContext, updateCertSN);
                    refreshCertListView("");
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 指纹识别事件
     */
    private void verifyFingerprintEvent(final Certificate cert) {
        //判断设备内是否有录入的指纹
        if (!mManager.hasEnrolledFingerprints()) {
            // The positive button only opens system settings; nothing here resumes signing when
            // the user comes back.
            DialogUtil.showHintDialog(mContext, "指纹免密", "检测到暂无可用指纹，请先去系统设置设置指纹识别", "确定", "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent launchIntent = new Intent("android.settings.SETTINGS");
                    startActivity(launchIntent);
                }
            }, null, null);
            return;
        }
        if (mManager.isBiometricPromptEnable()) {
            mManager.authenticate(new BiometricPromptManager.OnBiometricIdentifyCallback() {
                @Override
                public void onUsePassword() {
                    //输入密码
                    CertPWDInputUtils.showCertPWDDialog(mContext, cert, new CertPWDInputUtils.ResultListener() {
                        @Override
                        public void onSuccess() {
                            signData(Config.CERT_PIN);
                        }

                        @Override
                        public void onFail() {
                            //终止操作
                        }
                    });
                }

                @Override
                public void onSucceeded() {
                    signData(Config.CERT_PIN);
                }

                @Override
                public void onFailed() {
                }

                @Override
                public void onError(int code, String reason) {
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            // Shown when hardware and fingerprints exist but the prompt reports it cannot be used.
            ToastUtils.show(mContext, "未知问题！不能进行指纹识别");
        }
    }

    /**
     * 根据证书进行P7签名
     *
     * @param pin 验证密码
     */
    private void signData(String pin) {
        //原文尚未取得时不签名
        if (!qrScanDataBean.getActionName().equals("login") && StringUtils.isBlank(qrScanDataBean.getOriginalText())) {
            // Covers a text fetch that has not returned yet or that failed. Login needs no text,
            // because it signs the nonce.
            ToastUtils.show(mContext, "未获取到签名原文，无法签名");
            return;
        }
        //证书签名
        DialogUtil.showLoadingDialog(mContext, false);
        // Login signs the nonce and other actions sign the fetched text. Every caller passes
        // Config.CERT_PIN as the pin.
        if (qrScanDataBean.getActionName().equals("login")) {
            String signData = CertUtils.p7SignData(mContext, SelectedCertHolder.getCert(),
                    qrScanDataBean.getLoginNonce(), pin);
            postLoginSignData(signData, qrScanDataBean);
        } else {
            String signData = CertUtils.p7SignData(mContext, SelectedCertHolder.getCert(),
                    qrScanDataBean.getOriginalText(), pin);
            postSignOriginalData(signData, qrScanDataBean);
        }
    }

    /**
     * 提交原文的签名数据
     */
    private void postSignOriginalData(String signedData, QRScanDataBean _qrScanDataBean) {
        DialogUtil.showLoadingDialog(mContext, false);
        // The server matches the signature by appId and signatureUuid, and the certificate by the
        // serial of the one held in SelectedCertHolder.
        Map<String, Object> map = new HashMap<>();
        map.put("appId", _qrScanDataBean.getAppId());
        map.put("signatureUuid", _qrScanDataBean.getSignatureUuid());
        map.put("certSn", SelectedCertHolder.getCert().serialNumber());
        map.put("signedData", signedData);

        VolleyIkeyUtils.startObjectRequest(mContext, HttpUrl.postSignOriginalDataUrl(), map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Closed before the response is parsed, so a response without isOk or message
                    // still closes the dialog before the JSONException is caught and only printed.
                    DialogUtil.closeLoadingDialog();
                    boolean isOk = response.getBoolean("isOk");
                    String message = response.getString("message");
                    if (isOk) {
                        ToastUtils.show(mContext, message);
                        uploadOperationEvent("签名", "成功", "数据签名成功：" + _qrScanDataBean.getAppName(),
                                SelectedCertHolder.getCert().serialNumber(), true);
                        // Success closes the screen. Failure keeps the list open but still sets
                        // isSignedData, so a later back press finishes without reporting a cancel.
                        isSignedData = true;
                        finish();
                    } else {
                        ToastUtils.show(mContext, message);
                        isSignedData = true;
                        uploadOperationEvent("签名", "失败", "数据签名失败：" + _qrScanDataBean.getAppName() + "  " + message,
                                SelectedCertHolder.getCert().serialNumber(), false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取待签名的原文数据
     */
    private void requestSignOriginalData() {
        DialogUtil.showLoadingDialog(mContext, false);
        Map<String, Object> map = new HashMap<>();
        // Only the signatureUuid from the payload is sent; the response supplies the text and may
        // supply the serial of the required certificate.
        map.put("signatureUuid", qrScanDataBean.getSignatureUuid());

        VolleyIkeyUtils.startObjectRequest(mContext, HttpUrl.getOriginalTextUrl(), map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            DialogUtil.closeLoadingDialog();
                            boolean isOk = response.getBoolean("isOk");
                            String message = response.getString("message");
                            if (isOk) {
                                // getString throws when originalText is absent; the catch then
                                // leaves the text unset, and signData refuses to sign.
                                String originalText = response.getString("originalText");
                                //得到该签名需要的证书的sn
                                String certSn="";
                                // isNull is true for both a missing key and a JSON null, so either
                                // case leaves certSn empty and the list unfiltered.
                                if(!response.isNull("certSn")){
                                    certSn = response.getString("certSn");
                                }
                                qrScanDataBean.setOriginalText(originalText);
                                //如果有sn重定义了过滤器，则按照sn进行过滤证书
                                if(StringUtils.isNotBlank(certSn)){
                                    // A non-blank serial replaces the full list with the matching
                                    // certificate, or with the no-certificate dialog when none
                                    // matches.
                                    refreshCertListView(certSn);
                                }
                            } else {
                                // On failure the original text stays unset, so any later signing
                                // attempt stops at the check in signData.
                                ToastUtils.show(mContext, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 进行单点登录的签名
     */
    private void postLoginSignData(String signedData, QRScanDataBean _qrScanDataBean) {
        DialogUtil.showLoadingDialog(mContext, false);
        Map<String, Object> map = new HashMap<>();
        // The login post carries the nonce together with its signature and the qrTicketUuid from
        // the payload.
        map.put("appId", _qrScanDataBean.getAppId());
        map.put("loginNonce", _qrScanDataBean.getLoginNonce());
        map.put("signedData", signedData);
        map.put("qrTicketUuid", _qrScanDataBean.getQrTicketUuid());

        VolleyIkeyUtils.startObjectRequest(mContext, HttpUrl.postSignLogonDataUrl(), map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // As in the other posts, the dialog closes first, so a malformed
                            // response does not leave it showing.
                            DialogUtil.closeLoadingDialog();
                            boolean isOk = response.getBoolean("isOk");
                            String message = response.getString("message");
                            if (isOk) {
                                ToastUtils.show(mContext, message);
                                uploadOperationEvent("登录", "成功", "扫码登录成功：" + qrScanDataBean.getAppName(),
                                        SelectedCertHolder.getCert().serialNumber(), true);
                                isSignedData = true;
                                finish();
                            } else {
                                ToastUtils.show(mContext, message);
                                // The screen stays open after a failure, but the flow counts as
                                // ended for onBackPressed.
                                isSignedData = true;
                                uploadOperationEvent("登录", "失败", "扫码登录失败：" + qrScanDataBean.getAppName() + "  " + message,
                                        SelectedCertHolder.getCert().serialNumber(), false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Before any submission, a chosen certificate leads to a cancel report with its serial,
        // and this branch does not call finish itself; with no certificate held, the screen just
        // closes.
        if(!isSignedData) {
            if (qrScanDataBean.getActionName().equals("login")) {
                if (SelectedCertHolder.getCert() != null) {
                    uploadOperationEvent("登录", "取消", "扫码登录取消：" + qrScanDataBean.getAppName(),
                            SelectedCertHolder.getCert().serialNumber(), true);
                } else {
                    finish();
                }
            } else {
                if (SelectedCertHolder.getCert() != null) {
                    uploadOperationEvent("签名", "取消", "数据签名取消：" + qrScanDataBean.getAppName(),
                            SelectedCertHolder.getCert().serialNumber(), true);
                } else {
                    finish();
                }
            }
        }else{
            finish();
        }
    }
}
