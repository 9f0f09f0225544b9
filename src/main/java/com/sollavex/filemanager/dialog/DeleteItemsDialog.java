/*
 * newInstance flattens the roots into two parallel bundle lists, locations and keys at matching
 * indices, which readArguments reads back. OK, guarded by ConfirmClickListener, starts a task that
 * shows an indeterminate progress dialog. The task removes the roots one by one in list order
 * through a cloud provider built for each location. Each per-root callback is posted to the main
 * looper through the shared handler.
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

/**
 * Asks for confirmation, then removes each root through a cloud provider, reporting each removal
 * and the final count to getTargetFragment() when it implements DeletionCallback.
 */
public class DeleteItemsDialog extends BaseDialogFragment {

	private List<StorageLocation> locations;
	private List<Integer> keys;
	/**
	 * Bound to the main looper, so callbacks posted from doInBackground run on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void readArguments() {
		super.readArguments();

		locations = (List<StorageLocation>) getArguments().getSerializable("locations");
		// keys.get(i) belongs to locations.get(i), because newInstance writes both lists in the
		// same order.
		keys = getArguments().getIntegerArrayList("keys");
	}

	public static DeleteItemsDialog newInstance(List<StorageRoot> roots) {
		DeleteItemsDialog d = new DeleteItemsDialog();
		Bundle args = new Bundle();

		ArrayList<StorageLocation> locations = new ArrayList<StorageLocation>();
		ArrayList<Integer> keys = new ArrayList<Integer>();
		// For example, two roots give locations [L1, L2] and keys [k1, k2], index for index.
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
		// The plural message is chosen by the number of roots to delete.
		int count = locations.size();
		String deleteMesage = getActivity().getResources().getQuantityString(R.plurals.confirm_delete_items_plurals, count, new Object[] { count });
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.dialog_title_delete);
		b.setMessage(deleteMesage);
		b.setPositiveButton(android.R.string.ok, new ConfirmClickListener() {
			@Override
			public void onConfirm(DialogInterface dialog, int which) {
				new DeleteItemsTask().execute();
			}
		});
		b.setNegativeButton(android.R.string.cancel, null);
		return b.create();
	}

	private class DeleteItemsTask extends BackgroundTask<Void, Void, Void> {

		private int deletedCount = 0;
		/**
		 * Both are created when OK constructs the task, while the activity is attached. Only the
		 * application context is passed to the providers.
		 */
		private ProgressDialog pd = new ProgressDialog(getActivity());
		private Context appContext = getActivity().getApplicationContext();

		public DeleteItemsTask() {
			super(TaskPriority.HIGH);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage(DeleteItemsDialog.this.getString(R.string.deleting));
			pd.setIndeterminate(true);
			pd.show();
		}

		void reportProgress(final StorageLocation location, final int key) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (DeleteItemsDialog.this.getTargetFragment() instanceof DeletionCallback) {
						((DeletionCallback) DeleteItemsDialog.this.getTargetFragment()).onLocationChanged(location, key);
					}
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Removes roots in list order. reportProgress queues each callback instead of calling
			// the target fragment from this thread.
			for (int i = 0; i < locations.size(); i++) {
				StorageLocation location = locations.get(i);
				int key = keys.get(i);
				StorageProviders.createCloudProvider(appContext, location).remove(key);
				reportProgress(location, key);
				// Counts finished iterations; this is the number passed to onItemsDeleted.
				deletedCount++;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Closes the progress dialog before the final count reaches the target fragment.
			pd.dismiss();
			if (DeleteItemsDialog.this.getTargetFragment() instanceof DeletionCallback) {
				((DeletionCallback) DeleteItemsDialog.this.getTargetFragment()).onItemsDeleted(deletedCount);
			}
			super.onPostExecute(result);
		}
	}
}
