/*
 * Home screen of quick-entry tiles shown inside HomeActivity. One tile switches the host to tab 1,
 * two open the usage-record and locked-certificate lists, and two show a placeholder toast. The
 * apply button runs the same real-name check as CertFragment before starting certification
 * (request 1) or type selection (request 2). Every navigation goes through the stored host
 * activity.
 */
package com.elrotro.key.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import butterknife.OnClick;

import com.authreal.util.ToastUtil;
import com.elrotro.key.R;
import com.elrotro.key.activity.CertUseRecordActivity;
import com.elrotro.key.activity.HomeActivity;
import com.elrotro.key.activity.LockCertListActivity;
import com.elrotro.key.activity.RealNameCertificationActivity;
import com.elrotro.key.activity.SelectCertTypeActivity;
import com.elrotro.key.utils.UserUtils;
import com.kingggg.utils.DialogUtil;

public class HomeFragment extends BaseFragment {

    /**
     * Assigned in onAttach when the host is a HomeActivity. The click handlers below use it
     * directly.
     */
    private HomeActivity homeActivity;

    /**
     * Public no-argument constructor so the framework can recreate the fragment; newInstance only
     * calls it.
     */
    public HomeFragment() {
    }
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    protected void onInitCreateView() {
        goneBackView();
        setTitle("移动Ukey");
    }


    @Override
    protected void onVisibleCreateView() {

    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same host assignment as CertFragment uses: only below API 23 in this overload, and at
        // any API level in the Activity overload below.
        if (Build.VERSION.SDK_INT<23&&context instanceof HomeActivity){
            this.homeActivity = (HomeActivity) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof HomeActivity) {
            homeActivity = (HomeActivity) activity;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_home;
    }

    @OnClick(R.id.rl_cert)
    public void onClick(View view){
        // Switches the host to tab 1, the same index CertFragment selects after a successful
        // real-name certification.
        homeActivity.selectedTab(1);
    }
    /**
     * One handler serves both tiles and does not check which one was clicked.
     */
    @OnClick({R.id.rl_bill,R.id.rl_seal})
    public void onNoClick(View view){
        ToastUtil.show(mContext,"暂未开发");
    }
    @OnClick(R.id.rl_use_record)
    public void onUseRecord(View view){
        // Started from the host activity, with no result expected back.
        Intent intent = new Intent();
        intent.setClass(mContext, CertUseRecordActivity.class);
        homeActivity.startActivity(intent);
    }

    @OnClick(R.id.rl_un_lock)
    public void onUnLockClick(View view){
        Intent intent = new Intent();
        intent.setClass(mContext, LockCertListActivity.class);
        homeActivity.startActivity(intent);
    }

    @OnClick(R.id.ll_apply_cert)
    public void onApplyCert(View view){
        // Taps within a second of the last accepted tap are ignored, so the dialog or activity
        // does not open twice.
        if (isDoubleClick()){
            return;
        }
        if (!UserUtils.isRealNameCertification(mContext)) {
            DialogUtil.showHintDialog(mContext,
                    "申请证书",
                    "您暂未实名认证",
                    "现在认证",
                    "暂不认证",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startCertification();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    null);
        } else {
            applyCert();
        }
    }
    private void startCertification() {
        Intent intent = new Intent();
        intent.setClass(mContext, RealNameCertificationActivity.class);
        intent.putExtra("isApplyCert",true);
        // Request code 1, with the isApplyCert extra set to true.
        homeActivity.startActivityForResult(intent, 1);
    }

    private void applyCert() {
        Intent intent = new Intent();
        intent.setClass(mContext, SelectCertTypeActivity.class);
        homeActivity.startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result, whatever its request code, shows the application-success dialog
        // with a single confirm button.
        if (resultCode == Activity.RESULT_OK) {
            DialogUtil.showHintDialog(mContext,
                    "申请证书",
                    "证书已申请成功",
                    "确定",
                    null,
                    null,
                    null,
                    null);
        }
    }
}
