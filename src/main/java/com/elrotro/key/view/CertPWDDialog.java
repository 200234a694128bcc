/*
 * Password entry dialog built on MyPayInputDialog, adding ways to reset the entry field and its
 * hint.
 */
package com.elrotro.key.view;

import android.content.Context;

import com.hb.dialog.myDialog.MyPayInputDialog;

/**
 * 证书密码输入框。Builder()返回的就是本对象
 */
public class CertPWDDialog extends MyPayInputDialog {

    public CertPWDDialog(Context context) {
        super(context);
    }

    // 清空已输入的密码
    public void clearPWD() {
        mPwdEdit.setText("");
    }

    /**
     * Clears the field first, then sets the new hint.
     */
    public void clearPWD(String hint) {
        clearPWD();
        setHint(hint);
    }
}
