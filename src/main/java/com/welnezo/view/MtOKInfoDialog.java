/*
 * Shows one-button information dialogs built from string resources, with or without a title. The
 * most recent dialog is kept in one static field. Both show methods return without doing anything
 * while that dialog is still visible, so a second request is dropped rather than queued. dismiss
 * closes the dialog only if it is showing.
 */
package com.welnezo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welnezo.R;

public class MtOKInfoDialog {
	
	/**
	 * Shared by both show methods and by dismiss, so a dialog from either method blocks the other.
	 */
	public static AlertDialog infoDialog = null;
	
	public static void showInfo(Context context, int resID) {
		if (infoDialog != null && infoDialog.isShowing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(resID);
		// The only button just closes the dialog.
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dig, int whitch) {
				dig.dismiss();
			}

		});

		infoDialog = builder.create();

		// 弹出提示窗口
		infoDialog.show();
		// The button is looked up after show(), when AlertDialog has created it. Its all-caps
		// style comes from a boolean resource.
		infoDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
	}

	public static void showInfoAddTitle(Context context, int strRID, int titileResID) {
		if (infoDialog != null && infoDialog.isShowing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(strRID);
		builder.setTitle(titileResID);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dig, int whitch) {
				dig.dismiss();
			}

		});

		infoDialog = builder.create();

		// 弹出提示窗口
		infoDialog.show();
		infoDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(context.getResources().getBoolean(R.bool.AllCamps));
	}

	/**
	 * Does nothing when no dialog exists or the last one is already closed.
	 */
	public static void dismiss() {
		if (infoDialog != null && infoDialog.isShowing()) {
			infoDialog.dismiss();
		}
	}
	
}
