package com.welnezo.view;

import android.app.AlertDialog;
import android.content.Context;

import com.welnezo.R;

/**
 * One shared confirm dialog. The listener is set after showConfirm and read at click time; the
 * dialog closes itself on either button.
 */
public class TypesConfirmDialog {
    private static TypesButtonClickLisener onButtonClickLisener;

    public static void showConfirm(Context context, int resID) {
        onButtonClickLisener = null;
        new AlertDialog.Builder(context)
                .setMessage(resID)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    if (onButtonClickLisener != null) onButtonClickLisener.onOkButtonClick();
                })
                .setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                    if (onButtonClickLisener != null) onButtonClickLisener.onCancelButtonClick();
                })
                .show();
    }

    public static void setOnButtonClickLisener(TypesButtonClickLisener lisener) {
        onButtonClickLisener = lisener;
    }
}
