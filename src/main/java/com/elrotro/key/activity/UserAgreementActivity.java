/*
 * Shows the software license agreement from its layout under a fixed title, with the status bar in
 * the main color.
 */
package com.elrotro.key.activity;

import com.elrotro.key.R;

//用户证书协议
public class UserAgreementActivity extends BaseFrameworkActivity {


    @Override
    protected int getLayoutResId() {
        super.setImmerseStatusColor(R.color.main_color);
        return R.layout.activity_user_agreement;
    }

    @Override
    protected void onInitView() {
        setTitle("移动Ukey软件许可使用协议");
    }
}
