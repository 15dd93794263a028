package com.zenmeren.commons.ui;

import android.app.Dialog;

/**
 * Holds the progress dialog a screen shows while it works, so the screen can close it when the
 * work ends or the screen goes away.
 */
public class ProgressDialogHelper {

    private final Dialog dialog;

    public ProgressDialogHelper(Dialog dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
