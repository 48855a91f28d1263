/*
 * Although it is a Builder, it needs no show call: the constructor sets the title, the message and
 * a button that only dismisses, then shows the dialog.
 */
package com.oblanor.sword.comp;

import android.app.AlertDialog;
import android.content.Context;

/**
 * One-button message dialog that shows itself as soon as it is built.
 */
public class AlterDialogException extends AlertDialog.Builder {

	public AlterDialogException(Context context, String message) {
		super(context);
		setTitle("提示");
		setMessage(message);
		setPositiveButton("确定", null);
		show();
	}
}
