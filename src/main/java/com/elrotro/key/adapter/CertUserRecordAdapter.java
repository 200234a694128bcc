/*
 * Turns certificate-usage records into list rows. The base adapter supplies each row's holder for
 * the layout returned by getItemResource, and getItemView fills the content text and a time label
 * from the record at that position.
 */
package com.elrotro.key.adapter;

import android.content.Context;
import android.view.View;

import com.elrotro.key.R;
import com.elrotro.key.bean.CertUseRecordBean;
import com.kingggg.adapter.SimpleBaseAdapter;
import com.kingggg.utils.TimeUtil;

import java.util.List;

public class CertUserRecordAdapter extends SimpleBaseAdapter {
    public CertUserRecordAdapter(Context mContext, List mList) {
        super(mContext, mList);
    }

    @Override
    public View getItemView(int position, View convertView, ViewHolder holder) {

        // Every item in the list must be a CertUseRecordBean, because any other type fails this
        // cast.
        CertUseRecordBean certUseRecordBean = (CertUseRecordBean) getItem(position);
        holder.setText(R.id.tv_content,certUseRecordBean.getActionContent());
        holder.setText(R.id.tv_time,"时间:"+ TimeUtil.parseDateStr(certUseRecordBean.getLastUpdated()));


        return convertView;
    }

    @Override
    public int getItemResource() {
        return R.layout.item_cert_use_record;
    }
}
