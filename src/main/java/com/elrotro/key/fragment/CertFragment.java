/*
 * Shows the user's certificates and the entry point for applying for one. Each time the fragment
 * becomes visible, refreshCertListView rebuilds the list from CertUtils. An empty result gets one
 * hint row that starts the apply flow; otherwise each certificate gets a swipeable row with a
 * detail link and a delete action. Applying first checks real-name status, then starts either
 * real-name certification (request 1) or certificate type selection (request 2) through the host
 * HomeActivity. onActivityResult reacts to both codes.
 */
package com.elrotro.key.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.esa.topesa.Certificate;

import com.authreal.util.ToastUtil;
import com.daimajia.swipe.SwipeLayout;
import com.elrotro.key.R;
import com.elrotro.key.activity.CertInfoActivity;
import com.elrotro.key.activity.HomeActivity;
import com.elrotro.key.activity.RealNameCertificationActivity;
import com.elrotro.key.activity.SelectCertTypeActivity;
import com.elrotro.key.bean.UserBean;
import com.elrotro.key.utils.CertUtils;
import com.elrotro.key.utils.SelectedCertHolder;
import com.elrotro.key.utils.UserUtils;
import com.kingggg.utils.DialogUtil;
import com.kingggg.utils.TimeUtil;
import com.kingggg.utils.ToastUtils;

import java.util.List;

public class CertFragment extends BaseFragment {
    @BindView(R.id.ll_cert)
    LinearLayout certListView;

    /**
     * Host used to start requests and switch tabs. It is assigned in the onAttach overloads only
     * when the host is a HomeActivity.
     */
    private HomeActivity homeActivity;
    private boolean isCreated = false;

    public static CertFragment newInstance() {
        return new CertFragment();
    }

    @Override
    protected void onInitCreateView() {
        goneBackView();
        setTitle("证书管理");
        isCreated = true;
    }



    /**
     * Runs on every visibility, so the list reflects certificates added or deleted since the last
     * time it was shown.
     */
    @Override
    protected void onVisibleResume() {
        refreshCertListView();
    }

    @Override
    protected void onVisibleCreateView() {

    }

    private void refreshCertListView(){
        // Clears the old rows first; without this, each refresh would append another full copy of
        // the list.
        certListView.removeAllViews();
        List<Certificate> certList = CertUtils.getNoDeleteCertList(mContext);
        // An empty result shows one tappable hint instead of rows. Taps within a second of the
        // last accepted tap are ignored.
        if (certList.size() == 0) {
            View noCertView = LayoutInflater.from(mContext).inflate(R.layout.item_no_cert_hint, null);
            noCertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isDoubleClick()){
                        return;
                    }
                    onApplyCertHint();
                }
            });
            certListView.addView(noCertView);
        } else {
            for (int i = 0; i < certList.size(); i++) {
                View itemCertView = LayoutInflater.from(mContext).inflate(R.layout.item_cert_info, null);
                SwipeLayout swipeLayout = itemCertView.findViewById(R.id.swipe_content);
                // LayDown keeps the panel tagged Bottom2 fixed underneath while the row is dragged
                // from the right edge to reveal it.
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewWithTag("Bottom2"));
                // Final so the listeners below capture this row's certificate. The row name is the
                // subject text after "CN="; for example, "O=Demo Org,CN=Demo" gives "Demo".
                final Certificate cert = certList.get(i);
                ((TextView) itemCertView.findViewById(R.id.tv_name)).setText(cert.subject().split("CN=")[1]);
                ((TextView) itemCertView.findViewById(R.id.tv_type)).setText("证书类型："+CertUtils.getCertTypeStr(mContext,cert.serialNumber()));
                ((TextView) itemCertView.findViewById(R.id.tv_time)).setText("到期时间:"+ TimeUtil.formatToStr(cert.notAfter(),"yyyy年MM月dd日"));
                itemCertView.findViewById(R.id.tv_check_detail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A locked certificate cannot be opened; the user is asked to unlock it
                        // first.
                        if(CertUtils.checkCertIsLock(mContext,cert.serialNumber())){
                            ToastUtils.show(mContext,"该证书已经被锁定，请先证书解锁");
                            return;
                        }
                        // The chosen certificate is handed over through SelectedCertHolder rather
                        // than the intent, before CertInfoActivity starts.
                        SelectedCertHolder.setCert(cert);
                        Intent intent = new Intent();
                        intent.setClass(mContext, CertInfoActivity.class);
                        startActivity(intent);
                    }
                });
                swipeLayout.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion happens only from the confirm button. Cancel just closes the
                        // dialog.
                        DialogUtil.showHintDialog(mContext,
                                "删除证书",
                                "该证书将被彻底删除，此操作不可回退",
                                "确定",
                                "取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        UserBean userBean = UserUtils.getUserBean(mContext);
                                        // If the deleted certificate is the one saved as the
                                        // user's personal certificate, the personal-certificate
                                        // flag, serial and expiry time are cleared and saved
                                        // before the certificate itself is deleted.
                                        if(cert.serialNumber().equals(userBean.getPersonalCertSN())){
                                            userBean.setPersonCertExist(false);
                                            userBean.setPersonalCertSN("");
                                            userBean.setPersonalCertExpireTime("");
                                            UserUtils.saveUserBean(mContext,userBean);
                                        }
                                        CertUtils.deleteCert(mContext, cert.serialNumber());
                                        ToastUtils.show(mContext,"该证书已被删除");
                                        // Rebuilds at once, which discards this row and its
                                        // listeners along with the other old views.
                                        refreshCertListView();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                null);
                    }
                });
                certListView.addView(itemCertView);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This overload assigns the host only below API 23 and only for a HomeActivity. The
        // Activity overload below assigns it for any HomeActivity host.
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

    /**
     * Shared by the hint row and the apply button. Users without real-name certification are
     * offered it in a dialog; everyone else goes straight to certificate type selection.
     */
    private void onApplyCertHint(){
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
    @OnClick(R.id.ll_apply_cert)
    public void onApplyCert(View view) {
        if (isDoubleClick()){
            return;
        }
        onApplyCertHint();
    }
    @OnClick(R.id.rl_new)
    public void onNoClick(View view) {
        ToastUtil.show(mContext,"暂未开发");
    }

    private void startCertification() {
        Intent intent = new Intent();
        intent.setClass(mContext, RealNameCertificationActivity.class);
        intent.putExtra("isApplyCert",true);
        // Started on the host activity with request code 1. onActivityResult below maps this code
        // to switching the host to tab 1.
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
        // Only successful results count. Code 1 switches the host to tab 1, code 2 confirms the
        // application in a one-button dialog, and any other code is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                homeActivity.selectedTab(1);
            }
            if (requestCode == 2) {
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

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_cert;
    }
}
