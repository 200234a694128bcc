/*
 * Common base for the app's screens, layered on BaseActivity: onCreate runs a fixed setup sequence
 * that calls the subclass's layout-id and view-init hooks. The class also adds shared helpers for
 * titles, back handling, click throttling, server event logging, face-based identity verification
 * and two-step certificate password entry. Verification starts in startCertification, which chains
 * a liveness step and a name-and-ID comparison. The listener built by getAuthBuilder then reports
 * the outcome through uploadFaceVerifyRecordEvent and, on a match, saves the user and notifies the
 * caller. firstClickTime and settingPWD are per-instance state kept across calls.
 */
package com.elrotro.key.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.Response;
import com.authreal.api.AuthBuilder;
import com.authreal.api.FormatException;
import com.authreal.api.OnResultCallListener;
import com.authreal.component.AuthComponentFactory;
import com.authreal.component.CompareItemFactory;
import com.authreal.component.CompareItemSession;
import com.hb.dialog.myDialog.MyPayInputDialog;
import com.elrotro.key.HttpUrl;
import com.elrotro.key.R;
import com.elrotro.key.bean.UserBean;
import com.elrotro.key.utils.UserUtils;
import com.elrotro.key.utils.VolleyIkeyUtils;
import com.elrotro.key.view.CertPWDDialog;
import com.elrotro.key.view.Config;
import com.kingggg.activity.BaseActivity;
import com.kingggg.utils.StringUtils;
import com.kingggg.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFrameworkActivity extends BaseActivity {
    /**
     * Time in ms of the last click that isDoubleClick accepted; it starts at zero, so the first
     * call passes.
     */
    private long firstClickTime = 0;
    /**
     * Password from the first entry of the current setPWD round; blank means the next dialog
     * result is treated as a first entry.
     */
    private String settingPWD = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so a subclass override can adjust the window before the
        // content view is set.
        onWindowCreate();
        // getLayoutResId is evaluated here, so its side effects in subclasses, such as the
        // status-bar color call, also happen before the content is set.
        setContentView(getLayoutResId());
        // Binding must follow setContentView so the @BindView targets exist, and must precede
        // onInitView, which reads those fields.
        ButterKnife.bind(this);
        onInitView();
        // Runs last, once the layout is in place, so the lookup of the back arrow can find it.
        onBackEvent();
    }

    /**
     * Called inside onCreate before any view exists; the subclasses here also set the status-bar
     * color in it.
     */
    protected abstract int getLayoutResId();

    protected abstract void onInitView();

    // 默认的标题监听器
    public void onBackEvent() {
        // Layouts without iv_back get no listener, so the default header is optional.
        View backView = findViewById(R.id.iv_back);
        if (backView != null)
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseFrameworkActivity.this.onBackPressed();
                }
            });
    }

    // 默认的标题栏
    public void setTitle(String title) {
        // Same optional-header rule: a layout without tv_title silently ignores the title.
        TextView titleView = findViewById(R.id.tv_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // 默认的窗体创建
    public void onWindowCreate() {

    }

    // 点击控制，防止一秒内多次点击
    public boolean isDoubleClick() {
        // Throttling is measured from the last accepted click, not the last click. With an
        // accepted click at 5000 ms, a click at 5800 returns true and keeps the old stamp. A click
        // at 6000 returns false, because 1000 is not under 1000, and becomes the new reference.
        long clickTime = System.currentTimeMillis();
        if (clickTime - firstClickTime < 1000) {
            return true;
        } else {
            firstClickTime = clickTime;
            return false;
        }
    }

    /**
     * 用户操作上传
     *
     * @param action           操作类型
     * @param result           结果
     * @param actionContent    谁操作的什么东西
     * @param certSn           序列号
     * @param isFinishActivity 是否要结束界面
     */
    public void uploadOperationEvent(String action, String result, String actionContent, String certSn, final boolean isFinishActivity) {
        Map<String, Object> infoMap = new HashMap<>();
        infoMap.put("deviceUuid", UserUtils.getDeviceID(this));
        // A blank serial leaves the certSn key out of the body entirely instead of sending an
        // empty value.
        if (StringUtils.isNotBlank(certSn)) {
            infoMap.put("certSn", certSn);
        }
        infoMap.put("action", action);
        infoMap.put("actionContent", actionContent);
        infoMap.put("result", result);
        infoMap.put("clientIp", "1.1.1.1");

        // The request result only decides whether the screen closes; nothing is shown to the user
        // either way.
        VolleyIkeyUtils.startObjectRequest(this, HttpUrl.postOperationUrl(), infoMap, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    // Both isOk and message must be present: a missing key throws JSONException
                    // before the finish check, which is caught and logged, so the activity stays
                    // open.
                    boolean isOk = object.getBoolean("isOk");
                    String message = object.getString("message");
                    // Closes only when the server accepted the event, the caller asked for it and
                    // finishing has not already begun.
                    if (isOk && isFinishActivity && !isFinishing()) {
                        BaseFrameworkActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 开始进行实名认证
     *
     * @param mContext                     ctx
     * @param userBean                     用户对象
     * @param onCertificationSuccessListener 认证成功后的调用接口
     */
    public void startCertification(final Context mContext, final UserBean userBean, OnCertificationSuccessListener onCertificationSuccessListener) {
        try {
            // Outcome handling lives in the listener built by getAuthBuilder; this method only
            // assembles and launches the flow.
            AuthBuilder authBuilder = getAuthBuilder(mContext, userBean, onCertificationSuccessListener);
            // The steps run in the order added: a liveness capture with setSingle(false), then a
            // comparison of that photo, chosen by the PHOTO_LIVING session type, against the
            // user's name and ID card number.
            authBuilder.addFollow(AuthComponentFactory.getLivingComponent().setSingle(false))
                    .addFollow(AuthComponentFactory.getVerifyCompareComponent()
                            .setCompareItem(CompareItemFactory.getCompareItemBySessionId(CompareItemSession.SessionType.PHOTO_LIVING))
                            .setNameAndNumber(userBean.getName(), userBean.getIdCard()))
                    .start(mContext);
        } catch (FormatException e) {
            // A FormatException while building or starting ends this attempt with a failure toast.
            e.printStackTrace();
            ToastUtils.show(mContext, "实名认证失败！");
        }
    }

    private AuthBuilder getAuthBuilder(final Context mContext, final UserBean userBean, final OnCertificationSuccessListener onCertificationSuccessListener) {
        // The current local time as 14 digits to the second; the same value is used as the partner
        // order id and passed to Config.getFaceSign.
        String partnerOrderId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return new AuthBuilder(Config.getFaceOrderId(), Config.getFacePubKey(), partnerOrderId, Config.getFaceSign(partnerOrderId), new OnResultCallListener() {
            @Override
            public void onResultCall(int resultCode, String resultMsg, JSONObject resultData) {
                try {
                    // The outcome is read from resultMsg as JSON, not from resultData. Any key
                    // missing below throws JSONException, caught at the end, so the rest of that
                    // callback is skipped.
                    JSONObject resultJson = new JSONObject(resultMsg);
                    // Success needs the key to exist and its string form to equal "true"; a
                    // missing key counts as failure rather than throwing.
                    boolean success = resultJson.has("success") && resultJson.getString("success").equals("true");
                    if (!success) {
                        String message = resultJson.getString("message");
                        String errorCode = resultJson.getString("errorcode");
                        // Shows the message immediately followed by the error code, with no
                        // separator.
                        ToastUtils.show(mContext, message + errorCode);
                        // On failure only result code 9 is recorded to the server; other codes
                        // just show the toast.
                        if (9 == resultCode) {
                            uploadFaceVerifyRecordEvent(false, resultJson.getString("message"), resultJson.getString("partner_order_id"), userBean.getIdCard(),
                                    userBean.getName(), resultJson.getString("verify_status"), resultJson.getString("suggest_result"), resultJson.getString("result_status"));
                        }
                    } else {
                        // On the success path, codes other than -1 and 9 do nothing.
                        switch (resultCode) {
                            case -1:
                                ToastUtils.show(mContext, "实名认证失败！");
                                break;
                            case 9:
                                //人脸联网核查结果
                                uploadFaceVerifyRecordEvent(true, resultJson.getString("message"), resultJson.getString("partner_order_id"), userBean.getIdCard(),
                                        userBean.getName(), resultJson.getString("verify_status"), resultJson.getString("suggest_result"), resultJson.getString("result_status"));
                                // The record was uploaded above before any status is examined.
                                // Only verify_status "1" reaches the result_status check; "2" and
                                // "3" get their own messages, and any other value shows nothing.
                                String verifyStatus = resultJson.getString("verify_status");
                                if ("1".equals(verifyStatus)) {
                                    // result_status  01：认证成功、认证失败:02、03、04、05
                                    String result_status = resultJson.getString("result_status");
                                    // A result_status outside 01 to 05 shows nothing and saves
                                    // nothing.
                                    switch (result_status) {
                                        case "01":
                                            //认证成功
                                            // save userBean
                                            UserUtils.saveUserBean(mContext, userBean);
                                            //记录认证时间
                                            Config.saveCertificationTime(mContext);
                                            // The user and the certification time are stored
                                            // before the caller is notified, so the listener sees
                                            // the saved state; a null listener just skips the
                                            // callback.
                                            if (onCertificationSuccessListener != null) {
                                                onCertificationSuccessListener.onSuccess();
                                            }
                                            break;
                                        case "02":
                                            //系统判断不是本人
                                            ToastUtils.show(mContext, "实名认证失败！错误原因:系统判断不是本人");
                                            break;
                                        case "03":
                                            //系统不能判断是不是本人
                                            ToastUtils.show(mContext, "实名认证失败！错误原因:系统不能判断是不是本人");
                                            break;
                                        case "04":
                                            //系统无法匹配
                                            ToastUtils.show(mContext, "实名认证失败！错误原因:系统无法匹配");
                                            break;
                                        case "05":
                                            //公安系统库无本人照片
                                            ToastUtils.show(mContext, "实名认证失败！错误原因:公安系统库无本人照片");
                                            break;
                                    }
                                } else {
                                    switch (verifyStatus) {
                                        case "2":
                                            ToastUtils.show(mContext, "实名认证失败！错误原因:姓名与身份证号不一致");
                                            break;
                                        case "3":
                                            ToastUtils.show(mContext, "实名认证失败！错误原因:姓名与身份证号查询无结果");
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Callback for startCertification, reached only when result_status is "01".
     */
    public interface OnCertificationSuccessListener {
        void onSuccess();
    }

    /**
     * 设置证书密码
     *
     * @param mContext
     */
    public void setPWD(final Context mContext, final OnSetPasswordSuccessListener onSetPasswordSuccessListener) {
        // Clears any half-finished entry from an earlier round so the first result of this dialog
        // is taken as a first entry.
        settingPWD = "";
        final CertPWDDialog certPWDDialog = (CertPWDDialog) new CertPWDDialog(this).Builder();
        certPWDDialog.setResultListener(new MyPayInputDialog.ResultListener() {
            @Override
            public void onResult(String result) {
                // A blank settingPWD means this result is the first entry: it is stored and the
                // dialog is cleared for re-entry. A blank first entry keeps settingPWD blank, so
                // the next result is again treated as a first entry.
                if (StringUtils.isBlank(settingPWD)) {
                    settingPWD = result;
                    certPWDDialog.clearPWD("请再次输入证书密码");
                } else {
                    // On a match the dialog closes and the caller gets the password. On a
                    // mismatch, for example "a" then "b", a toast shows, the round restarts and
                    // the next input becomes a new first entry.
                    if (settingPWD.equals(result)) {
                        certPWDDialog.dismiss();
                        if (onSetPasswordSuccessListener != null) {
                            onSetPasswordSuccessListener.onSuccess(settingPWD);
                        }
                    } else {
                        ToastUtils.show(mContext, "两次密码不一致");
                        settingPWD = "";
                        certPWDDialog.setHint("请设置证书密码");
                    }
                }
            }
        }).setTitle("证书密码").setHint("请设置证书密码");
        certPWDDialog.show();
    }

    /**
     * Receives the password that was entered identically twice.
     */
    public interface OnSetPasswordSuccessListener {
        void onSuccess(String pwd);
    }

    /**
     * 进行实名认证时的重点记录，在此上报，
     *
     * @param success        是否认证成功
     * @param message
     * @param partnerOrderId
     * @param idNumber
     * @param idName
     * @param verifyStatus
     * @param suggestResult
     * @param resultStatus
     */
    private void uploadFaceVerifyRecordEvent(boolean success, String message, String partnerOrderId, String idNumber, String idName, String verifyStatus, String suggestResult, String resultStatus) {
        // Sends every verification field, including the name and ID number, as a form map to the
        // face-verify record endpoint.
        Map<String, Object> infoMap = new HashMap<>();
        infoMap.put("success", success);
        infoMap.put("message", message);
        infoMap.put("partnerOrderId", partnerOrderId);
        infoMap.put("idNumber", idNumber);
        infoMap.put("idName", idName);
        infoMap.put("verifyStatus", verifyStatus);
        infoMap.put("suggestResult", suggestResult);
        infoMap.put("resultStatus", resultStatus);

        VolleyIkeyUtils.startObjectRequest(this, HttpUrl.getUploadFaceVerifyRecord(), infoMap, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    boolean isOk = object.getBoolean("isOk");
                    String msg = object.getString("message");
                    // Failures show the server's message unless the activity is finishing; success
                    // is silent.
                    if (!isOk) {
                        if (!isFinishing()) {
                            ToastUtils.show(BaseFrameworkActivity.this, msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
