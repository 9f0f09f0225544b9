/*
 * Shows a delete confirmation whose OK and Cancel buttons stay hidden until a background scan has
 * counted the folders, files and bytes involved. readArguments takes the pending DeleteOperation
 * from CommandManager, plus either its items and storage or, when isRemoveRecycleRoot is set, only
 * the volume. The first onShow starts one of three chains: list the recycle bin, resolve links,
 * then scan; resolve links, then scan; or scan at once. The scan results go onto the operation and
 * the message is built before the buttons appear.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.DeleteScanTask;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.LocalFileHelper;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.operation.Operation;
import com.sollavex.filemanager.operation.DeleteOperation;
import com.sollavex.filemanager.operation.CommandManager;
import com.sollavex.filemanager.util.BackgroundTask;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.List;
import java.util.Map;

public class DeleteDialog extends BaseDialogFragment {

	/**
	 * Null only when readArguments found no pending operation. Every later step reads the recycle
	 * flag and stores scan results here.
	 */
	private DeleteOperation command;
	/**
	 * Set in readArguments or from the recycle-bin listing in LoadDeleteItemsTask. buildMessage
	 * reads its size and its first item's name.
	 */
	private List<FileObject> items;
	private FileStorage storage;

	private TextView tv;
	private TextView tvCount;
	private Button okButton;
	private Button cancelButton;

	private DeleteScanTask deleteWorker;
	private CheckBox chkPermanently;
	
	private int customTitleRes;
	private int customMessageRes;
	private boolean defaultMoveToRecycleBin;
	private boolean showRecycleCheckbox;
	private StorageRoot location;
	/**
	 * Set once the first onShow has started work, so a later onShow call does not start a second
	 * scan.
	 */
	private boolean started;
	
	public interface DeleteConfirmListener {
		public void onConfirmed(boolean delete);
	}

	private DeleteConfirmListener confirmListener;

	@Override
	public void readArguments() {
		super.readArguments();
		// Looks up the operation registered under command_id. When none exists, the error is
		// reported and the fragment dismisses itself before any other argument is read.
		DeleteOperation baseCommand = (DeleteOperation) CommandManager.takePending(getArguments().getLong("command_id"));

		this.command = baseCommand;

		if (baseCommand == null) {
			ErrorReport r = CrashReporter.create();
			r.begin();
			r.message("not existing command id");
			r.send();

			setShowsDialog(false);
			dismiss();
			return;
		}

		// In this branch only the volume is read. items and storage stay null until
		// LoadDeleteItemsTask lists the recycle bin.
		if (baseCommand.isRemoveRecycleRoot()) {
			StorageLocation l = (StorageLocation) getArguments().getSerializable("location");
			if (l == null) {
				location = null;
			} else {
				location = StorageRoot.of(l, getArguments().getInt("location_key"));
			}
		} else {
			this.items = this.command.getItems();

			StorageLocation location = (StorageLocation) getArguments().getSerializable("location");
			this.storage = ViewerRegistry.getByType(location, getArguments().getInt("location_key"));
		}

		// getInt returns 0 for a missing key, and 0 means no custom resource, as checked in
		// createDialog and onDone.
		this.customTitleRes = getArguments().getInt("custom_title");
		this.customMessageRes = getArguments().getInt("custom_message");
		this.defaultMoveToRecycleBin = getArguments().getBoolean("default_move_to_recycle_bin", false);
		this.showRecycleCheckbox = getArguments().getBoolean("show_recycle_checkbox", false);
	}

	@Override
	public Dialog createDialog() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View custom = inflater.inflate(R.layout.dialog_delete, null, false);
		tv = (TextView) custom.findViewById(R.id.delete_tv_info);
		tvCount = (TextView) custom.findViewById(R.id.delete_tv_count);
		chkPermanently = (CheckBox) custom.findViewById(R.id.check_permanently_delete);

		if (showRecycleCheckbox) {
			chkPermanently.setVisibility(View.VISIBLE);
		}

		// Checked means permanent deletion, so the box starts checked unless
		// default_move_to_recycle_bin was set. Toggling sets the operation's recycle flag to the
		// opposite of the box and rebuilds the message and title from that flag.
		chkPermanently.setChecked(!defaultMoveToRecycleBin);
		chkPermanently.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				command.setRecycle(!isChecked);
				tv.setText(buildMessage(!isChecked));
				getDialog().setTitle(titleResId(!isChecked));
			}
		});

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

		if (customTitleRes != 0) {
			b.setTitle(customTitleRes);
		} else {
			b.setTitle(titleResId(defaultMoveToRecycleBin));
		}

		tv.setText(R.string.dialog_msg_prepare_delete);

		b.setCancelable(true);
		b.setView(custom);
		b.setNegativeButton(android.R.string.cancel, null);
		// ConfirmClickListener forwards only the first OK click to the confirm listener.
		b.setPositiveButton(android.R.string.ok, new ConfirmClickListener() {
			@Override
			public void onConfirm(DialogInterface dialog, int which) {
				if (confirmListener != null) {
					confirmListener.onConfirmed(true);
				}
			}
		});

		final AlertDialog dialog = b.create();
		dialog.setCanceledOnTouchOutside(true);
		// AlertDialog buttons can only be looked up once the dialog is shown, so hiding them and
		// starting the work both happen in onShow.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface di) {
				DeleteDialog.this.handleDialogShown(dialog);
			}
		});

		return dialog;
	}

	private void handleDialogShown(AlertDialog dialog) {
		 // command is null when readArguments dismissed the fragment; then no button is touched
		 // and no work starts.
		 if(this.command == null) return;

		// buttons stay hidden until the scan has finished
		if (okButton == null) {
			okButton = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
			okButton.setVisibility(View.GONE);
		}
		if (cancelButton == null) {
			cancelButton = dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
			cancelButton.setVisibility(View.GONE);
		}

		if (!started) {
			if (command.isRemoveRecycleRoot()) {
				new LoadDeleteItemsTask().execute();
			} else if (command.isRecycleBin()) {
				new DeleteCommandTask().execute();
			} else {
				startDeletion();
			}
			started = true;
		}
	}

	class DeleteCommandTask extends BackgroundTask<Void, Void, Void> {

		DeleteCommandTask() {
			super(TaskPriority.NORMAL);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Link resolution runs in doInBackground, and the scan starts only after it completes.
			command.resolveLinks();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			startDeletion();
		}
	}

	class LoadDeleteItemsTask extends BackgroundTask<Void, Void, List<FileObject>> {
		/**
		 * These fields are set when the task is constructed, before doInBackground runs.
		 */
		// The recycle bin of the volume (all bins for a null volume).
		FileStorage storage = ViewerRegistry.getOrCreate(StorageRoot.of(StorageLocation.RECYCLE_BIN, Analysis.getLocationId(location)));
		/**
		 * Holds the FileSystemException from doInBackground so onPostExecute can attach it to the
		 * crash report.
		 */
		Exception exception;
		Context context = getContext();

		LoadDeleteItemsTask() {
			super(TaskPriority.HIGH);
		}

		@Override
		protected List<FileObject> doInBackground(Void... arg0) {
			try {
				// Lists only the direct children of the bin's root. A FileSystemException yields
				// null, which onPostExecute treats as failure.
				FileObject roots = storage.getFile(storage.getRootPath());
				List<FileObject> items = storage.listFiles(roots);
				return items;
			} catch (FileSystemException e) {
				exception = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<FileObject> items) {
			Operation.Callback callback = command.getCallback();
			boolean failed = false;
			if (items != null) {
				// A non-null result from findWritableStorage makes this a permission failure,
				// reported before the list is used.
				failed = LocalFileHelper.findWritableStorage(storage.getContext(), items) != null;
			}

			if (failed) {
				callback.onResult(Operation.Result.FAILURE, "NEED_STORAGE_PERMISSION", null, null);
				dismissAllowingStateLoss();
				return;
			}

			if (items != null) {
				// success.
				DeleteDialog.this.storage = storage;
				DeleteDialog.this.items = items;
				command.init(storage, items, true, callback);
				new DeleteCommandTask().execute();
			} else {
				ErrorReport r = CrashReporter.create();
				r.tag("EMPTY_RECYCLE BIN");
				r.exception(exception);
				r.send();

				// The callback gets the delete-failed text, while the toast shows the generic
				// error string.
				String error = context.getString(R.string.msg_delete_failed);
				Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
				callback.onResult(Operation.Result.FAILURE, error, null, null);
				dismissAllowingStateLoss();
			}
		}
	}

	private void startDeletion() {
		// Scans the operation's items using its recycle-bin flag. Both callbacks return early once
		// the fragment is detached or has no activity.
		deleteWorker = new DeleteScanTask(storage, command.getItems(), command.isRecycleBin(), new DeleteScanTask.ProgressCallback() {
			@Override
			public void onProgress(int folders, int files, long bytes) {
				if (!isAdded() || getActivity() == null)
					return;
				tvCount.setText(getString(R.string.delete_file_count, folders, files, FileUtils.formatShortFileSize(getActivity(), bytes)));
			}

			@Override
			public void onDone(int total, int files, long bytes, Map<String, DeleteScanTask.Stats> map) {
				if (!isAdded() || getActivity() == null)
					return;
				// The operation keeps the file count, not total, along with the byte size and the
				// per-key stats map.
				command.setCount(files);
				command.setSize(bytes);
				command.setStats(map);

				if (customMessageRes != 0) {
					tv.setText(customMessageRes);
				} else {
					tv.setText(buildMessage(command.isRecycle()));
				}

				// The buttons hidden in handleDialogShown become visible only here, so OK cannot
				// be pressed before the counts are shown.
				okButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				okButton.requestFocus();
			}
		});
		deleteWorker.execute();
	}

	private String buildMessage(boolean permanentDelete) {
		// One item uses its name in a single-item string. Otherwise the plural string is chosen by
		// count; for example, 3 items select the plural form for 3 and format 3 into it.
		if (items.size() == 1) {
			// single selection
			return getActivity().getResources().getString(
					permanentDelete ? R.string.confirm_recyclebin_single_item : R.string.confirm_delete_item, items.get(0).getName());
		}

		int size = items.size();
		return getActivity().getResources().getQuantityString(
				permanentDelete ? R.plurals.confirm_recyclebin_items_plurals : R.plurals.confirm_delete_items_plurals, size,
				new Object[] { size });
	}

	private int titleResId(boolean defaultMoveToRecycleBin) {
		if (defaultMoveToRecycleBin) {
			return R.string.menu_move_to_recycle_bin;
		} else {
			return R.string.dialog_title_delete;
		}
	}
	
	@Override
	public void onDetach() {
		// Cancels a scan still in progress when the fragment detaches. deleteWorker is null if no
		// scan was started.
		if(deleteWorker != null) {
			deleteWorker.cancel();
		}
		super.onDetach();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	

	/**
	 * OK has an effect only when a listener is set; with none, OK just closes the dialog.
	 */
	public void setConfirmListener(DeleteConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

}
