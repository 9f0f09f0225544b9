/*
 * Runs the subclass's onConfirm on the first click only. Any later click on the same listener
 * instance sends a crash report naming the concrete class instead of confirming again.
 */
package com.sollavex.filemanager.dialog;

import android.content.DialogInterface;

import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

public abstract class ConfirmClickListener implements DialogInterface.OnClickListener {
	boolean clicked = false;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (!clicked) {

			onConfirm(dialog, which);
			clicked = true;
		} else {
			ErrorReport r = CrashReporter.create();
			r.begin();
			r.summary("onClick called more than once");
			r.detail(getClass().getName());
			r.send();
		}

	}

	public abstract void onConfirm(DialogInterface dialog, int which);

}
