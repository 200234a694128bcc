/*
 * Shows the customer service screen with a main-colour status bar, its layout and a fixed title,
 * and has no other logic.
 */
package com.elrotro.key.activity;

import com.elrotro.key.R;

public class CustomerServerActivity extends BaseFrameworkActivity {

    @Override
    protected int getLayoutResId() {
        super.setImmerseStatusColor(R.color.main_color);
        return R.layout.activity_customer_server;
    }

    @Override
    protected void onInitView() {
        setTitle("客户服务");

    }
}
