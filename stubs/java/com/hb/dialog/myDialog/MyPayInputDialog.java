// Stand-in for the hb dialog library's MyPayInputDialog: a six-digit password entry dialog.
package com.hb.dialog.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyPayInputDialog {
    private final Context mContext;
    private Dialog mDialog;
    private TextView mTitleView;
    private TextView mHintView;
    private ResultListener mResultListener;
    protected EditText mPwdEdit;

    public MyPayInputDialog(Context context) {
        mContext = context;
    }

    // Builds the view: title, hint, the entry field and a confirm button
    public MyPayInputDialog Builder() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        mTitleView = new TextView(mContext);
        mTitleView.setTextSize(18);
        mHintView = new TextView(mContext);
        mPwdEdit = new EditText(mContext);
        mPwdEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mPwdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        Button okView = new Button(mContext);
        okView.setText("确定");
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = mPwdEdit.getText().toString();
                if (!pwd.matches("\\d{6}")) {
                    mHintView.setText("请输入6位数字密码");
                } else if (mResultListener != null) {
                    mResultListener.onResult(pwd);
                }
            }
        });
        layout.addView(mTitleView);
        layout.addView(mHintView);
        layout.addView(mPwdEdit);
        layout.addView(okView);
        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(layout);
        return this;
    }

    public MyPayInputDialog setResultListener(ResultListener resultListener) {
        mResultListener = resultListener;
        return this;
    }

    public MyPayInputDialog setTitle(String title) {
        mTitleView.setText(title);
        return this;
    }

    public MyPayInputDialog setHint(String hint) {
        mHintView.setText(hint);
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public interface ResultListener {
        void onResult(String s);
    }
}
