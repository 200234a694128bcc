/*
 * Shows a static about screen with the main-color status bar, the activity_about_us layout and the
 * "关于我们" title.
 */
package com.elrotro.key.activity;

import com.elrotro.key.R;

// 关于我们
public class AboutUsActivity extends BaseFrameworkActivity {

    @Override
    protected int getLayoutResId() {
        super.setImmerseStatusColor(R.color.main_color);
        return R.layout.activity_about_us;
    }

    @Override
    protected void onInitView() {
        setTitle("关于我们");
    }
}
