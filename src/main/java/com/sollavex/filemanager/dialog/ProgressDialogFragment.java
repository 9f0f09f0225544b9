/*
 * Gives BaseDialogFragment a non-cancelable dialog with a full-screen transparent theme and a
 * progress layout; only outside code can dismiss it.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.Context;

import com.sollavex.filemanager.R;

public class ProgressDialogFragment extends BaseDialogFragment {
	
	@Override
	public Dialog createDialog() {
		return new FullScreenProgressDialog(getContext());
	}
	
	public static class FullScreenProgressDialog extends Dialog {
		
		public FullScreenProgressDialog(Context context) {
			super(context, R.style.FullScreenTransparentDialogTheme);
			
			setContentView(R.layout.dialog_fullscreen_progress);
			setCancelable(false);
		}
	}
}
