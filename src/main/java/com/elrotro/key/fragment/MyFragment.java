/*
 * Shows the user's profile page. When the user has passed real-name certification it fills in the
 * name and the verification text, each menu row opens its own information or settings screen, and
 * tapping the verification row as an uncertified user offers to start certification. The userBean
 * field links these paths: initView sets it, and onVerifyClickEvent treats a non-null value as
 * already certified. Views and click handlers are attached through MyFragment_ViewBinding.
 */
package com.elrotro.key.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.authreal.util.ToastUtil;
import com.elrotro.key.R;
import com.elrotro.key.activity.AboutUsActivity;
import com.elrotro.key.activity.CertUseRecordActivity;
import com.elrotro.key.activity.CustomerServerActivity;
import com.elrotro.key.activity.PasswordTypeSettingActivity;
import com.elrotro.key.activity.RealNameCertificationActivity;
import com.elrotro.key.activity.UserAgreementActivity;
import com.elrotro.key.activity.VersionActivity;
import com.elrotro.key.bean.UserBean;
import com.elrotro.key.utils.UserUtils;
import com.kingggg.utils.DialogUtil;

public class MyFragment extends BaseFragment {

    /**
     * Package-private rather than private so that MyFragment_ViewBinding can assign these fields
     * directly.
     */
    @BindView(R.id.tv_verify)
    TextView verifyView;
    @BindView(R.id.tv_name)
    TextView nameView;
    /**
     * Null until initView finds the user certified; nothing here clears it again, so once it is
     * set the verification dialog stays suppressed for this fragment instance.
     */
    private UserBean userBean;


    public static MyFragment newInstance() {
        return new MyFragment();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_my;
    }

    @Override
    protected void onInitCreateView() {
        goneBackView();
        setTitle("我的");
    }

    @Override
    protected void onVisibleResume() {

        // Refreshing on each onVisibleResume picks up a certification finished in
        // RealNameCertificationActivity, since onActivityResult does no work of its own.
        initView();
    }

    @Override
    protected void onVisibleCreateView() {

    }


    /**
     * 初始化View
     */
    private void initView() {
        // For an uncertified user nothing is touched, so the name view and verification text keep
        // whatever the layout gave them.
        if (UserUtils.isRealNameCertification(mContext)) {
            userBean = UserUtils.getUserBean(mContext);
            nameView.setText(userBean.getName());
            nameView.setVisibility(View.VISIBLE);
            verifyView.setText("已通过实名认证");
        }
    }

    @OnClick({R.id.rl_use, R.id.rl_about_us, R.id.rl_customer_server, R.id.rl_password, R.id.rl_version, R.id.rl_user_agreement})
    public void onClick(View view) {
        // One Intent whose target class is picked by the clicked row's id; the binding routes only
        // the six listed ids here, so one case always matches.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.rl_use:
                intent.setClass(mContext, CertUseRecordActivity.class);
                break;
            case R.id.rl_password:
                intent.setClass(mContext, PasswordTypeSettingActivity.class);
                break;
            case R.id.rl_customer_server:
                intent.setClass(mContext, CustomerServerActivity.class);
                break;
            case R.id.rl_about_us:
                intent.setClass(mContext, AboutUsActivity.class);
                break;
            case R.id.rl_version:
                intent.setClass(mContext, VersionActivity.class);
                break;
            case R.id.rl_user_agreement:
                intent.setClass(mContext, UserAgreementActivity.class);
                break;
        }
        startActivity(intent);
    }

    @OnClick({R.id.rl_question})
    public void onNoDoneClick(View view) {
        switch (view.getId()) {
            case R.id.rl_question:
                ToastUtil.show(mContext, "暂未开发");
                break;
        }
    }

    @OnClick({R.id.ll_verify})
    public void onVerifyClickEvent(View view) {
        // A non-null userBean means initView already confirmed certification, so the row does
        // nothing.
        if (userBean != null) {
            return;
        }
        DialogUtil.showHintDialog(mContext, "实名认证", "您暂未实名认证", "现在认证", "暂不认证", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                ToastUtil.show(mContext, "实名认证");
                startCertification();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                ToastUtil.show(mContext, "不认证");
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void startCertification() {
        Intent intent = new Intent();
        intent.setClass(mContext, RealNameCertificationActivity.class);
        // Request code 1 is not checked anywhere in this class; the outcome only shows up through
        // the next initView call.
        startActivityForResult(intent, 1);
    }
}
