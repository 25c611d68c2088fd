/*
 * Shows a SweetAlert pop-up over the given activity with a title and body text, displayed at once.
 * The two helpers differ only in the dialog style they pass.
 */
package com.app.my.aniconnex.utilities;

import android.app.Activity;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class AlertDialog {
    public static void showNormalDialog(Activity activity, String title, String content) {
        new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(title)
                .setContentText(content)
                .show();
    }

    public static void showWarningDialog(Activity activity, String title, String content) {
        new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(title)
                .setContentText(content)
                .show();
    }
}
