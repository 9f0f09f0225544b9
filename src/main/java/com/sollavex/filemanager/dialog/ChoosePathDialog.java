/*
 * Lets the user browse storage and pick either a target directory for extraction or a private key
 * file, depending on the dialog type set by newInstance. The dialog starts on a picker screen that
 * lists storage roots from buildLocations; tapping one calls setLocation and openPath, whose
 * OpenFileTask resolves the path off the UI thread and passes the result to listDirectory.
 * ListDirectoryTask then filters and sorts the children into the shared files list behind
 * fileAdapter. currentLocation, currentStorage, currentFile and currentPath hold the navigation
 * state that these steps, goUp, the back key and onStart all read and update. Choices are reported
 * through ChoosePathCallback, which the buttons, item clicks and cancel listener call without a
 * null check, so setCallback must be called before the dialog is used.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.PermissionDeniedException;
import com.sollavex.filemanager.fragment.BaseFileFragment;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.icons.LocationIcons;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.intents.SftpFileHelper;
import com.sollavex.filemanager.intents.Strings;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.operation.CreateJobFactory;
import com.sollavex.filemanager.operation.Operation;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.user.FolderSettings;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.listener.ClickListener;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.sollavex.filemanager.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One item-click handler serves both adapters and picks its behaviour by whether the picker screen
 * is showing.
 */
public class ChoosePathDialog extends BaseDialogFragment implements
        AdapterView.OnItemClickListener {

    /**
     * Type 1 is a directory chooser with an "extract here" positive button, and type 2 is a file
     * picker for a private key.
     */
    private static final int DIALOG_TYPE_APK_FILE = 1;
    private static final int DIALOG_TYPE_PRIVATE_KEY_FILE = 2;

    /**
     * Read from the arguments in onAttach and 0 when absent, in which case createDialog sets no
     * button or title resources.
     */
    private int dialogType;

    private ListView directoryList;
    private ImageButton upButton;
    private ImageButton newFolderButton;
    private TextView currentPathText;
    private View currentPathView;
    private TextView emptyText;
    private ProgressBar progressBar;

    /**
     * A button resource of 0 means createDialog does not add that button.
     */
    private int titleRes;
    private int positiveButtonRes;
    private int negativeButtonRes;

    private ChoosePathLocationAdapter locationAdapter;

    /**
     * A root passed in the arguments; buildLocations appends it to the picker list when it
     * qualifies and is not already there.
     */
    private StorageRoot initialLocation;

    /**
     * The LOCAL root with index 0 stands for the picker screen rather than a browsable storage.
     */
    private StorageRoot currentLocation;
    /**
     * Null while the picker screen is showing; setLocation sets it from ViewerRegistry for any
     * other root.
     */
    private FileStorage currentStorage;
    /**
     * The directory being shown; null on the picker screen or after an open of the shown path has
     * failed.
     */
    private FileObject currentFile;
    /**
     * The last path passed to openPath, kept even if opening fails; createNewFolder's error report
     * includes it.
     */
    private String currentPath;
    private ChoosePathFileAdapter fileAdapter;

    /**
     * Only the latest open and list tasks are tracked; openPath and listDirectory cancel the
     * running one before starting another.
     */
    private OpenFileTask openTask;
    private ListDirectoryTask listTask;

    /**
     * Backs fileAdapter directly and is also read by the new-folder name validator to reject
     * duplicate names.
     */
    private List<FileObject> files;

    private ChoosePathCallback callback;

    @Override
    public void readArguments() {
        // Adds nothing; onAttach parses the arguments instead.
        super.readArguments();
    }

    @Override
    public Dialog createDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final RelativeLayout content = (RelativeLayout) inflater.inflate(
                R.layout.dialog_choose_extract_path, null);

        currentPathView = content
                .findViewById(R.id.dialog_choose_extract_path_rl_current_path);
        directoryList = (ListView) content
                .findViewById(R.id.dialog_choose_extract_path_lv_directory);
        upButton = (ImageButton) content
                .findViewById(R.id.dialog_choose_extract_path_ib_up);
        newFolderButton = (ImageButton) content
                .findViewById(R.id.dialog_choose_extract_path_ib_new_folder);
        currentPathText = (TextView) content
                .findViewById(R.id.dialog_choose_extract_path_tv_current_path);
        emptyText = (TextView) content
                .findViewById(R.id.dialog_choose_extract_path_tv_empty);
        progressBar = (ProgressBar) content
                .findViewById(R.id.dialog_choose_extract_path_pb_loading);

        // Begins on the picker screen; onStart calls setLocation with this value to show the
        // roots.
        currentLocation = StorageRoot.of(StorageLocation.LOCAL, 0);

        if (dialogType == DIALOG_TYPE_APK_FILE) {
            titleRes = R.string.dialog_title_choose_extract_path;
            positiveButtonRes = R.string.dialog_button_extract_here;
            negativeButtonRes = 0;
        } else if (dialogType == DIALOG_TYPE_PRIVATE_KEY_FILE) {
            titleRes = R.string.dialog_title_choose_file;
            positiveButtonRes = 0;
            negativeButtonRes = R.string.menu_clear;
            // Private key mode only picks files, so the new-folder button is hidden.
            newFolderButton.setVisibility(View.GONE);
        }

        files = new ArrayList<>();
        // The adapter wraps the files list itself, so clearing and refilling files and then
        // calling notifyDataSetChanged updates the list view.
        fileAdapter = new ChoosePathFileAdapter(getActivity(), files);

        directoryList.setOnItemClickListener(this);
        // The path bar stays hidden until setLocation enters a storage.
        currentPathView.setVisibility(View.GONE);

        locationAdapter = new ChoosePathLocationAdapter(getActivity(), buildLocations());

        // The positive button reports the directory currently shown; updateSelectButton enables it
        // only for a writable directory.
        if (positiveButtonRes != 0) {
            builder.setPositiveButton(positiveButtonRes,
                    new ConfirmClickListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog, int id) {
                            callback.onFileChosen(currentStorage, currentFile);
                            dismiss();
                        }
                    });
        }

        if (negativeButtonRes != 0) {
            // The clear action uses the neutral slot so that it sits beside the cancel button.
            builder.setNeutralButton(negativeButtonRes,
                    new ConfirmClickListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog,
                                              int which) {
                            callback.onCleared();
                            dismiss();
                        }
                    });
        }

        upButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                goUp();
            }
        });

        newFolderButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View view) {
                createNewFolder();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);

        // Reached when the dialog is cancelled, for example by the back key on the picker screen,
        // where the key listener below does not consume it.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancelled();
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogI, int keyCode,
                                 KeyEvent event) {
                // Only ACTION_DOWN is handled, so one press moves up one level. Inside a storage
                // the event is consumed, and on the picker screen it falls through and cancels the
                // dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!isLocalLocation()) {
                        goUp();
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });

        builder.setView(content);
        builder.setTitle(titleRes);

        return builder.create();
    }

    public void setCallback(ChoosePathCallback callback) {
        this.callback = callback;
    }

    /**
     * Identity comparison with the root from StorageRoot.of(LOCAL, 0), the same call createDialog
     * and goUp use to enter the picker screen.
     */
    private boolean isLocalLocation() {
        return currentLocation == StorageRoot.of(StorageLocation.LOCAL, 0);
    }

    /**
     * True only for the APK type; buildLocations uses it to add extra SD cards and
     * external-document locations.
     */
    private boolean isFileMode() {
        return (dialogType == DIALOG_TYPE_APK_FILE);
    }

    /**
     * Rows for the picker screen's list of storage roots, using the same row layout as the file
     * adapter.
     */
    private class ChoosePathLocationAdapter extends ArrayAdapter<StorageRoot> {
        private Context context;

        public ChoosePathLocationAdapter(Context context,
                                         List<StorageRoot> locations) {
            super(context, 0, locations);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            StorageRoot location = getItem(position);
            View view;
            ItemHolder holder;
            // Recycled rows reuse the holder stored in the view tag, so the child views are looked
            // up only once per inflated row.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.choose_path_item, parent, false);
                holder = new ItemHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemHolder) view.getTag();
            }
            holder.bind(location);
            return view;
        }

        class ItemHolder {
            private TextView label;
            private ImageView icon;

            public ItemHolder(View view) {
                findViews(view);
            }

            private void findViews(View view) {
                icon = (ImageView) view.findViewById(R.id.choose_path_item_iv_icon);
                label = (TextView) view.findViewById(R.id.choose_path_item_iv_path);
            }

            void bind(StorageRoot location) {
                if (location == null) {
                    return;
                }

                // The icon depends only on the location kind; the second argument is passed as
                // null.
                icon.setImageResource(LocationIcons.getSmallIconRes(location.getLocation(), null));
                label.setText(location.getLabel(context));
            }
        }
    }


    /**
     * Rows for the children of the directory currently being browsed.
     */
    private class ChoosePathFileAdapter extends ArrayAdapter<FileObject> {
        private Context context;

        public ChoosePathFileAdapter(Context context, List<FileObject> files) {
            super(context, 0, files);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileObject file = getItem(position);
            View view;
            ItemHolder holder;
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.choose_path_item, parent, false);
                holder = new ItemHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemHolder) view.getTag();
            }
            holder.bind(file);
            return view;
        }

        class ItemHolder {
            private TextView label;
            private ImageView icon;
            /**
             * Path last bound to this row. Binding the same path again skips reloading the icon
             * and label, so the row changes only when it shows a different file.
             */
            private String cachedPath;

            public ItemHolder(View view) {
                findViews(view);
            }

            private void findViews(View view) {
                icon = (ImageView) view.findViewById(R.id.choose_path_item_iv_icon);
                label = (TextView) view.findViewById(R.id.choose_path_item_iv_path);
            }

            /**
             * Hidden files are drawn at half opacity so they stand out from visible ones.
             */
            private void setDimmed(ImageView view, boolean dimmed) {
                if (dimmed) {
                    view.setAlpha(0.5f);
                } else {
                    view.setAlpha(1f);
                }
            }

            void bind(FileObject file) {
                if (file == null) {
                    return;
                }

                if (cachedPath == null
                        || !cachedPath.equals(file.getPath())) {
                    cachedPath = file.getPath();

                    icon.setImageDrawable(file.getIcon(icon.getContext(), false));

                    label.setText(file.getName());
                    setDimmed(icon, file.isHidden());
                }
            }
        }
    }

    /**
     * Resolves a path to a FileObject off the UI thread and then lists it. beginOperation in
     * onPreExecute is paired with endOperation in either onCancelled or onPostExecute.
     */
    private class OpenFileTask extends
            BackgroundTask<Void, Void, FileObject> {

        /**
         * Held so that onCancelled and onPostExecute release the same storage that onPreExecute
         * acquired.
         */
        FileStorage storage;
        private String path;

        public OpenFileTask(FileStorage storage, String path) {
            super(TaskPriority.HIGHER);
            this.storage = storage;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Paired with release in onCancelled or onPostExecute, whichever runs.
            storage.acquire();
        }

        @Override
        protected FileObject doInBackground(Void... params) {
            try {
                FileObject item = storage.getFile(path);
                // Only on the DOWNLOAD location, and only for a missing root item, is the
                // directory created before it is returned.
                if (storage.getLocation() == StorageLocation.DOWNLOAD
                        && !item.exists()) {
                    if (PathUtils.isRootFile(item)) {
                        // cache the file, then read its info again
                        storage.createDirectory(item, true);
                        item = storage.getFile(path);
                    }
                }
                return item;
            } catch (FileSystemException e) {
                return null;
            }
        }

        @Override
        protected void onCancelled(FileObject result) {
            storage.release();
        }

        @Override
        protected void onPostExecute(FileObject result) {
            // A resolved item becomes currentFile and is listed. listDirectory ignores
            // non-directories, so a resolved file is recorded but not listed.
            if (result != null) {
                ChoosePathDialog pathDialog = ChoosePathDialog.this;
                pathDialog.currentFile = result;
                pathDialog.listDirectory(storage, result);
            } else {
                // If nothing was open, or the failed path is the one shown, the state is cleared
                // and goUp returns to the picker screen. Otherwise the shown directory is
                // reopened. For example, failing to open a child of /a while /a is shown reloads
                // /a.
                if (ChoosePathDialog.this.currentFile == null
                        || path.equals(ChoosePathDialog.this.currentFile.getPath())) {
                    ChoosePathDialog.this.currentFile = null;
                    ChoosePathDialog.this.goUp();
                } else {
                    ChoosePathDialog.this.reloadCurrent();
                }
            }
            // Released after the UI work so the storage stays held until listing has been started.
            storage.release();
        }
    }

    private class ListDirectoryTask extends
            BackgroundTask<Void, Void, List<FileObject>> {

        /**
         * Kept so onPostExecute can choose between the access-denied and generic error messages.
         */
        private FileSystemException error;
        private FileObject directory;
        private FileStorage storage;
        private Context context;

        public ListDirectoryTask(FileStorage storage, FileObject dir) {
            super(TaskPriority.HIGHER);
            this.directory = dir;
            this.storage = storage;
            // Taken from the storage and used for the location label in the title.
            this.context = storage.getContext();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            storage.acquire();

            // Clears the old rows at the start so they are not shown while the new listing loads.
            fileAdapter.clear();
        }

        @Override
        protected List<FileObject> doInBackground(Void... params) {
            try {
                List<FileObject> a = null;
                // If the user has gone back to the picker screen, nothing is listed and the result
                // stays null.
                if (ChoosePathDialog.this.currentLocation.getLocation() != StorageLocation.LOCAL) {
                    if (directory != null) {
                        List<FileObject> fileList = storage.listFiles(
                                directory);
                        // Items are filtered by the folder's show-hidden setting, which defaults
                        // to false, and then sorted in the order Strings.toSortOrder gives for
                        // "NameUp".
                        a = FileUtils.sortItems(FileUtils.filterItems(fileList, null, FolderSettings.getShowHidden(
                                getActivity(), ChoosePathDialog.this.currentLocation.getLocation(),
                                ChoosePathDialog.this.currentLocation.getIndex(),
                                directory.getPath(),
                                false), true), Strings.toSortOrder("NameUp"));
                    }
                }
                return a;
            } catch (PermissionDeniedException e) {
                e.printStackTrace();
                error = e;
            } catch (FileSystemException e) {
                e.printStackTrace();
                error = e;
            }
            // Reached only after an exception; the stored error tells onPostExecute which message
            // to show.
            return null;
        }

        @Override
        protected void onCancelled(List<FileObject> result) {
            storage.release();
        }

        @Override
        protected void onPostExecute(List<FileObject> result) {
            // Released first because every branch below only updates the UI.
            storage.release();
            // The picker screen was entered while listing ran, so the navigation state is reset
            // and the root list is shown again.
            if (ChoosePathDialog.this.currentLocation.getLocation() == StorageLocation.LOCAL) {
                ChoosePathDialog.this.currentFile = null;
                ChoosePathDialog.this.currentPath = null;
                ChoosePathDialog.this.directoryList.setAdapter(locationAdapter);
                updateSelectButton(null);
            } else {
                // Set even when listing failed, so goUp and the new-folder button still work
                // relative to this directory.
                ChoosePathDialog.this.currentFile = directory;
                if (result != null) {
                    files.clear();
                    files.addAll(result);
                    fileAdapter.notifyDataSetChanged();
                    // Scrolls back to the top of the new listing.
                    directoryList.setSelectionAfterHeaderView();

                    String displayPath = PathUtils.toDisplayPath(
                            ChoosePathDialog.this.currentFile.getStorageRoot(),
                            ChoosePathDialog.this.currentFile.getPath(), true);
                    String title = ChoosePathDialog.this.currentLocation
                            .getLabel(context);
                    ChoosePathDialog.this.setTitleText(title);
                    currentPathText.setText(displayPath);
                    if (files.size() > 0) {
                        showEmpty(false);
                    } else {
                        showEmpty(true);
                    }
                } else {
                    showEmpty(true);
                    // The message depends on the stored error; a null result without an error also
                    // gets the generic message.
                    if (error instanceof PermissionDeniedException) {
                        Toast.makeText(getActivity(), R.string.error_access_denied,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                // Enables the select button according to whether this directory is writable.
                updateSelectButton(directory);
            }
            // Both branches end here, undoing what listDirectory did before starting the task.
            hideProgress();
            setNewFolderEnabled(true);
        }
    }

    /**
     * Reopens the shown directory through openPath, which also reruns the DOWNLOAD root handling;
     * does nothing when no directory is shown.
     */
    private void reloadCurrent() {
        if (currentFile == null) {
            return;
        }
        openPath(currentFile.getPath());
    }

    /**
     * Disables selection and folder creation and shows progress until ListDirectoryTask's
     * onPostExecute reverses it; a non-directory is ignored.
     */
    private void listDirectory(FileStorage storage, FileObject dir) {
        if (!dir.isDirectory()) {
            return;
        }
        if (listTask != null && !listTask.isCancelled()) {
            listTask.cancel();
        }
        updateSelectButton(null);
        showProgress();
        setNewFolderEnabled(false);
        listTask = new ListDirectoryTask(storage, dir);
        listTask.execute();
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Arguments are read here, before createDialog runs, so dialogType is set by the time the
        // dialog is built.
        Bundle args = getArguments();
        if (args != null) {
            dialogType = args.getInt("dialog_type", 0);
            StorageLocation location = (StorageLocation) args
                    .getSerializable("location");
            if (location != null) {
                initialLocation = StorageRoot.of(location, args.getInt("key"));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels both tasks so they stop at destruction; each task releases its storage in
        // onCancelled.
        if (listTask != null && !listTask.isCancelled()) {
            listTask.cancel();
        }
        if (openTask != null && !openTask.isCancelled()) {
            openTask.cancel();
        }
        super.onDestroy();
    }

    private void setTitleText(String title) {
        // getDialog() is null until the dialog exists, so the title is only set once it does.
        if (getDialog() == null) {
            return;
        }
        getDialog().setTitle(title);
    }

    /**
     * Same guard as setTitleText, used to restore the type's title on the picker screen.
     */
    private void setTitleRes(int resId) {
        if (getDialog() == null) {
            return;
        }
        getDialog().setTitle(resId);
    }

    /**
     * Only switches adapters, views and storage; callers then call openPath or reloadCurrent to
     * load content.
     */
    private void setLocation(final StorageRoot location) {
        currentLocation = location;
        // Returning to the picker clears the storage and the listing, hides the path bar and
        // restores the title.
        if (location.getLocation() == StorageLocation.LOCAL) {
            currentStorage = null;
            directoryList.setAdapter(locationAdapter);
            currentPathView.setVisibility(View.GONE);
            currentPathText.setText("");
            files.clear();
            setTitleRes(titleRes);
            showEmpty(false);
        } else {
            currentStorage = ViewerRegistry.getOrCreate(currentLocation);
            // Connects the storage on entry so that the OpenFileTask that follows can read from
            // it.
            if (!currentStorage.isConnected()) {
                currentStorage.connect(null);
            }
            directoryList.setAdapter(fileAdapter);
            currentPathView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows either the list or the empty-text view, never both.
     */
    private void showEmpty(boolean empty) {
        if (empty) {
            directoryList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            directoryList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // On the picker screen the row is a storage root: enter it and open its root path.
        if (currentLocation.getLocation() == StorageLocation.LOCAL) {
            StorageRoot location = locationAdapter.getItem(position);
            setLocation(location);
            openPath(location.getRootPath());
        } else {
            FileObject file = fileAdapter.getItem(position);
            // Directories are listed directly, so currentPath keeps the last opened path.
            if (file.isDirectory()) {
                listDirectory(currentStorage, file);
            } else {
                // Tapping a file does nothing in APK mode.
                if (dialogType == DIALOG_TYPE_PRIVATE_KEY_FILE) {
                    // for the private key dialog, only files in a valid key format are accepted
                    if (SftpFileHelper.isValidPrivateKey(currentStorage, file)) {
                        // valid private key file
                        callback.onFileChosen(currentStorage, file);
                        dismiss();
                    } else {
                        // The message carries a hint on the expected key format.
                        String msg = getString(R.string.error_invalid_file_format) +
                                "\n\n(e.g. ssh-keygen -t rsa -m PEM)";
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Builds roots in a fixed order: main storage, SD card if available, extra SD cards in APK
     * mode with multi-SD enabled, download, then the initial location.
     */
    private List<StorageRoot> buildLocations() {
        List<StorageRoot> types = new ArrayList<>();
        Collections.addAll(types, StorageRoot.mainStorage);
        // Refreshed before the availability checks so the SD card state is current.
        LocalManager.getInstance().refreshAll();
        if (LocalManager.getInstance().isSdCardAvailable()) {
            Collections.addAll(types, StorageRoot.sdCard);
        }
        if (isFileMode() && AppSettings.isMultiSdCardEnabled()) {
            List<StorageRoot> sdCardLocations = LocalManager.getInstance()
                    .getAvailableSdCardLocations();
            if (sdCardLocations != null) {
                types.addAll(sdCardLocations);
            }
        }
        Collections.addAll(types, StorageRoot.download);
        // The initial location is added when it is not the system root and not already listed, and
        // when it is a local folder or, in APK mode, an external document.
        if (initialLocation != null && initialLocation != StorageRoot.system
                && !types.contains(initialLocation)) {
            // optional locations
            if (StorageLocation.isLocalFolder(initialLocation.getLocation())) {
                types.add(initialLocation);
            } else if (isFileMode() && StorageLocation.isExternalDocument(
                    initialLocation.getLocation())) {
                types.add(initialLocation);
            }
        }
        return types;
    }

    @Override
    public void onStart() {
        super.onStart();

        // re-apply the current location so its contents are loaded again
        if (getDialog() == null) {
            return;
        }

        setLocation(currentLocation);
        updateSelectButton(null);
        // Inside a storage the shown directory is loaded again; if none was opened yet,
        // reloadCurrent does nothing.
        if (currentLocation.getLocation() != StorageLocation.LOCAL) {
            reloadCurrent();
        }
    }

    /**
     * Enables the positive button only for a non-null, writable directory. Private key dialogs
     * have no positive button, so getButton returns null and nothing happens.
     */
    private void updateSelectButton(final FileObject file) {
        if (getDialog() == null) {
            return;
        }
        AlertDialog dialog = (AlertDialog) getDialog();
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton == null) {
            return;
        }
        if (file == null) {
            positiveButton.setEnabled(false);
        } else {
            if (file.canWrite()) {
                positiveButton.setEnabled(true);
            } else {
                positiveButton.setEnabled(false);
            }
        }

    }

    /**
     * Ignores a null path. Must follow setLocation, because the task reads currentStorage, which
     * is null on the picker screen.
     */
    private void openPath(String path) {
        if (path == null) {
            return;
        }
        if (openTask != null && !openTask.isCancelled()) {
            openTask.cancel();
        }
        currentPath = path;
        updateSelectButton(null);
        setNewFolderEnabled(false);
        openTask = new OpenFileTask(currentStorage, path);
        openTask.execute();
    }

    /**
     * APK-type dialog. The target fragment set here is what showNameInput requires before it
     * offers folder creation.
     */
    public static ChoosePathDialog newInstance(FileListFragment parent,
                                               StorageRoot location) {
        ChoosePathDialog dialog = new ChoosePathDialog();
        Bundle args = new Bundle();
        args.putInt("dialog_type", DIALOG_TYPE_APK_FILE);
        if (location != null) {
            args.putSerializable("location", location.getLocation());
            args.putSerializable("key", location.getIndex());
        }
        dialog.setArguments(args);
        dialog.setTargetFragment(parent, 0);
        return dialog;
    }

    /**
     * Private key dialog with no target fragment; its new-folder button is hidden in createDialog.
     */
    public static ChoosePathDialog newInstance() {
        ChoosePathDialog dialog = new ChoosePathDialog();
        Bundle args = new Bundle();
        args.putInt("dialog_type", DIALOG_TYPE_PRIVATE_KEY_FILE);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Needs an entered storage and a shown directory. If no directory is shown, a crash report
     * with currentPath is sent and nothing is created.
     */
    private void createNewFolder() {
        if (currentStorage == null) {
            return;
        }
        if (currentFile == null) {
            ErrorReport report = CrashReporter.getInstance();
            report.begin();
            report.addMessage("CREATE NEW FOLDER IN CHOOSEFILE");
            report.addDetail("PATH : " + currentPath);
            report.send();
            return;
        }

        final CreateJobFactory factory = CreateJobFactory.create();
        // The factory targets the shown directory. After a result, the listing is reloaded and
        // nameOfFirst is shown as a toast, unless the fragment has detached.
        factory.init(currentStorage, currentFile.getPath(), true, new Operation.Callback() {
            @Override
            public void onResult(Operation.Result result, String nameOfFirst,
                                 String errorMessage, ArrayList<String> names) {
                if (getContext() == null) {
                    return;
                }
                reloadCurrent();
                Toast.makeText(getContext(), nameOfFirst, Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onCleared() {

            }
        });
        showNameInput(factory, true);
    }

    /**
     * Disabled state is drawn at 0.1 alpha so the button looks unavailable while a load runs.
     */
    private void setNewFolderEnabled(boolean b) {
        newFolderButton.setEnabled(b);
        if (b) {
            newFolderButton.setAlpha(1f);
        } else {
            newFolderButton.setAlpha(0.1f);
        }
    }

    /**
     * Runs only when the fragment is added, has a fragment manager and its target is a
     * BaseFileFragment; otherwise the request is dropped.
     */
    protected void showNameInput(final CreateJobFactory factory, boolean isNewFolder) {
        if (!isAdded()) {
            return;
        }
        if (getFragmentManager() == null) {
            return;
        }
        if (!(getTargetFragment() instanceof BaseFileFragment)) {
            return;
        }

        final BaseFileFragment fragment = (BaseFileFragment) getTargetFragment();

        fragment.onDialogButton(NewFileDialog.create(isNewFolder,
                new NewFileDialog.NameValidator() {
                    @Override
                    public boolean validate(String input) {
                        // An empty name fails this precondition.
                        Preconditions.checkArgument(!TextUtils.isEmpty(input));
                        if (files != null) {
                            // Names whose resolved path matches an item already in the loaded
                            // listing are rejected and the factory is left unchanged.
                            String newPath = PathUtils.resolveChildPath(factory.getDirPath(), input);
                            for (FileObject file : files) {
                                if (newPath.equals(file.getPath())) {
                                    // exists
                                    return false;
                                }
                            }
                        }
                        factory.setFileName(input);
                        // A valid name is stored in the factory and passed to the target fragment,
                        // which runs the creation.
                        fragment.onFileChosen(factory, false);
                        return true;
                    }

                }), "createFileName", true);
    }

    /**
     * Returns to the picker screen when nothing is shown, the root has no root path, or the shown
     * directory is that root. For example, with root /storage/x, leaving /storage/x shows the
     * picker, while leaving /storage/x/a opens its parent path.
     */
    private void goUp() {
        if (currentFile == null || currentLocation.getRootPath() == null
                || currentLocation.getRootPath().equals(currentFile.getPath())) {
            setLocation(StorageRoot.of(StorageLocation.LOCAL, 0));
            updateSelectButton(null);
        } else {
            // "/" has no parent to open, so going up stops there.
            if ("/".equals(currentFile.getPath())) {
                return;
            }
            openPath(currentFile.getParentPath());
        }
    }

    /**
     * onFileChosen receives the shown directory in APK mode and the tapped key file in private key
     * mode; onCleared comes from the neutral button and onCancelled from the cancel listener.
     */
    public interface ChoosePathCallback {
        void onFileChosen(FileStorage storage, FileObject parent);

        void onCleared();

        void onCancelled();
    }
}
