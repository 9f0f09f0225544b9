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
import com.sollavex.filemanager.intents.FileItem;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.LocalFileHelper;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.operation.Command;
import com.sollavex.filemanager.operation.Command2;
import com.sollavex.filemanager.operation.CommandManager;
import com.sollavex.filemanager.util.BackgroundTask;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.List;
import java.util.Map;

/**
 * Confirms deletion of a pending command's items. It shows a running count of folders, files and
 * size, and reveals OK and Cancel only after the scan is done.
 */
public class DeleteDialog extends BaseDialogFragment {

	private Command2 command;
	private List<FileItem> items;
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
	private boolean started;
	
	public interface DeleteConfirmListener {
		public void onConfirmed(boolean delete);
	}

	private DeleteConfirmListener confirmListener;

	@Override
	public void readArguments() {
		super.readArguments();
		// A missing command is reported and ends setup early, leaving items and storage unset.
		Command2 baseCommand = (Command2) CommandManager.takePending(c0().getLong("command_id"));

		this.command = baseCommand;

		if (baseCommand == null) {
			ErrorReport r = CrashReporter.create();
			r.begin();
			r.message("not existing command id");
			r.send();

			F2(false);
			v2();
			return;
		}

		// Emptying the recycle bin starts with no items; LoadDeleteItemsTask lists them later. A
		// missing "location" leaves location null.
		if (baseCommand.isEmptyRecycleBin()) {
			StorageLocation l = (StorageLocation) c0().getSerializable("location");
			if (l == null) {
				location = null;
			} else {
				location = StorageRoot.of(l, c0().getInt("location_key"));
			}
		} else {
			this.items = this.command.getItems();

			StorageLocation location = (StorageLocation) c0().getSerializable("location");
			this.storage = ViewerRegistry.getByType(location, c0().getInt("location_key"));
		}

		this.customTitleRes = c0().getInt("custom_title");
		this.customMessageRes = c0().getInt("custom_message");
		this.defaultMoveToRecycleBin = c0().getBoolean("default_move_to_recycle_bin", false);
		this.showRecycleCheckbox = c0().getBoolean("show_recycle_checkbox", false);
	}

	@Override
	public Dialog createDialog() {
		LayoutInflater inflater = (LayoutInflater) X().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View custom = inflater.inflate(R.layout.dialog_delete, null, false);
		tv = (TextView) custom.findViewById(R.id.delete_tv_info);
		tvCount = (TextView) custom.findViewById(R.id.delete_tv_count);
		chkPermanently = (CheckBox) custom.findViewById(R.id.check_permanently_delete);

		if (showRecycleCheckbox) {
			chkPermanently.setVisibility(View.VISIBLE);
		}

		// Checked means permanent deletion, the inverse of moving to the recycle bin. The state is
		// set before the listener is attached, so the initial value never reaches the command.
		chkPermanently.setChecked(!defaultMoveToRecycleBin);
		chkPermanently.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				command.setMoveToRecycleBin(!isChecked);
				tv.setText(buildMessage(!isChecked));
				y2().setTitle(titleResId(!isChecked));
			}
		});

		AlertDialog.Builder b = new AlertDialog.Builder(X());

		if (customTitleRes != 0) {
			b.s(customTitleRes);
		} else {
			b.s(titleResId(defaultMoveToRecycleBin));
		}

		// Placeholder text until the scan's onDone replaces it.
		tv.setText(R.string.dialog_msg_prepare_delete);

		b.d(true);
		b.u(custom);
		b.j(android.R.string.cancel, null);
		b.o(android.R.string.ok, new ConfirmClickListener() {
			@Override
			public void onConfirm(DialogInterface dialog, int which) {
				if (confirmListener != null) {
					confirmListener.onConfirmed(true);
				}
			}
		});

		final AlertDialog dialog = b.a();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface di) {
				DeleteDialog.this.handleDialogShown(dialog);
			}
		});

		return dialog;
	}

	private void handleDialogShown(AlertDialog dialog) {
		 // No pending command was found in readArguments, so there is nothing to scan.
		 if(this.command == null) return;

		// buttons stay hidden until the scan has finished
		if (okButton == null) {
			okButton = dialog.e(android.app.AlertDialog.BUTTON_POSITIVE);
			okButton.setVisibility(View.GONE);
		}
		if (cancelButton == null) {
			cancelButton = dialog.e(android.app.AlertDialog.BUTTON_NEGATIVE);
			cancelButton.setVisibility(View.GONE);
		}

		// onShow can fire more than once, and started keeps the chain from running twice. Recycle
		// bin: list, configure, prepare, scan. Preparation needed: prepare, then scan. Otherwise:
		// scan at once.
		if (!started) {
			if (command.isEmptyRecycleBin()) {
				new LoadDeleteItemsTask().start();
			} else if (command.requiresPreparation()) {
				new DeleteCommandTask().start();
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
			command.prepare();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			startDeletion();
		}
	}

	class LoadDeleteItemsTask extends BackgroundTask<Void, Void, List<FileItem>> {
		/**
		 * These fields are set when the task is constructed, before doInBackground runs.
		 */
		FileStorage storage = ViewerRegistry.getOrCreate(Analysis.resolve(location));
		Exception exception;
		Context context = e0();

		LoadDeleteItemsTask() {
			super(TaskPriority.HIGH);
		}

		@Override
		protected List<FileItem> doInBackground(Void... arg0) {
			try {
				FileItem roots = storage.getItem(storage.getRootPath());
				List<FileItem> items = storage.listChildren(roots);
				return items;
			} catch (FileSystemException e) {
				exception = e;
			}
			// Null means listing failed; exception then holds the cause for the report.
			return null;
		}

		@Override
		protected void onPostExecute(List<FileItem> items) {
			Command.Callback callback = command.getCallback();
			boolean failed = false;
			if (items != null) {
				// A non-null result from findWritableStorage is handled as a missing storage
				// permission, and no deletion starts.
				failed = LocalFileHelper.findWritableStorage(storage.getRoot(), items) != null;
			}

			if (failed) {
				callback.onResult(Command.Result.FAILURE, "NEED_STORAGE_PERMISSION", null, null);
				w2();
				return;
			}

			if (items != null) {
				// success.
				DeleteDialog.this.storage = storage;
				DeleteDialog.this.items = items;
				// Fields are set first so buildMessage and the scan see the listed items;
				// preparation then runs before the scan.
				command.configure(storage, items, true, callback);
				new DeleteCommandTask().start();
			} else {
				ErrorReport r = CrashReporter.create();
				r.tag("EMPTY_RECYCLE BIN");
				r.exception(exception);
				r.send();

				String error = context.getString(R.string.msg_delete_failed);
				Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
				callback.onResult(Command.Result.FAILURE, error, null, null);
				w2();
			}
		}
	}

	/**
	 * Called from handleDialogShown or after DeleteCommandTask, so okButton and cancelButton are
	 * already set when onDone uses them.
	 */
	private void startDeletion() {
		deleteWorker = new DeleteScanTask(storage, command.getItems(), command.requiresPreparation(), new DeleteScanTask.ProgressCallback() {
			@Override
			public void onProgress(int folders, int files, long bytes) {
				if (!I0() || X() == null)
					return;
				tvCount.setText(A0(R.string.delete_file_count, folders, files, FileUtils.formatFileSizeShort(X(), bytes)));
			}

			@Override
			public void onDone(int total, int files, long bytes, Map<String, DeleteScanTask.Stats> map) {
				if (!I0() || X() == null)
					return;
				// Totals go on the command before OK appears, so confirming acts on the scanned
				// figures.
				command.setFileCount(files);
				command.setTotalSize(bytes);
				command.setStats(map);

				if (customMessageRes != 0) {
					tv.setText(customMessageRes);
				} else {
					tv.setText(buildMessage(command.isMoveToRecycleBin()));
				}

				okButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				okButton.requestFocus();
			}
		});
		deleteWorker.start();
	}

	private String buildMessage(boolean permanentDelete) {
		// One item is named in the message. Otherwise a plural string gets the count; for example,
		// 3 items use the quantity-3 form with 3 filled in.
		if (items.size() == 1) {
			// single selection
			return X().getResources().getString(
					permanentDelete ? R.string.confirm_recyclebin_single_item : R.string.confirm_delete_item, items.get(0).getName());
		}

		int size = items.size();
		return X().getResources().getQuantityString(
				permanentDelete ? R.plurals.confirm_recyclebin_items_plurals : R.plurals.confirm_delete_items_plurals, size,
				new Object[] { size });
	}

	/**
	 * true picks the recycle-bin title, false the delete title.
	 */
	private int titleResId(boolean defaultMoveToRecycleBin) {
		if (defaultMoveToRecycleBin) {
			return R.string.menu_move_to_recycle_bin;
		} else {
			return R.string.dialog_title_delete;
		}
	}
	
	@Override
	public void h1() {
		// deleteWorker stays null until startDeletion runs, for example while preparation is still
		// in progress.
		if(deleteWorker != null) {
			deleteWorker.cancel();
		}
		super.h1();
	}
	
	@Override
	public void v1() {
		super.v1();
	}
	

	/**
	 * Held only in this field, not in the arguments; with none set, OK calls no listener.
	 */
	public void setConfirmListener(DeleteConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

}
