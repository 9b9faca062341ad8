package com.meldatia.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.meldatia.R;

/**
 * The app's plain message dialogs.
 */
public class Dialogos {

	private Context context;

	public Dialogos(Context context) {
		this.context = context;
	}

	/**
	 * A dialog showing msg with an OK button that dismisses it. Callers may replace the button
	 * through setButton(BUTTON_POSITIVE, ...) before showing it.
	 */
	public AlertDialog okAlertDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
