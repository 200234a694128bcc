/*
 * Lists the user's locked certificates and lets each one be unlocked after real-name certification
 * and a new password. A row click starts certification, and its success sets isCertification and
 * stores the certificate in SelectedCertHolder. When the window regains focus with that flag set,
 * a password prompt opens. Its success unlocks the certificate, saves the password, resets the
 * error count and rebuilds the list.
 */
package com.elrotro.key.activity;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import cn.esa.topesa.Certificate;

import com.elrotro.key.R;
import com.elrotro.key.utils.CertUtils;
import com.elrotro.key.utils.PWDUtils;
import com.elrotro.key.utils.SelectedCertHolder;
import com.elrotro.key.utils.UserUtils;
import com.kingggg.utils.DialogUtil;
import com.kingggg.utils.TimeUtil;
import com.kingggg.utils.ToastUtils;

import java.util.List;

public class LockCertListActivity extends BaseFrameworkActivity {
    @BindView(R.id.ll_cert)
    LinearLayout certListView;
    @BindView(R.id.tv_hint)
    TextView hintView;
    private AppCompatActivity mContext;
    /**
     * Set by certification success; cleared on each row click and after a new password is set.
     */
    private boolean isCertification = false;

    @Override
    protected int getLayoutResId() {
        super.setImmerseStatusColor(R.color.main_color);
        return R.layout.activity_lock_cert_list;
    }

    @Override
    protected void onInitView() {
        mContext = this;
        setTitle("证书解锁");
        refreshCertListView();
    }


    private void refreshCertListView() {
        // Rows are removed first so a rebuild after unlocking does not duplicate them; an empty
        // list hides the container and shows the hint.
        certListView.removeAllViews();
        List<Certificate> isLockCertList = CertUtils.getIsLockCertList(mContext);
        if (isLockCertList.size() == 0) {
            certListView.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);
        } else {
            for (int i = 0; i < isLockCertList.size(); i++) {
                final Certificate cert = isLockCertList.get(i);
                // The shown name is the subject text after the first CN=: for example, O=Org,
                // CN=Example gives Example, and CN=Example, O=Org gives Example, O=Org.
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_select_cert, null);
                ((TextView) view.findViewById(R.id.tv_name)).setText(cert.subject().split("CN=")[1]);
                ((TextView) view.findViewById(R.id.tv_type)).setText("证书类型:" + CertUtils.getCertTypeStr(mContext, cert.serialNumber()));
                ((TextView) view.findViewById(R.id.tv_time)).setText("到期时间:" + TimeUtil.formatToStr(cert.notAfter(), "yyyy年MM月dd日"));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cleared before certification so a flag left from an earlier row cannot
                        // open the password prompt for the wrong certificate.
                        isCertification = false;
                        startCertification(mContext, UserUtils.getUserBean(mContext), new OnCertificationSuccessListener() {
                            @Override
                            public void onSuccess() {
                                ToastUtils.show(mContext, "实名认证成功，请重新设置证书密码");
                                isCertification = true;
                                SelectedCertHolder.setCert(cert);
                            }
                        });

                    }
                });
                certListView.addView(view);
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (isCertification) {
                // The certificate comes from SelectedCertHolder, filled by the same success
                // callback that set the flag.
                setPWD(SelectedCertHolder.getCert().serialNumber());
            }
        }
    }

    private void setPWD(final String certSN) {
        setPWD(mContext, new OnSetPasswordSuccessListener() {
                    @Override
                    public void onSuccess(String password) {
                        isCertification = false;
                        // Unlocks, stores the new password, sets the wrong-password count back to
                        // 0, then rebuilds the list from CertUtils.
                        CertUtils.unLockCert(mContext, certSN);
                        PWDUtils.savePWD(mContext, certSN, password);
                        CertUtils.saveCertPWDErrorCount(mContext, certSN, 0);
                        ToastUtils.show(mContext, "证书已经解锁");
                        DialogUtil.showLoadingDialog(mContext, false);
                        refreshCertListView();
                        DialogUtil.closeLoadingDialog();
                    }
                }
        );
    }
}
