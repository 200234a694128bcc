/*
 * Shows the app's version name, prefixed with "V", under the title 版本信息, in a TextView that
 * ButterKnife binds.
 */
package com.elrotro.key.activity;

import android.widget.TextView;

import butterknife.BindView;

import com.elrotro.key.R;
import com.kingggg.utils.VersionUtils;

// 关于我们-版本信息
public class VersionActivity extends BaseFrameworkActivity {
    /**
     * Assigned by VersionActivity_ViewBinding and set back to null by its unbind.
     */
    @BindView(R.id.tv_version)
    TextView versionView;


    @Override
    protected int getLayoutResId() {
        super.setImmerseStatusColor(R.color.main_color);
        return R.layout.activity_version;
    }

    @Override
    protected void onInitView() {
        setTitle("版本信息");
        versionView.setText("V" + VersionUtils.getAppVersionName(this));
    }
}
