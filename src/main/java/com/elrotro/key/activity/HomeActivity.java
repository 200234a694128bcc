/*
 * Hosts the main screen: tab buttons swap fragments into one container, and on startup a device ID
 * is stored once and the server is asked whether an update is needed. The version check leads to
 * an update dialog, then a storage permission check, then a download through InstallUtils. A
 * shared callback drives a progress dialog during the download and, on completion, an install
 * permission check and the install. The tab index in mCurrentPosition is shared by highlighting,
 * fragment switching and result forwarding, which all use positions 0, 1, 3 and 4. Scanning first
 * requires real-name certification and switches to the certificate tab on success.
 */
package com.elrotro.key.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.android.volley.Response;
import com.elrotro.key.Constants;
import com.elrotro.key.HttpUrl;
import com.elrotro.key.R;
import com.elrotro.key.bean.VersionBean;
import com.elrotro.key.fragment.CertFragment;
import com.elrotro.key.fragment.HomeFragment;
import com.elrotro.key.fragment.MyFragment;
import com.elrotro.key.fragment.SealFragment;
import com.elrotro.key.utils.PermissionUtils;
import com.elrotro.key.utils.UserUtils;
import com.elrotro.key.utils.VolleyIkeyUtils;
import com.elrotro.key.view.Config;
import com.kingggg.utils.AppUtils;
import com.kingggg.utils.DialogUtil;
import com.kingggg.utils.JsonUtils;
import com.kingggg.utils.StringUtils;
import com.kingggg.utils.ToastUtils;
import com.maning.updatelibrary.InstallUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseFrameworkActivity {
    /**
     * Always this activity, which is why the callbacks below can cast it to Activity.
     */
    private Context mContext = this;
    @BindView(R.id.ll_home)
    LinearLayout homeView;
    @BindView(R.id.ll_cert)
    LinearLayout certView;
    @BindView(R.id.ll_seal)
    LinearLayout sealView;
    @BindView(R.id.ll_my)
    LinearLayout myView;
    private HomeFragment mHomeFragment;
    private CertFragment mCertFragment;
    private SealFragment mSealFragment;
    private MyFragment mMyFragment;
    /**
     * -1 means no tab is selected yet, so the first selectedTab(0) is not skipped by the
     * same-position check; the tab buttons only set 0, 1, 3 and 4.
     */
    private int mCurrentPosition = -1;
    /**
     * Used for both the QR scan screen and the certification screen, so a RESULT_OK from either
     * reaches the same branch of onActivityResult.
     */
    private static final int REQUEST_QR_SCAN_CODE = 999;

    private ProgressDialog progressDialog;
    /**
     * Assigned once in initCallBack and passed to every download start, including the one after a
     * storage grant and the re-attach in onResume.
     */
    private InstallUtils.DownloadCallBack downloadCallBack;
    private String apkDownloadPath;
    /**
     * Holds the last successful version reply so onRequestPermissionsResult can start the
     * download, or exit after a denied forced update.
     */
    private VersionBean newVersion;

    @Override
    protected int getLayoutResId() {
        super.setImmerseStatusColor(R.color.main_color);
        return R.layout.activity_home;
    }

    @Override
    protected void onInitView() {
        initWidget();
        selectedTab(0);
        // A device ID is generated and saved only when none is stored yet; otherwise the stored
        // value is kept.
        if (StringUtils.isBlank(UserUtils.getDeviceID(mContext))) {
            UserUtils.saveDeviceID(mContext, Config.getUniqueId(mContext));
        }
        checkVersion();
        // downloadCallBack is only read when a download starts from a dialog click or a permission
        // result, both of which come after this method returns.
        initCallBack();
    }

    /**
     * Posts the app's version name under the key versionCode, with type 1. On an isOk reply,
     * isNeedUpdate picks the dialog: 0 shows none, 1 shows an optional update with a cancel
     * button, and any other value shows a forced update with only the update button. A reply that
     * is not isOk only toasts the server message.
     */
    private void checkVersion() {
        Map<String, Object> map = new HashMap<>();
        map.put("versionCode", AppUtils.getAppVersionName(mContext));
        map.put("type", 1);
        VolleyIkeyUtils.startObjectRequest(mContext, HttpUrl.getCheckVersionUrl(), map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    boolean isOk = object.getBoolean("isOk");
                    String message = object.getString("message");
                    if (isOk) {
                        // Stored even when no update is needed, so the permission handler always
                        // sees the latest reply.
                        final VersionBean versionBean = JsonUtils.getBeanSingle(object.toString(), VersionBean.class);
                        newVersion = versionBean;
                        if (versionBean.getIsNeedUpdate() != 0) {
                            if (versionBean.getIsNeedUpdate() == 1) {
                                //非强制更新
                                DialogUtil.showHintDialog(mContext,
                                        versionBean.getTips(),
                                        versionBean.getUpdateMessage(),
                                        "更新", "取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Without storage permission nothing is downloaded
                                                // here; request code 100 sends the grant to
                                                // onRequestPermissionsResult, which starts the
                                                // download from newVersion.
                                                if (!PermissionUtils.isGrantSDCardReadPermission(mContext)) {
                                                    PermissionUtils.requestSDCardReadPermission((Activity) mContext, 100);
                                                } else {
                                                    InstallUtils.with(mContext)
                                                            .setApkUrl(versionBean.getApkUrl())
                                                            .setApkPath(Constants.APK_SAVE_PATH)
                                                            .setCallBack(downloadCallBack)
                                                            .startDownload();
                                                }
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }, null);
                            } else {
                                //强制更新
                                DialogUtil.showHintDialog((Activity) mContext,
                                        versionBean.getTips(),
                                        versionBean.getUpdateMessage(),
                                        "更新", null, new DialogInterface.OnClickListener() {
                                            // Same flow as the optional branch. The forced case
                                            // differs in the dialog, which has no cancel button,
                                            // and in onRequestPermissionsResult, which finishes
                                            // the activity when permission is denied.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                if (!PermissionUtils.isGrantSDCardReadPermission(mContext)) {
                                                    PermissionUtils.requestSDCardReadPermission((Activity) mContext, 100);
                                                } else {
                                                    InstallUtils.with(mContext)
                                                            .setApkUrl(versionBean.getApkUrl())
                                                            .setApkPath(Constants.APK_SAVE_PATH)
                                                            .setCallBack(downloadCallBack)
                                                            .startDownload();
                                                }
                                            }
                                        }, null, false, null);
                            }
                        }
                    } else {
                        ToastUtils.show(mContext, message);
                    }
                } catch (JSONException e) {
                    // getBoolean and getString throw when isOk or message is missing, so such a
                    // reply ends here with a stack trace and no dialog.
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Each download start creates a new non-cancelable horizontal dialog; onLoading and onComplete
     * update the one last stored in progressDialog.
     */
    private void initProgressBar() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(1);
        progressDialog.setTitle("下载中...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void initCallBack() {
        // onStart opens the progress dialog and onLoading moves it. onComplete closes it and leads
        // into the install permission check. onFail toasts and finishes the activity.
        downloadCallBack = new InstallUtils.DownloadCallBack() {
            @Override
            public void onStart() {
                initProgressBar();
            }

            @Override
            public void onComplete(String path) {
                progressDialog.setProgress(100);
                progressDialog.dismiss();
                // Kept in a field because the permission callbacks below, including the one run
                // after returning from settings, install from this path.
                apkDownloadPath = path;
                // When install permission is granted the APK installs at once. Otherwise a dialog
                // offers the settings screen, and a denial there toasts and finishes this
                // activity.
                InstallUtils.checkInstallPermission((Activity) mContext, new InstallUtils.InstallPermissionCallBack() {
                    @Override
                    public void onGranted() {
                        installApk(apkDownloadPath);
                    }

                    @Override
                    public void onDenied() {
                        new AlertDialog.Builder(mContext)
                                .setTitle("温馨提示")
                                .setMessage("必须授权才能安装APK，请设置允许安装")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        InstallUtils.openInstallPermissionSetting((Activity) mContext, new InstallUtils.InstallPermissionCallBack() {
                                            @Override
                                            public void onGranted() {
                                                installApk(apkDownloadPath);
                                            }

                                            @Override
                                            public void onDenied() {
                                                ToastUtils.show(mContext, "必须授权才能安装APK，请设置允许安装");
                                                HomeActivity.this.finish();
                                            }
                                        });
                                    }
                                }).create().show();
                    }
                });
            }

            @Override
            public void onLoading(long total, long current) {
                // Multiplies before dividing so the long arithmetic keeps the percentage: current
                // 512 of total 2048 gives 51200 / 2048 = 25, while dividing first would give 0.
                int progress = (int) (current * 100 / total);
                progressDialog.setProgress(progress);
            }

            @Override
            public void onFail(Exception e) {
                ToastUtils.show(mContext, "下载失败:" + e.toString() + "请重试");
                // A failed download closes this activity whether the update was optional or
                // forced.
                HomeActivity.this.finish();
            }

            @Override
            public void cancle() {
                ToastUtils.show(mContext, "下载取消");
            }
        };
    }

    /**
     * Installs from the given path; the callback only reports start or failure through toasts.
     */
    private void installApk(String apkDownloadPath) {
        InstallUtils.installAPK((Activity) mContext, apkDownloadPath, new InstallUtils.InstallCallBack() {
            @Override
            public void onSuccess() {
                ToastUtils.show(mContext, "正在安装程序");
            }

            @Override
            public void onFail(Exception e) {
                ToastUtils.show(mContext, "安装失败");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with the shared scan code are handled here and never forwarded; only RESULT_OK
        // switches to the certificate tab.
        if (requestCode == REQUEST_QR_SCAN_CODE) {
            if (resultCode == RESULT_OK) {
                selectedTab(1);
            }
        } else {
            // Other request codes go to the fragment of the current tab. Positions 0, 1, 3 and 4
            // match the tab buttons, and any other value, such as the initial -1, forwards
            // nothing.
            switch (mCurrentPosition) {
                case 0:
                    mHomeFragment.onActivityResult(requestCode, resultCode, data);
                    break;
                case 1:
                    mCertFragment.onActivityResult(requestCode, resultCode, data);
                    break;
                case 3:
                    mSealFragment.onActivityResult(requestCode, resultCode, data);
                    break;
                case 4:
                    mMyFragment.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    /**
     * No button uses position 2, so these positions must stay in step with selectedTab,
     * showFragmentByIndex and onActivityResult.
     */
    private void initWidget() {
        homeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab(0);
            }
        });
        certView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab(1);
            }
        });
        sealView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab(3);
            }
        });
        myView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab(4);
            }
        });
    }

    /**
     * 切换Tab
     */
    public void selectedTab(int position) {
        // Tapping the current tab again does nothing, so no second fragment transaction is made.
        if (position == mCurrentPosition) return;

        mCurrentPosition = position;
        // Every tab is reset to its plain icon and dark text first, so only the chosen tab ends up
        // highlighted.
        clearTabStatus();
        switch (mCurrentPosition) {
            case 0:
                // Each tab layout must hold the icon view at child 0 and a TextView at child 1, or
                // the cast fails.
                homeView.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.icon_home_press));
                ((TextView) homeView.getChildAt(1)).setTextColor(getResources().getColor(R.color.main_color));
                break;
            case 1:
                certView.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.icon_cert_press));
                ((TextView) certView.getChildAt(1)).setTextColor(getResources().getColor(R.color.main_color));
                break;
            case 3:
                sealView.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.icon_seal_press));
                ((TextView) sealView.getChildAt(1)).setTextColor(getResources().getColor(R.color.main_color));
                break;
            case 4:
                myView.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.icon_my_press));
                ((TextView) myView.getChildAt(1)).setTextColor(getResources().getColor(R.color.main_color));
                break;
        }
        showFragmentByIndex(position);
    }

    /**
     * 清除Tab高亮
     */
    private void clearTabStatus() {
        homeView.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.icon_home));
        ((TextView) homeView.getChildAt(1)).setTextColor(getResources().getColor(R.color.main_word_dark_color));
        certView.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.icon_cert));
        ((TextView) certView.getChildAt(1)).setTextColor(getResources().getColor(R.color.main_word_dark_color));
        sealView.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.icon_seal));
        ((TextView) sealView.getChildAt(1)).setTextColor(getResources().getColor(R.color.main_word_dark_color));
        myView.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.icon_my));
        ((TextView) myView.getChildAt(1)).setTextColor(getResources().getColor(R.color.main_word_dark_color));
    }

    /**
     * 根据索引，展示对应的Fragment
     */
    private void showFragmentByIndex(int index) {
        // Each fragment is created on first use and the same instance is reused later; replace
        // puts it into fragment_content in place of the previous one.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (index == 0) {
            if (mHomeFragment == null) {
                mHomeFragment = HomeFragment.newInstance();
            }
            transaction.replace(R.id.fragment_content, mHomeFragment);
        } else if (index == 1) {
            if (mCertFragment == null) {
                mCertFragment = CertFragment.newInstance();
            }
            transaction.replace(R.id.fragment_content, mCertFragment);
        } else if (index == 3) {
            if (mSealFragment == null) {
                mSealFragment = SealFragment.newInstance();
            }
            transaction.replace(R.id.fragment_content, mSealFragment);
        } else {
            if (mMyFragment == null) {
                mMyFragment = MyFragment.newInstance();
            }
            transaction.replace(R.id.fragment_content, mMyFragment);
        }
        // commitAllowingStateLoss does not throw when the activity state is already saved, but
        // this switch may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * 扫码
     */
    public void onScanEvent(View view) {
        // A rapid second tap is ignored.
        if (isDoubleClick()) return;

        // Scanning needs real-name certification. Without it the dialog offers the certification
        // screen, and the second button has no listener.
        if (!UserUtils.isRealNameCertification(mContext)) {
            DialogUtil.showHintDialog(mContext,
                    "扫描",
                    "您还未实名认证，无法进行后续操作",
                    "现在认证", "暂不认证", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startCertification();
                        }
                    },
                    null, null);
        } else {
            Intent intent = new Intent();
            intent.setClass(mContext, QrScanActivity.class);
            startActivityForResult(intent, REQUEST_QR_SCAN_CODE);
        }
    }

    private void startCertification() {
        Intent intent = new Intent();
        intent.setClass(mContext, RealNameCertificationActivity.class);
        // Started with the scan request code, so a successful certification returns RESULT_OK to
        // onActivityResult and switches to the certificate tab, just as a finished scan does.
        intent.putExtra("isQrScan", true);
        startActivityForResult(intent, REQUEST_QR_SCAN_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //更新下载的存储权限：授权后开始下载，强制更新被拒绝时退出
        if (requestCode == 100 && newVersion != null) {
            // A grant starts the same download as the dialogs. A denial is accepted only for an
            // optional update (isNeedUpdate 1); for any other value the activity finishes.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                InstallUtils.with(mContext)
                        .setApkUrl(newVersion.getApkUrl())
                        .setApkPath(Constants.APK_SAVE_PATH)
                        .setCallBack(downloadCallBack)
                        .startDownload();
            } else if (newVersion.getIsNeedUpdate() != 1) {
                ToastUtils.show(mContext, "必须授权才能更新");
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //下载中时重新设置下载回调
        if (InstallUtils.isDownloading()) {
            InstallUtils.setDownloadCallBack(downloadCallBack);
        }
    }
}
