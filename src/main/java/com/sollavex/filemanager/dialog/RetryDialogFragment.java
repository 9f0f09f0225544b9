/*
 * Builds a non-cancelable retry/cancel alert whose title comes from the newInstance arguments and
 * whose message is always the network-error string. The host must call setCallback before a button
 * is pressed, because the click listener reports the choice through it. Each dialog built reports
 * only the first click and sends a crash report for any later one. setShouldRetry makes the next
 * onResume dismiss the fragment.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.concurrent.atomic.AtomicBoolean;

public class RetryDialogFragment extends BaseDialogFragment {

	private String title;
	private CharSequence message;
	private RetryCallback callback;
	
	public static RetryDialogFragment newInstance(String title) {
		RetryDialogFragment f = new RetryDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		f.setArguments(args);
		return f;
	}
	
	
	@Override
	public void readArguments() {
		super.readArguments();
		Bundle args = getArguments();
		String title = args.getString("title");
		// The message ignores the arguments; only the title is passed in.
		message = getString(R.string.error_network);
		this.title = title;
	}

	@Override
	public Dialog createDialog() {
		setCancelable(false);
		AlertDialog.Builder d = new AlertDialog.Builder(
				getContext());

		d.setTitle(title);
		d.setMessage(message);
		// Shared by both buttons, so the first click of either one wins.
		final 
		AtomicBoolean called = new AtomicBoolean(false);
		
		ConfirmClickListener l = new ConfirmClickListener() {

			@Override
			public void onConfirm(android.content.DialogInterface dialog, int which) {
				if (called.get()) {
					ErrorReport error = CrashReporter.newReport();
					error.prepare();
					error.message("ONRESULT CALLED TWICE");
					error.submit();
					return;
				} 
				called.set(true);
				// Any other button code is ignored here but still marks the listener as used.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					callback.onResult(true);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					callback.onResult(false);
					break;
				}
				
			}
			
		};
		
		d.setPositiveButton(R.string.retry, l);
		d.setNegativeButton(R.string.dialog_button_cancel, l);
		
		
		Dialog dialog = d.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public interface RetryCallback {
		void onResult(boolean isRetryButtonClicked);
	}

	public void setCallback(RetryCallback callback) {
		this.callback = callback;
	}

	private boolean shouldRetry;
	public void setShouldRetry(boolean shouldRetry) {
		this.shouldRetry = shouldRetry;
	}
	
	// puts the focus on the retry button
	@Override
	public void onResume() {
		super.onResume();
		
		// The flag is cleared before dismissing so that a later resume does not dismiss again.
		if (shouldRetry) {
			shouldRetry = false;
			dismiss();
		}
		
		AlertDialog d = (AlertDialog)getDialog();
		if (null != d) {
			d.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
		}
		
	}
	
}
