/*
 * Shows the certificate held by SelectedCertHolder, with its owner name, type, serial number and
 * expiry. Below it sits a pull-to-refresh list of that certificate's usage records, fetched from
 * the server ten at a time. Pull-down calls refreshData, which resets offset and the list before
 * fetching; pull-up calls requestListData, which fetches the next page from the current offset and
 * appends it. offset and recordList are shared by both paths, and recordList is also what the
 * adapter displays. onDeleteEvent removes the certificate after confirmation, first clearing the
 * saved user's personal-certificate fields if it was that certificate.
 */
package com.elrotro.key.activity;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import cn.esa.topesa.Certificate;

import com.android.volley.Response;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elrotro.key.HttpUrl;
import com.elrotro.key.R;
import com.elrotro.key.adapter.CertUserRecordAdapter;
import com.elrotro.key.bean.CertUseRecordBean;
import com.elrotro.key.bean.UserBean;
import com.elrotro.key.utils.CertUtils;
import com.elrotro.key.utils.SelectedCertHolder;
import com.elrotro.key.utils.UserUtils;
import com.elrotro.key.utils.VolleyIkeyUtils;
import com.kingggg.utils.DialogUtil;
import com.kingggg.utils.JsonUtils;
import com.kingggg.utils.TimeUtil;
import com.kingggg.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 证书信息
 */
public class CertInfoActivity extends BaseFrameworkActivity {

    @BindView(R.id.tv_name)
    TextView nameView;
    @BindView(R.id.tv_type)
    TextView typeView;
    @BindView(R.id.tv_sn)
    TextView snView;
    @BindView(R.id.tv_time)
    TextView timeView;
    @BindView(R.id.prlv_cert_use_record)
    PullToRefreshListView useRecordListView;
    private AppCompatActivity mContext;
    private CertUserRecordAdapter adapter;
    /**
     * Number of records already loaded, sent as the server offset for the next page.
     */
    private int offset = 0;
    /**
     * Backing list shared with the adapter; every change is followed by notifyDataSetChanged.
     */
    private List<CertUseRecordBean> recordList = new ArrayList<>();
    private Certificate cert;

    @Override
    protected int getLayoutResId() {
        super.setImmerseStatusColor(R.color.main_color);
        return R.layout.activity_cert_info;
    }

    @Override
    protected void onInitView() {
        mContext = this;
        setTitle("证书信息");

        // Must be non-null here, since every line below and each request dereferences it.
        cert = SelectedCertHolder.getCert();

        // Takes the text after the first "CN=" up to any later "CN="; for example "C=CN, O=Org,
        // CN=Demo" gives "Demo". A subject without "CN=" makes index 1 out of range.
        nameView.setText(cert.subject().split("CN=")[1]);
        typeView.setText("证书类型：" + CertUtils.getCertTypeStr(mContext, cert.serialNumber()));
        snView.setText("证书序列号：" + cert.serialNumber());
        timeView.setText("到期时间:" + TimeUtil.formatToStr(cert.notAfter(), "yyyy年MM月dd日"));

        useRecordListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestListData();
            }
        });
        // Both directions start enabled; requestListData narrows this to pull-down once a short
        // page shows the end.
        useRecordListView.setMode(PullToRefreshBase.Mode.BOTH);
        adapter = new CertUserRecordAdapter(mContext, recordList);
        useRecordListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Loads the first page.
        refreshData();
    }

    private void refreshData() {
        // Re-enables pull-up, which a short page may have turned off.
        useRecordListView.setMode(PullToRefreshBase.Mode.BOTH);
        // Paging state is cleared before the request so the reply is appended to an empty list.
        offset = 0;
        recordList.clear();
        adapter.notifyDataSetChanged();
        requestListData();
    }

    private void requestListData() {
        DialogUtil.showLoadingDialog(this, false);
        Map<String, Object> infoMap = new HashMap<>();
        infoMap.put("deviceUuid", UserUtils.getDeviceID(this));
        // Page size 10; the end-of-list check below uses the same number.
        infoMap.put("max", 10);
        infoMap.put("offset", offset);
        // Limits the records to this certificate's serial number.
        infoMap.put("certSn", cert.serialNumber());
        VolleyIkeyUtils.startObjectRequest(this, HttpUrl.getOperationDataUrl(), infoMap, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    // Closed first so the loading dialog goes away even if a key is missing and
                    // JSONException follows.
                    DialogUtil.closeLoadingDialog();
                    boolean isOk = object.getBoolean("isOk");
                    String message = object.getString("message");
                    if (isOk) {
                        String listStr = object.getString("operationList");
                        List<CertUseRecordBean> list = JsonUtils.getBeanList(listStr, CertUseRecordBean.class);
                        // A null or empty page only ends the refresh animation; offset and mode
                        // stay as they were.
                        if (list == null || list.size() == 0) {
                            useRecordListView.onRefreshComplete();
                            return;
                        }
                        // For example offset 0 and 10 records gives offset 10 with pull-up still
                        // on; a following page of 4 gives offset 14.
                        offset += list.size();
                        recordList.addAll(list);
                        adapter.notifyDataSetChanged();
                        useRecordListView.onRefreshComplete();
                        // A page shorter than 10 marks the end, so pull-up stays off until
                        // refreshData sets BOTH again.
                        if (list.size() < 10) {
                            useRecordListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    } else {
                        ToastUtils.show(mContext, message);
                        useRecordListView.onRefreshComplete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The certificate is removed only from the confirm button; cancel just closes the dialog.
     */
    public void onDeleteEvent(View view) {
        DialogUtil.showHintDialog(mContext, "删除证书", "该证书将被彻底删除，此操作不可回退",
                "确定", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // 如果删除的证书是实名证书，则清除实名认证信息
                        UserBean userBean = UserUtils.getUserBean(mContext);
                        // The saved user is updated before the certificate is deleted, so the
                        // personal-certificate fields never point at a removed serial.
                        if (userBean.getPersonalCertSN().equals(cert.serialNumber())) {
                            userBean.setPersonCertExist(false);
                            userBean.setPersonalCertSN("");
                            userBean.setPersonalCertExpireTime("");
                            UserUtils.saveUserBean(mContext, userBean);
                        }
                        // 删除证书
                        CertUtils.deleteCert(mContext, cert.serialNumber());
                        ToastUtils.show(mContext, "该证书已被删除");
                        // Leaves the screen, since the certificate it shows is gone.
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null);
    }
}
