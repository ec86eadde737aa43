/*
 * Builds and immediately shows alert dialogs: a plain message with one OK button, and a titled
 * confirmation with OK and cancel.
 */
package com.selnolor.rgitracker.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.selnolor.rgitracker.R;

public class Dialogs {

	/**
	 * Passing null as the positive button's listener means OK only closes the dialog.
	 */
	public static void showMessage(Context ctx, String message) {
		new AlertDialog.Builder(ctx)
				.setMessage(message)
				.setPositiveButton(R.string.dialog_ok, null)
				.create().show();
	}

	/**
	 * OK runs the listener; cancel only closes the dialog.
	 */
	public static void showConfirm(Context ctx, String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(ctx)
				.setTitle(R.string.title_diag_confirm)
				.setMessage(message)
				.setPositiveButton(R.string.dialog_ok, okListener)
				.setNegativeButton(R.string.dialog_cancel, null)
				.create().show();
	}
}
