/*
 * Confirms and then removes a list of storage roots through a server provider built for each
 * location. newInstance stores the roots as two parallel bundle lists, locations and keys at
 * matching indices, which readArguments restores. OK, forwarded once by ConfirmClickListener,
 * starts a task that shows an indeterminate progress dialog and removes roots in list order. After
 * each removal, the target fragment is told on the main thread when it implements
 * DeletionCallback.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.StorageProviders;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.listener.DeletionCallback;
import com.sollavex.filemanager.util.BackgroundTask;

import java.util.ArrayList;
import java.util.List;

public class PermanentDeleteItemsDialog extends BaseDialogFragment {

	private List<StorageLocation> locations;
	private List<Integer> keys;
	/**
	 * Bound to the main looper, so notifyItemRemoved can be called from doInBackground and still
	 * reach the fragment on the main thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void readArguments() {
		super.readArguments();

		locations = (List<StorageLocation>) getArguments().getSerializable("locations");
		// keys.get(i) pairs with locations.get(i); both lists come from newInstance in the same
		// order.
		keys = getArguments().getIntegerArrayList("keys");
	}

	public static PermanentDeleteItemsDialog newInstance(List<StorageRoot> roots) {
		PermanentDeleteItemsDialog d = new PermanentDeleteItemsDialog();
		Bundle args = new Bundle();

		ArrayList<StorageLocation> locations = new ArrayList<StorageLocation>();
		ArrayList<Integer> keys = new ArrayList<Integer>();
		// For example, roots R1 and R2 give locations [R1's location, R2's location] and keys
		// [R1's index, R2's index].
		for (StorageRoot r : roots) {
			locations.add(r.getLocation());
			keys.add(r.getIndex());
		}

		args.putSerializable("locations", locations);
		args.putIntegerArrayList("keys", keys);

		d.setArguments(args);
		return d;
	}

	@Override
	public Dialog createDialog() {
		// The number of roots picks the plural confirmation message.
		int count = locations.size();
		String deleteMesage = getActivity().getResources().getQuantityString(R.plurals.confirm_delete_items_plurals, count, new Object[] { count });
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.dialog_title_delete);
		b.setMessage(deleteMesage);
		b.setPositiveButton(android.R.string.ok, new ConfirmClickListener() {
			@Override
			public void onConfirm(DialogInterface dialog, int which) {
				new PermanentDeleteItemsTask().execute();
			}
		});
		b.setNegativeButton(android.R.string.cancel, null);
		return b.create();
	}

	private class PermanentDeleteItemsTask extends BackgroundTask<Void, Void, Void> {

		private int deletedCount = 0;
		/**
		 * Built in onConfirm while the activity is attached. Only the application context is
		 * handed to the providers in doInBackground.
		 */
		private ProgressDialog pd = new ProgressDialog(getActivity());
		Context appContext = getActivity().getApplicationContext();


		public PermanentDeleteItemsTask() {
			super(TaskPriority.HIGH);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd.setMessage(PermanentDeleteItemsDialog.this.getString(R.string.deleting));
			pd.setIndeterminate(true);
			pd.show();
		}

		void notifyItemRemoved(final StorageLocation location, final int key) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (PermanentDeleteItemsDialog.this.getTargetFragment() instanceof DeletionCallback) {
						((DeletionCallback) PermanentDeleteItemsDialog.this.getTargetFragment()).onLocationChanged(location, key);
					}
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Each index pairs a location with its key. Removals run in list order, each followed
			// by a queued callback for that root.
			for (int i = 0; i < locations.size(); i++) {
				StorageLocation location = locations.get(i);
				int key = keys.get(i);
				StorageProviders.createServerProvider(appContext, location).remove(key);
				notifyItemRemoved(location, key);
				deletedCount++;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			// Reported only when getTargetFragment() implements DeletionCallback; deletedCount is the number of
			// loop iterations that finished.
			if (PermanentDeleteItemsDialog.this.getTargetFragment() instanceof DeletionCallback) {
				((DeletionCallback) PermanentDeleteItemsDialog.this.getTargetFragment()).onItemsDeleted(deletedCount);
			}
			super.onPostExecute(result);
		}
	}
}
