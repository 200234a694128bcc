/*
 * Runs a small dialog-style screen that fetches a digital certificate from the server and installs
 * it on the device, with each step driven by a delayed Handler message. The launch extras pick the
 * request: a certificate serial means renewal; otherwise an enrollment id, a service id or the
 * user's own profile data is sent, each with a CSR. Message 1 fires two seconds after start and
 * sends the request. A good reply stores the encoded certificate and posts message 2, which posts
 * message 3, which installs it. A network error, a refusal, a missing certificate or a malformed
 * reply just closes the screen, and only a completed install returns RESULT_OK.
 */
package com.elrotro.key.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.kingggg.utils.StringUtils;
import com.kingggg.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadCertDialogActivity extends BaseFrameworkActivity {

    /**
     * Intent extra keys that getIntentData reads, so callers must put their values under these
     * names.
     */
    public static final String PIN = "PIN";
    public static final String UPDATE_CERT_SN = "UPDATE_CERT_SN";
    public static final String CERT_TYPE = "CERT_TYPE";
    public static final String ENROLL_ID = "ENROLL_ID";
    public static final String SERVICES_ID = "SERVICES_ID";

    private Activity mContext;
    private AnimationDrawable loadingAnim;
    private TextView loadingHintView;
    /**
     * Password from the caller, saved against the new certificate's serial once it is installed;
     * the CSR itself is built with Config.CERT_PIN, not with this value.
     */
    private String pin;
    private String updateCertSN;
    private String certType;
    private String enrollInfoId;
    private String serviceForAppId;
    /**
     * Encoded certificate from the latest successful reply; it is set before message 2 is posted
     * and is read by installCert.
     */
    private String cert;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_loading_hint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_hint);
        mContext = this;
        // The extras must be read before initView, because the timer that initView starts ends in
        // code that branches on them.
        getIntentData();
        initView();
    }

    @Override
    protected void onInitView() {
        // Wrap-content size and centre gravity make the window a small centred box rather than a
        // full-screen page.
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        mContext = this;
    }


    /**
     * A missing extra leaves its field null.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        pin = intent.getStringExtra(PIN);
        updateCertSN = intent.getStringExtra(UPDATE_CERT_SN);
        certType = intent.getStringExtra(CERT_TYPE);
        enrollInfoId = intent.getStringExtra(ENROLL_ID);
        serviceForAppId = intent.getStringExtra(SERVICES_ID);
    }

    private void initView() {
        loadingHintView = findViewById(R.id.tv_loading_hint);
        ImageView iconImg = findViewById(R.id.iv_loading);
        loadingHintView.setText("检查安装环境");
        loadingAnim = (AnimationDrawable) iconImg.getBackground();
        loadingAnim.start();

        // Message 1 after two seconds starts the network step, and the spinner keeps running until
        // the screen closes.
        timeHandler.sendEmptyMessageDelayed(1, 2000);
    }

    @Override
    protected void onDestroy() {
        // 界面关闭时移除尚未执行的步骤
        timeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @SuppressLint("HandlerLeak")
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The steps run in the order 1, 2, 3. Message 1 sends the request, a success reply
            // posts 2 after one second, 2 posts 3 after two more seconds, and 3 installs. A good
            // run therefore shows at least five seconds of hints plus network time.
            switch (msg.what) {
                case 1:
                    loadingHintView.setText("您的数字证书正在下载");
                    // Renewal comes first: when a serial is set, enrollInfoId and serviceForAppId
                    // are ignored. Example: UPDATE_CERT_SN blank, ENROLL_ID "12" and SERVICES_ID
                    // "7" leads to applyCertByEnrollId only.
                    if (StringUtils.isBlank(updateCertSN)) {
                        if (StringUtils.isNotBlank(enrollInfoId))
                            applyCertByEnrollId();
                        else if (StringUtils.isNotBlank(serviceForAppId))
                            applyCertByServicesId();
                        else
                            applyCert();
                    } else {
                        updateCert();
                    }


                    break;
                case 2:

                    loadingHintView.setText("您的数字证书正在安装");
                    timeHandler.sendEmptyMessageDelayed(3, 2000);
                    break;
                case 3:
                    installCert();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    //下载-申请证书
    private void applyCert() {
        // Sends the signed-in user's name, ID card number, phone and email, plus a fresh CSR for
        // that name. This path runs only when no serial, enrollment id or service id came in.
        UserBean userBean = UserUtils.getUserBean(mContext);

        Map<String, Object> params = new HashMap<>();
        params.put("staffName", userBean.getName());
        params.put("staffIdCardNum", userBean.getIdCard());
        params.put("staffMobile", userBean.getPhone());
        params.put("staffEmail", userBean.getEmail());
        params.put("csr", CertUtils.getCSRString(mContext, userBean.getName(), Config.CERT_PIN));
        // The reply must carry isOk, message and, on success, certEncoded. The error listener
        // closes the screen without a result.
        VolleyIkeyUtils.startObjectRequest(mContext, HttpUrl.getCertByStaffUrl(), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    // getString throws when "message" is absent, so even a successful reply
                    // without it lands in the catch, which closes the dialog.
                    boolean isOk = object.getBoolean("isOk");
                    String message = object.getString("message");
                    if (isOk) {
                        // If isOk is true but certEncoded is null, the dialog closes without a
                        // certificate.
                        if (!object.isNull("certEncoded")) {
                            cert = object.getString("certEncoded");
                            // Only a stored certificate moves on to the install step; message 2
                            // follows one second later.
                            timeHandler.sendEmptyMessageDelayed(2, 1000);
                        } else {
                            finish();
                        }
                    } else {
                        // A refusal from the server shows its message to the user and closes the
                        // screen with no result set.
                        ToastUtils.show(mContext, message);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                }

            }
        }, new VolleyIkeyUtils.OnErrorListener() {
            @Override
            public void onError() {
                finish();
            }
        });
    }

    //下载-通过enrollInfoId申请证书
    private void applyCertByEnrollId() {
        // Reply handling matches applyCert, but the request carries only enrollInfoId and the CSR;
        // the user bean supplies just the name for the CSR.
        UserBean userBean = UserUtils.getUserBean(mContext);

        Map<String, Object> params = new HashMap<>();
        params.put("enrollInfoId", enrollInfoId);
        params.put("csr", CertUtils.getCSRString(mContext, userBean.getName(), Config.CERT_PIN));
        VolleyIkeyUtils.startObjectRequest(mContext, HttpUrl.getCertByEnrollIdUrl(), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    boolean isOk = object.getBoolean("isOk");
                    String message = object.getString("message");
                    if (isOk) {
                        if (!object.isNull("certEncoded")) {
                            cert = object.getString("certEncoded");
                            timeHandler.sendEmptyMessageDelayed(2, 1000);
                        } else {
                            finish();
                        }
                    } else {
                        ToastUtils.show(mContext, message);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                }

            }
        }, new VolleyIkeyUtils.OnErrorListener() {
            @Override
            public void onError() {
                finish();
            }
        });
    }

    //通过serviceForAppId申请证书
    private void applyCertByServicesId() {
        // Reply handling matches applyCert, but the request carries only serviceForAppId and the
        // CSR; the user bean supplies just the name for the CSR.
        UserBean userBean = UserUtils.getUserBean(mContext);

        Map<String, Object> params = new HashMap<>();
        params.put("serviceForAppId", serviceForAppId);
        params.put("csr", CertUtils.getCSRString(mContext, userBean.getName(), Config.CERT_PIN));
        VolleyIkeyUtils.startObjectRequest(mContext, HttpUrl.getCertByServicesIdUrl(), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    boolean isOk = object.getBoolean("isOk");
                    String message = object.getString("message");
                    if (isOk) {
                        if (!object.isNull("certEncoded")) {
                            cert = object.getString("certEncoded");
                            timeHandler.sendEmptyMessageDelayed(2, 1000);
                        } else {
                            finish();
                        }
                    } else {
                        ToastUtils.show(mContext, message);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                }

            }
        }, new VolleyIkeyUtils.OnErrorListener() {
            @Override
            public void onError() {
                finish();
            }
        });
    }

    private void installCert() {
        // The certificate read back by getLastCert right after insertion is the one that is
        // selected, keyed and logged below.
        CertUtils.insertCert(mContext, cert);
        Certificate certificate = CertUtils.getLastCert(mContext);


        //自动选中当前证书
        SelectedCertHolder.setCert(certificate);

        //保存pin至本地
        PWDUtils.savePWD(mContext, certificate.serialNumber(), pin);

        //记录下载类型
        if (certType.equals(Config.IS_PERSON)) {
            uploadOperationEvent("下载", "成功", "下载个人证书：成功", SelectedCertHolder.getCert().serialNumber(), false);
        } else {
            uploadOperationEvent("下载", "成功", "下载单位证书：成功", SelectedCertHolder.getCert().serialNumber(), false);
        }

        // Records certType against the new serial.
        CertUtils.setCertType(mContext, certificate.serialNumber(), certType);

        // RESULT_OK is set only here. Every other exit closes without a result, so the caller
        // receives RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }

    private void updateCert() {
        UserBean userBean = UserUtils.getUserBean(mContext);

        Map<String, Object> params = new HashMap<>();
        // Renewal sends the old serial with a new CSR, and the reply then goes through the same
        // install steps as a first download.
        params.put("certSn", updateCertSN);
        params.put("csr", CertUtils.getCSRString(mContext, userBean.getName(), Config.CERT_PIN));
        VolleyIkeyUtils.startObjectRequest(mContext, HttpUrl.getUpdateCertUrl(), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    boolean isOk = object.getBoolean("isOk");
                    String message = object.getString("message");
                    if (isOk) {
                        if (!object.isNull("certEncoded")) {
                            cert = object.getString("certEncoded");
                            timeHandler.sendEmptyMessageDelayed(2, 1000);
                        } else {
                            finish();
                        }
                    } else {
                        ToastUtils.show(mContext, message);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                }

            }
        }, new VolleyIkeyUtils.OnErrorListener() {
            @Override
            public void onError() {
                finish();
            }
        });
    }

}
