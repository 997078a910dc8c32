package com.sm.yangyangyp.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One modal loading dialog at a time. Dismissing may happen on any thread: Dialog posts it to its
 * own.
 */
public class LoadingManager {

    private static ProgressDialog dialog;

    public static void showProgressDialog(Context context) {
        dismissProgressDialog();
        dialog = new ProgressDialog(context);
        dialog.setMessage("加载中...");
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismissProgressDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
