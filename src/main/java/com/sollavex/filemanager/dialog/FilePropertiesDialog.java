/*
 * Shows a properties dialog for one file or folder, or a summary for several items. setFileInfo
 * stores the storage manager and the item list and derives the title and the single-item flag.
 * createDialog later builds the alert and fills it through populateFileProperties for one item, or
 * populateFolderProperties otherwise. Both fill the static rows first, then start a DeleteScanTask
 * whose progress callbacks keep updating the size and contents rows while the fragment is
 * attached. Without setFileInfo the list stays null and the populate step only shows an error
 * toast.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.appinfo.AppCache;
import com.sollavex.filemanager.appinfo.StringTriple;
import com.sollavex.filemanager.intents.Category;
import com.sollavex.filemanager.intents.DeleteScanTask;
import com.sollavex.filemanager.intents.FileIntent;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.LocalFileInfo;
import com.sollavex.filemanager.thumbnail.IconLoader;
import com.sollavex.filemanager.util.DisplayUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilePropertiesDialog extends BaseDialogFragment {
	private FileStorage manager;
	private String title;
	private List<FileObject> files;
	private boolean singleItem;
	/**
	 * Set only for a single item and null otherwise, which also turns off the APK store button in
	 * createDialog.
	 */
	private FileObject file;
	private View rootView;
	private TextView sizeText;
	private TextView contentsText;
	private Context appContext;
	/**
	 * Filled in createDialog before populateFileProperties runs, which relies on it for the APK
	 * info row.
	 */
	StringTriple apkInfo;

	/**
	 * Sets the files whose properties are shown
	 * @param context
	 * @param files List of files to check
	 */
	public void setFileInfo(Context context, FileStorage manager, List<FileObject> files) {
		// A list of exactly one item uses that item's name as the title; any other size, zero
		// included, gets a plural count string built from the size.
		this.manager = manager;
		this.files = files;
		singleItem = files.size() == 1;
		if (singleItem) {
			file = files.get(0);
			title = file.getName();
		} else {
			title = context.getResources().getQuantityString(R.plurals.num_items_plurals,
					files.size(), files.size());
		}
	}
	
	@Override
	public void readArguments() {
		super.readArguments();
	}

	@Override
	public Dialog createDialog() {
		// The application context outlives this dialog and is used for the toast in the store
		// button handler and for the permission strings.
		appContext = getActivity().getApplicationContext();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		rootView = inflater.inflate(R.layout.dialog_file_properties, null);
		sizeText = (TextView) rootView.findViewById(R.id.file_size);
		contentsText = (TextView) rootView.findViewById(R.id.file_contents);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(rootView);
		builder.setTitle(title);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setCancelable(true);
		
		// A store button appears only for a single non-directory APK at a local location whose
		// info AppCache can read; its handler opens the third string of that info as a URL intent.
		if (file != null && !file.isDirectory() && isPackageFile(file)) {
			if (file.getCategory() == Category.APK) {
				apkInfo = AppCache.getApkInfo(appContext, file.getPath());
				if (apkInfo != null) {
					builder.setNeutralButton(R.string.menu_store, new ConfirmClickListener() {
						@Override
						public void onConfirm(DialogInterface dialog, int which) {
							try {
								Intent intent = FileIntent.createViewUrlIntent(apkInfo.third);
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(appContext, R.string.no_application, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		}
		
		AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(true);
		// The placeholder icon is set before populateFileProperties, which replaces it with the
		// file's icon.
		if (singleItem) {
			dlg.setIcon(R.drawable.transparent);
			populateFileProperties(dlg);
		} else {
			populateFolderProperties(dlg);
		}
		
		return dlg;
	}
	
	/**
	 * Hides the per-file rows and shows the contents row, then starts one scan over every item, so
	 * progress reports total files, folders and bytes across the whole selection.
	 */
	private void populateFolderProperties(final AlertDialog dialog) {
		if (files == null) {
			final Context context = getActivity();
			if (context != null) {
				Toast.makeText(context, R.string.error_file_load, Toast.LENGTH_LONG).show();
			}
			return;
		}

		// Get context
		if (getContext() == null) {
			return;
		}
		
		manager.acquire();

		rootView.findViewById(R.id.type_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.date_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.permission_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.hidden_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.path_container).setVisibility(View.GONE);
		
		rootView.findViewById(R.id.contents_container).setVisibility(View.VISIBLE);
		
		new DeleteScanTask(manager, files, false,
				new DeleteScanTask.ProgressCallback() {
					@Override
					public void onProgress(int folders, int files, long totalSize) {
						// Ensure our dialog still exists
						if (getDialog() == null || getContext() == null) {
							return;
						}
	
						if (!isAdded()) {
							return;
						}
						
						String filesString = getString(R.string.file_count, files, folders);
						contentsText.setText(filesString);
						// The size row shows the formatted size followed by the exact byte count
						// grouped for the current locale, for example 1234567 as 1,234,567 in an
						// English locale.
						sizeText.setText(getString(R.string.file_size, FileUtils.formatFileSize(getContext(), totalSize), NumberFormat.getInstance().format(totalSize)));
					}
	
					@Override
					public void onDone(int folders, int files, long totalSize, Map<String, DeleteScanTask.Stats> stats) {
					}
				}).execute();
		
		manager.release();
	}

	private void populateFileProperties(final AlertDialog dialog) {
		if (files == null) {
			final Context context = getActivity();
			if (context != null) {
				Toast.makeText(context, R.string.error_file_load, Toast.LENGTH_LONG).show();
			}
			return;
		}

		// Get context
		if (getContext() == null) {
			return;
		}
		
		manager.acquire();

		((TextView) rootView.findViewById(R.id.file_type)).setText(getFileTypeRes());
		((TextView) rootView.findViewById(R.id.file_date)).setText(file.getDateSummary());
		((TextView) rootView.findViewById(R.id.file_permissions)).setText(getPermissionsText());
		((TextView) rootView.findViewById(R.id.file_hidden))
				.setText(getHiddenStringRes());
		((TextView) rootView.findViewById(R.id.file_path)).setText(getPathText());
		((TextView) rootView.findViewById(R.id.file_path))
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						final TextView textView = (TextView) v;
						final View.OnLongClickListener listener = this;
						v.post(new Runnable() {
							@Override
							public void run() {
								textView.setOnLongClickListener(null);
								Selection.selectAll((Spannable) textView.getText());
								
								textView.performLongClick();
								textView.setOnLongClickListener(listener);
							}
						});
						return true;
					}
				});

		// Set file image
		int dimension = DisplayUtils.dpToPx(appContext, 32);
		Drawable icon = file.getIcon(getContext(), false);
		if (icon instanceof BitmapDrawable) {
			Bitmap originalBitmap = ((BitmapDrawable) icon).getBitmap();
			if (originalBitmap != null) {
				Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(originalBitmap, dimension, dimension);
				dialog.setIcon(new BitmapDrawable(getContext().getResources(), thumbBitmap));
			}
		} else {
			dialog.setIcon(file.getIcon(getContext(), false));
		}
		new IconLoader(appContext, manager).loadIcon(file, dialog, dimension);

		// Get size
		if (file.isDirectory()) {
			// Folder size is dynamically loaded below
			sizeText.setText(file.getSizeText(true));
		} else {
			long itemSize = file.getSize();
			// A zero-byte file shows only the size text; otherwise the exact byte count is
			// appended.
			if (itemSize == 0) {
				sizeText.setText(file.getSizeText(true));
			} else {
				sizeText.setText(getString(R.string.file_size, file.getSizeText(true),
						NumberFormat.getInstance().format(itemSize)));
			}
		}

		// Show resolution and duration for some file
		if (!file.isDirectory() && isPackageFile(file)) {
			// Assumes every item at a local location is a LocalFileInfo. Any other FileObject type
			// would throw here.
			LocalFileInfo localInfo = (LocalFileInfo) file;
			// Extra rows: images get resolution, videos get resolution and duration, audio gets
			// duration, and APKs get the first two info strings on separate lines when apkInfo was
			// loaded.
			Category category = file.getCategory();
			if (category != null) {
				if (category == Category.IMAGE) {
					rootView.findViewById(R.id.extra1_container).setVisibility(View.VISIBLE);
					((TextView) rootView.findViewById(R.id.extra1_label)).setText(R.string.dialog_entry_resolution);
					((TextView) rootView.findViewById(R.id.extra1_text)).setText(localInfo.getImageSize());
				} else if (category == Category.VIDEO) {
					rootView.findViewById(R.id.extra1_container).setVisibility(View.VISIBLE);
					((TextView) rootView.findViewById(R.id.extra1_label)).setText(R.string.dialog_entry_resolution);
					((TextView) rootView.findViewById(R.id.extra1_text)).setText(localInfo.getVideoSize());
					rootView.findViewById(R.id.extra2_container).setVisibility(View.VISIBLE);
					((TextView) rootView.findViewById(R.id.extra2_label)).setText(R.string.dialog_entry_duration);
					((TextView) rootView.findViewById(R.id.extra2_text)).setText(localInfo.getDuration());
				} else if (category == Category.AUDIO) {
					rootView.findViewById(R.id.extra1_container).setVisibility(View.VISIBLE);
					((TextView) rootView.findViewById(R.id.extra1_label)).setText(R.string.dialog_entry_duration);
					((TextView) rootView.findViewById(R.id.extra1_text)).setText(localInfo.getDuration());
				} else if (category == Category.APK && apkInfo != null) {
					rootView.findViewById(R.id.extra1_container).setVisibility(View.VISIBLE);
					((TextView) rootView.findViewById(R.id.extra1_label)).setText(R.string.dialog_entry_app_info);
					String appInfo = apkInfo.first + "\n" + apkInfo.second;
					((TextView) rootView.findViewById(R.id.extra1_text)).setText(appInfo);
				}
			}
		}

		// Count children for folders
		if (file.isDirectory()) {
			rootView.findViewById(R.id.contents_container).setVisibility(View.VISIBLE);
			// This local list shadows the files field and holds only the folder being shown.
			List<FileObject> files = new ArrayList<FileObject>();
			files.add(file);
			new DeleteScanTask(manager, files, false,
					new DeleteScanTask.ProgressCallback() {
						@Override
						public void onProgress(int folders, int files, long totalSize) {
							// Ensure our dialog still exists
							if (getDialog() == null || getContext() == null) {
								return;
							}

							if (!isAdded()) {
								return;
							}
							
							// The scan counts the folder itself; its contents leave it out.
							String filesString = getString(R.string.file_count, files, folders - 1);
							contentsText.setText(filesString);
							sizeText.setText(getString(R.string.file_size, FileUtils.formatFileSize(getContext(), totalSize), NumberFormat.getInstance().format(totalSize)));
						}
	
						@Override
						public void onDone(int folders, int files, long totalSize, Map<String, DeleteScanTask.Stats> stats) {
						}
					}).execute();
		}
		
		manager.release();
	}

	private int getHiddenStringRes() {
		return file.isHidden() ? R.string.yes : R.string.no;
	}

	private String getPathText() {
		return file.getPath();
	}

	/**
	 * Returns the read and write labels, each followed by a space, or an empty string when neither
	 * applies.
	 */
	private String getPermissionsText() {
		StringBuilder builder = new StringBuilder();
		if (file.canRead()) {
			builder.append(appContext.getString(R.string.permission_read) + " ");
		}
		if (file.canWrite()) {
			builder.append(appContext.getString(R.string.permission_write) + " ");
		}
		return builder.toString();
	}

	private int getFileTypeRes() {
		if (file.isDirectory()) {
			return R.string.filetype_folder;
		} else {
			return R.string.filetype_file;
		}
	}

	/**
	 * True for any item at a local location, whatever its type; it gates both the store button and
	 * the media rows.
	 */
	private boolean isPackageFile(FileObject item) {
		return StorageLocation.isLocal(item.getLocation());
	}
}
