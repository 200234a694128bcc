/*
 * Handles the personal certificate request; the unit button only shows a toast. The flow is
 * identity certification when Config says it is needed, then a password prompt, then
 * DownloadCertDialogActivity started with the PIN. Request code 1 is a new certificate and 2 is an
 * update of an expired one. On success, onActivityResult copies the held certificate's expiry time
 * and serial number into the saved UserBean. The isUpdateCert and isCertification flags, set in
 * onPersonCertEvent, carry the user's choice to setPWD and onWindowFocusChanged.
 */
package com.elrotro.key.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.esa.topesa.Certificate;

import com.elrotro.key.R;
import com.elrotro.key.bean.UserBean;
import com.elrotro.key.utils.CertUtils;
import com.elrotro.key.utils.SelectedCertHolder;
import com.elrotro.key.utils.UserUtils;
import com.elrotro.key.view.Config;
import com.kingggg.utils.DialogUtil;
import com.kingggg.utils.TimeUtil;
import com.kingggg.utils.ToastUtils;

/**
 * 申请证书
 */
public class SelectCertTypeActivity extends BaseFrameworkActivity {

    private AppCompatActivity mContext;
    /**
     * Picks request code 2 and the update extras in setPWD; it becomes true only when the user
     * confirms updating an expired certificate.
     */
    private boolean isUpdateCert = false;
    /**
     * True from the start of identity certification until a PIN is set; onWindowFocusChanged
     * checks it to reopen the password step.
     */
    private boolean isCertification = false;
    /**
     * Loaded in onPersonCertEvent, which is the only place that sets isUpdateCert or
     * isCertification, so setPWD's callback can read the old serial number from it.
     */
    private UserBean userBean;

    @Override
    protected int getLayoutResId() {
        super.setImmerseStatusColor(R.color.main_color);
        return R.layout.activity_select_cert_type;
    }

    @Override
    protected void onInitView() {
        mContext = this;
        setTitle("证书申请");
    }

    //个人证书
    public void onPersonCertEvent(View view) {
        userBean = UserUtils.getUserBean(mContext);
        if (userBean.isPersonCertExist()) {//个人证书已存在
            // The stored expiry string is checked, so an existing certificate that has not expired
            // ends with the only-one-allowed toast.
            if (CertUtils.checkPersonIsExpire(userBean.getPersonalCertExpireTime())) {//个人证书过期,更新证书
                DialogUtil.showHintDialog(mContext, "证书更新", "此证书已过期，是否更新", "更新证书", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isUpdateCert = true;
                        setPWD(Config.IS_PERSON);
                    }
                }, null, null);
            } else {//不能申请
                ToastUtils.show(mContext, "个人证书只能申请一张");
            }
            // Both branches stop here, so a user who already has a certificate never reaches
            // certification or a new request.
            return;
        }

        // Reset so that an earlier update choice does not send a new certificate down the update
        // path.
        isUpdateCert = false;
        if (Config.isNeedStartCertification(mContext)) {//未实名认证
            ToastUtils.show(mContext, "请完成身份确认");
            // Set before certification starts, so a return to this window with a held certificate
            // reopens the password step.
            isCertification = true;
            startCertification(mContext, userBean, new OnCertificationSuccessListener() {
                @Override
                public void onSuccess() {
                    //设置证书密码
                    ToastUtils.show(mContext, "实名认证成功！");
                    setPWD(Config.IS_PERSON);
                }
            });
        } else {//已实名
            //设置证书密码
            setPWD(Config.IS_PERSON);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain while certification is pending and a certificate is held, so
        // the personal certificate's password step can reopen until a PIN is set.
        if (hasFocus && isCertification && SelectedCertHolder.getCert() != null) {
            setPWD(Config.IS_PERSON);
        }
    }

    //企业证书
    public void onUnitCertEvent(View view) {
        ToastUtils.show(mContext, "暂未开发");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled download, leaves the saved UserBean unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {//新增证书
                UserBean userBean = UserUtils.getUserBean(mContext);
                userBean.setPersonCertExist(true);
                // The held certificate is treated as the one just downloaded. Its notAfter date is
                // stored as yyyy-MM-dd HH:mm:ss, the same string later passed to
                // checkPersonIsExpire.
                Certificate cert = SelectedCertHolder.getCert();
                userBean.setPersonalCertExpireTime(TimeUtil.formatToStr(cert.notAfter(), "yyyy-MM-dd HH:mm:ss"));
                userBean.setPersonalCertSN(cert.serialNumber());
                UserUtils.saveUserBean(mContext, userBean);
                // RESULT_OK tells the caller that a personal certificate now exists, and this
                // screen closes.
                setResult(RESULT_OK);
                finish();
            }
            if (requestCode == 2) {//更新证书
                ToastUtils.show(mContext, "证书更新成功");
                UserBean userBean = UserUtils.getUserBean(mContext);
                // The stored serial number still names the old certificate at this point, so
                // deleteCert removes the old one before the new serial number overwrites it.
                userBean.setPersonCertExist(true);
                //删除原证书
                CertUtils.deleteCert(mContext, userBean.getPersonalCertSN());
                //处理新增证书
                Certificate cert = SelectedCertHolder.getCert();
                userBean.setPersonalCertExpireTime(TimeUtil.formatToStr(cert.notAfter(), "yyyy-MM-dd HH:mm:ss"));
                userBean.setPersonalCertSN(cert.serialNumber());
                UserUtils.saveUserBean(mContext, userBean);
            }
        }
    }

    /**
     * 设置密码
     */
    private void setPWD(final String certType) {
        // The base class's setPWD prompts for a password and calls back with the PIN. An update
        // forwards the old serial number and its stored type; a new request forwards the type
        // passed in.
        setPWD(mContext, new OnSetPasswordSuccessListener() {
            @Override
            public void onSuccess(String pin) {
                // Cleared first so that later focus changes do not open the password prompt again.
                isCertification = false;
                Intent intent = new Intent();
                intent.setClass(mContext, DownloadCertDialogActivity.class);
                intent.putExtra("PIN", pin);
                if (isUpdateCert) {//更新证书
                    intent.putExtra("UPDATE_CERT_SN", userBean.getPersonalCertSN());
                    intent.putExtra("CERT_TYPE", CertUtils.getCertType(mContext, userBean.getPersonalCertSN()));
                    startActivityForResult(intent, 2);
                } else {//新增证书
                    intent.putExtra("CERT_TYPE", certType);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }


}
