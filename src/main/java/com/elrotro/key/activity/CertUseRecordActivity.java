/*
 * Lists this device's usage records, not limited to one certificate, in a pull-to-refresh list fed
 * from the server twenty at a time. Pull-down calls refreshData, which resets offset and
 * recordList and refetches. Pull-up calls requestListData, which requests the next page from
 * offset and appends it to recordList, the list the adapter shows.
 */
package com.elrotro.key.activity;

import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import butterknife.BindView;

import com.android.volley.Response;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elrotro.key.HttpUrl;
import com.elrotro.key.R;
import com.elrotro.key.adapter.CertUserRecordAdapter;
import com.elrotro.key.bean.CertUseRecordBean;
import com.elrotro.key.utils.UserUtils;
import com.elrotro.key.utils.VolleyIkeyUtils;
import com.kingggg.utils.DialogUtil;
import com.kingggg.utils.JsonUtils;
import com.kingggg.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 证书使用记录
 */
public class CertUseRecordActivity extends BaseFrameworkActivity {

    @BindView(R.id.prlv_cert_use_record)
    PullToRefreshListView useRecordListView;
    private AppCompatActivity mContext;
    private CertUserRecordAdapter adapter;
    /**
     * Count of records already loaded, used as the offset of the next request.
     */
    private int offset = 0;
    /**
     * Shared with the adapter, so it is changed only in place and followed by
     * notifyDataSetChanged.
     */
    private List<CertUseRecordBean> recordList = new ArrayList<>();

    @Override
    protected int getLayoutResId() {
        super.setImmerseStatusColor(R.color.main_color);
        return R.layout.activity_cert_use_record;
    }

    @Override
    protected void onInitView() {
        mContext = this;
        setTitle("使用记录");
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
        // Pull-up stays enabled only until a page shorter than 20 arrives.
        useRecordListView.setMode(PullToRefreshBase.Mode.BOTH);
        adapter = new CertUserRecordAdapter(mContext, recordList);
        useRecordListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        refreshData();
    }

    private void refreshData() {
        // Restores pull-up and clears paging state so the first page replaces the old list.
        useRecordListView.setMode(PullToRefreshBase.Mode.BOTH);
        offset = 0;
        recordList.clear();
        adapter.notifyDataSetChanged();
        requestListData();
    }

    private void requestListData() {
        DialogUtil.showLoadingDialog(this, false);
        Map<String, Object> infoMap = new HashMap<>();
        infoMap.put("deviceUuid", UserUtils.getDeviceID(this));
        // Page size 20 with no certSn, so the request covers all of this device's records; the
        // end-of-list check below uses the same 20.
        infoMap.put("max", 20);
        infoMap.put("offset", offset);
        VolleyIkeyUtils.startObjectRequest(this, HttpUrl.getOperationDataUrl(), infoMap, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    // Closed first so the loading dialog does not stay up if a JSONException
                    // follows.
                    DialogUtil.closeLoadingDialog();
                    boolean isOk = object.getBoolean("isOk");
                    String message = object.getString("message");
                    if (isOk) {
                        String listStr = object.getString("operationList");
                        List<CertUseRecordBean> list = JsonUtils.getBeanList(listStr, CertUseRecordBean.class);
                        // A null or empty list just ends the refresh; offset is unchanged.
                        if (list == null || list.size() == 0) {
                            useRecordListView.onRefreshComplete();
                            return;
                        }
                        offset += list.size();
                        recordList.addAll(list);
                        adapter.notifyDataSetChanged();
                        useRecordListView.onRefreshComplete();
                        // For example offset 20 and a page of 7 gives offset 27 and switches to
                        // pull-down only, until refreshData restores BOTH.
                        if (list.size() < 20) {
                            useRecordListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    } else {
                        // On a server refusal the message is shown and the list is left as it was.
                        ToastUtils.show(mContext, message);
                        useRecordListView.onRefreshComplete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
