// Stand-in for the com.kingggg base library: hint dialogs (android.app.AlertDialog) and one shared loading dialog.
package com.kingggg.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.ProgressBar;

public class DialogUtil {
    private static Dialog loadingDialog;

    public static void showHintDialog(Context context, String title, String message, String positiveText,
                                      String negativeText, DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnClickListener negativeListener,
                                      DialogInterface.OnDismissListener dismissListener) {
        show(context, title, message, positiveText, negativeText, positiveListener, negativeListener, true, dismissListener);
    }

    public static void showHintDialog(Activity activity, String title, String message, String positiveText,
                                      String negativeText, DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnClickListener negativeListener, boolean cancelable,
                                      DialogInterface.OnDismissListener dismissListener) {
        show(activity, title, message, positiveText, negativeText, positiveListener, negativeListener, cancelable, dismissListener);
    }

    // 文字为 null 的按钮不显示; 监听为 null 时按钮只关闭对话框
    private static void show(Context context, String title, String message, String positiveText,
                             String negativeText, DialogInterface.OnClickListener positiveListener,
                             DialogInterface.OnClickListener negativeListener, boolean cancelable,
                             DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setOnDismissListener(dismissListener);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        builder.show();
    }

    public static void showLoadingDialog(Context context, boolean cancelable) {
        closeLoadingDialog();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        loadingDialog = new Dialog(context);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(new ProgressBar(context));
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    public static void closeLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // 所在窗口已销毁
            }
        }
        loadingDialog = null;
    }
}
