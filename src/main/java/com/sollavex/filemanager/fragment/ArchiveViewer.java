/*
 * Shows the entries of an archive as a file list, lets the user extract some or all of them, and
 * commits pending edits back into the archive before navigating away. onAttach reads the fragment
 * arguments into the URI, type, name and descriptor fields, or for type 4 copies them from an
 * already open session. getOperator lazily opens a FileStorage session from those fields and
 * acquires it, and onDestroy releases it. navigateTo checks loadState: from NOT_STARTED it either
 * runs UpdateArchiveTask, which sets FINISHED and then calls the base navigation, or calls the
 * base navigation directly. onConnectResult turns load failures into toasts and error reports and
 * then goes through navigateTo.
 */
package com.sollavex.filemanager.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.operation.ArchiveType;
import com.sollavex.filemanager.cache.ResourceUri;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.error.NoSpaceException;
import com.sollavex.filemanager.intents.ArchiveSessionImpl;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.LocalFileInfo;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.provider.MyFileProvider;
import com.sollavex.filemanager.service.CommandService;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ArchiveViewer extends FileListFragment {
    /**
     * Used only to log a load failure after the fragment was restored from saved state.
     */
    private static final Logger LOG2 = Logger.getLogger("FileManager.ArchiveFileHelper");
    private Uri archiveUri;
    private String archiveName;
    private ArchiveType archiveFormat;
    private LocalFileInfo archiveFile;
    /**
     * Held (acquired) from onAttach for type 4 or from getOperator otherwise, until onDestroy
     * releases it; UpdateArchiveTask takes its own extra hold while committing.
     */
    private FileStorage archiveSession;
    private String archivePath;
    /**
     * Moves NOT_STARTED, then UPDATING, then FINISHED. Only UpdateArchiveTask changes it, and
     * navigateTo decides from it whether to commit, leave, or ignore the call.
     */
    private LoadState loadState = LoadState.NOT_STARTED;
    /**
     * 1 and 2 open the archive by path through archiveFile, 3 through fileDescriptor, and 4 names
     * an existing session; 0 is the default when the argument is absent.
     */
    private int archiveFileType;
    /**
     * Raw descriptor number; 0 is treated as "no descriptor" here, in getOperator and in
     * onConnectResult.
     */
    private int fileDescriptor;
    private boolean restoredFromState;
    /**
     * Returned as the storage type; for type 4 it is the resource URI index, otherwise
     * ArchiveSessionImpl derives it from the archive URI.
     */
    private int fileTypeId;

    @Override
    public int getStorageType() {
        return fileTypeId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            restoredFromState = true;
        } else {
            restoredFromState = false;
        }
    }

    @Override
    public FileStorage getOperator() {
        // Opened once and then reused. For type 4 the session was already set in onAttach, so
        // reaching the switch with type 4 is logged as unexpected.
        if (archiveSession == null) {
            switch (archiveFileType) {
                case 1:
                case 2: {
                    if (archiveFile == null) {
                        Logger2.unexpectedState();
                    }
                    archiveSession = ViewerRegistry.open(getFileSource(), archiveUri, archiveFile, archiveFileType);
                    break;
                }
                case 3: {
                    if (fileDescriptor == 0) {
                        Logger2.unexpectedState();
                    }
                    archiveSession = ViewerRegistry.openWithType(getFileSource(), archiveUri, archiveName, fileDescriptor,
                            archiveFileType);
                    break;
                }
                case 4: {
                    Logger2.unexpectedState();
                    break;
                }
                default: {
                    Logger2.unexpectedState();
                    break;
                }
            }
            // This hold is balanced by the release in onDestroy.
            archiveSession.acquire();
        }
        return archiveSession;
    }

    @Override
    public void onAttach(Activity activity) {
        // Always ZIP; this value is what extractEntries passes to startExtract.
        archiveFormat = ArchiveType.ZIP;

        archiveUri = (Uri) getArguments().getParcelable("archive_uri");
        archiveFileType = getArguments().getInt("archive_file_type", 0);

        // Type 4 looks up a session by the URI's index and then takes the type, URI, descriptor
        // and name from it. The switch below therefore sees the session's underlying type, for
        // example 3 for a descriptor-backed archive, not 4.
        if (archiveFileType == 4) {
            ResourceUri resUri = ResourceUri.parse(archiveUri);
            fileTypeId = resUri.getIndex();
            archiveSession = ViewerRegistry.getByType(
                    StorageLocation.ARCHIVE_VIEWER, fileTypeId);
            // Holding it here means getOperator finds archiveSession non-null and never opens a
            // second session.
            archiveSession.acquire();
            ArchiveSessionImpl session = (ArchiveSessionImpl) archiveSession
                    .getFileSystem();
            archiveUri = session.getArchiveUri();
            archiveFileType = session.getArchiveFileType();
            fileDescriptor = session.getFileDescriptor();
            archiveName = session.getArchiveName();
        } else {
            fileTypeId = ArchiveSessionImpl.getStorageType(archiveUri);
            fileDescriptor = getArguments().getInt("file_descriptor", 0);
            archiveName = getArguments().getString("archive_name");
        }

        switch (archiveFileType) {
            case 1:
            case 2: {
                archivePath = archiveUri.getPath();
                if (archivePath != null) {
                    try {
                        // If the lookup throws, archiveFile stays null; extractEntries and
                        // onConnectResult check for that.
                        archiveFile = (LocalFileInfo) ViewerRegistry.forPath(archivePath).getFile(archivePath);
                    } catch (FileSystemException ignored) {
                    }
                } else {
                    Logger2.unexpectedState();
                }
                break;
            }
            case 3: {
                break;
            }
            default: {
                Logger2.reportUnexpected("unknown archive file type : " + archiveFileType);
                break;
            }
        }
        super.onAttach(activity);
    }

    @Override
    protected String getArchiveName() {
        return archiveName;
    }

    @Override
    protected void navigateTo(String from) {
        // Only NOT_STARTED and FINISHED act. While UPDATING, the call is dropped, so repeated back
        // presses during a commit do nothing.
        if (loadState == LoadState.NOT_STARTED) {
            if (hasPendingChanges()) {
                // The task calls refreshBase itself when it ends, so this branch returns without
                // navigating.
                new UpdateArchiveTask().execute(new Long[0]);
            } else {
                refreshBase(from);
            }
            return;
        }

        // Reaching here means navigation was requested again after the commit. It is reported as a
        // warning but still carried out while the activity is alive.
        if (loadState == LoadState.FINISHED) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                ErrorReport report = CrashReporter.newReport();
                report.title("!! ARCHIVE FINISH !!");
                report.asWarning();
                report.detail("from : " + from);
                report.send();
                refreshBase(from);
            }
        }
    }

    /**
     * Calls the base navigation directly, skipping the loadState checks, so the task and the
     * FINISHED path can navigate without re-entering them.
     */
    protected void refreshBase(String from) {
        super.navigateTo(from);
    }

    @Override
    protected boolean onFileMenuItem(int menuId, List<FileObject> files, boolean isMulti) {
        switch (menuId) {
            case R.id.menu_extract:
                Analytics.AnalyticsEvent event = Analytics.getInstance().newEvent("menu_folder", "extract");
                event.addParam("loc", getFileLocation().getKey());
                event.log();
                // A copy of the selection is handed on before clearSelection runs.
                extractEntries(new ArrayList<FileObject>(files));
                clearSelection();
                return true;
        }
        return super.onFileMenuItem(menuId, files, isMulti);
    }

    /**
     * A null list means extract everything (see menu_extract_all). The destination storage root is
     * taken from the local file for type 1, or else from the volume of a provider storage or
     * document URI, and otherwise stays null.
     */
    private void extractEntries(List<FileObject> files) {
        ParcelFileDescriptor fd = null;
        if (this.fileDescriptor != 0) {
            try {
                // On IOException the failure is reported and fd stays null, so extraction proceeds
                // with the path alone.
                fd = ParcelFileDescriptor.fromFd(this.fileDescriptor);
            } catch (IOException e) {
                ErrorReport report = CrashReporter.newReport();
                report.asError();
                report.errorTitle("ARCHIVE GET FD ERROR");
                report.exception(e);
                report.detail("haspath:" + (this.archivePath != null));
                report.send();
            }
        }
        StorageRoot sr = null;
        if (this.archiveFileType == 1 && this.archiveFile != null) {
            sr = archiveFile.getStorageRoot();
        } else if (MyFileProvider.isStorageUri(this.archiveUri) ||
                MyFileProvider.isDocumentUri(this.archiveUri)) {
            ResourceUri resUri = MyFileProvider.toResourceUri(this.archiveUri);
            if (resUri != null) {
                sr = resUri.getVolume();
            }
        }
        startExtract(sr, this.archiveFormat,
                this.archiveName, fd, this.archivePath, files);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_extract_all:
                Analytics.AnalyticsEvent event = Analytics.getInstance().newEvent("menu_folder", "extract_all");
                event.addParam("loc", getFileLocation().getKey());
                event.log();
                extractEntries(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean canNavigateUp() {
        if (!super.canNavigateUp()) {
            navigateTo("hw_back");
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_archive);
        setupMenu(menu);
    }

    @Override
    protected void updateMultiMenu(List<FileObject> files) {
        // Rename is disabled for a multiple selection even when the archive is editable.
        if (!isEditable()) {
            hideArchiveActions();
        } else {
            getBottomMenu().setItemEnabled(R.id.bottom_menu_rename, false);
        }
        getBottomMenu().inflateMenu(R.menu.more_archive_multi);
    }

    @Override
    protected void updateSingleMenu(FileObject file) {
        if (file == null) {
            return;
        }

        if (!isEditable()) {
            hideArchiveActions();
        } else {
            getBottomMenu().setItemEnabled(R.id.bottom_menu_rename, true);
        }
        getBottomMenu().inflateMenu(R.menu.more_archive_single);

        // Share is offered only for files, not for folders inside the archive.
        if (file.isDirectory()) {
            getBottomMenu().setItemEnabled(R.id.menu_share, false);
        } else {
            getBottomMenu().setItemEnabled(R.id.menu_share, true);
        }
    }

    private void hideArchiveActions() {
        // Cut, delete and rename are turned off for entries inside the archive
        getBottomMenu().setItemEnabled(R.id.bottom_menu_cut, false);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_delete, false);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_rename, false);
    }

    @Override
    protected void onConnectResult(boolean success, Object result) {
        // Results that arrive after the fragment has been detached are ignored.
        if (!isAdded()) {
            return;
        }
        if (!success) {
            if (result instanceof IOException) {
                IOException e = (IOException) result;
                e.printStackTrace();
                String message = e.getMessage();
                // A descriptor-only archive reopened from saved state is only logged, with no
                // toast or report.
                if (restoredFromState &&
                        archivePath == null &&
                        fileDescriptor != 0) {
                    LOG2.severe("ArchiveViewer restored from saved state!");
                } else if (message != null && message.startsWith("Archive is not a ZIP archive")) {
                    Toast.makeText(this.getActivity(), R.string.archive_is_damaged, Toast.LENGTH_LONG)
                            .show();
                } else if (message != null &&
                        (message.contains("ENOENT") || message.contains("No such file or directory"))) {
                    Toast.makeText(this.getActivity(), R.string.error_file_not_found, Toast.LENGTH_LONG)
                            .show();
                } else {
                    String errMsg;
                    // The report records whether the archive file exists, or marks the archive as
                    // descriptor-backed when there is no file.
                    if (archiveFile != null) {
                        errMsg = e.getClass().getSimpleName() + ":" +
                                e.getMessage() + ":" + archiveFile.exists();
                    } else {
                        errMsg = e.getClass().getSimpleName() + ":" +
                                e.getMessage() + ":ParcelFileDescriptor";
                    }
                    Toast.makeText(this.getActivity(), R.string.error_loading, Toast.LENGTH_LONG)
                            .show();
                    ErrorReport report = CrashReporter.newReport();
                    report.title("ARCHIVE LOADING");
                    report.detail(errMsg);
                    report.send();
                }
            } else {
                Logger2.unexpectedState();
                Toast.makeText(this.getActivity(), R.string.error_loading, Toast.LENGTH_LONG)
                        .show();
            }

            // get out of this watery grave
            navigateTo("archive_get_operator");
            return;
        }

        // Reached only on success; every failure branch returns through navigateTo instead.
        showList();
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.ARCHIVE_VIEWER;
    }

    @Override
    public boolean canSelect() {
        // Always false for entries inside an archive.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fileAdapter.setIsArchiveFile(true);
    }

    @Override
    protected boolean hasToolbarMenu() {
        return false;
    }

    @Override
    protected boolean supportsSearch() {
        return false;
    }

    @Override
    public void onDestroy() {
        // Releases the hold taken in onAttach or getOperator. Nulling the field makes a second
        // onDestroy a no-op.
        if (archiveSession != null) {
            archiveSession.release();
            archiveSession = null;
        }
        super.onDestroy();
    }

    /**
     * Tracks whether the archive's pending edits have been committed.
     */
    enum LoadState {
        NOT_STARTED,
        /** only used in UpdateArchiveTask */
        UPDATING,
        FINISHED,
    }

    /**
     * Commits the session's modifications off the UI thread behind a progress dialog the user
     * cannot dismiss, and then calls the base navigation.
     */
    class UpdateArchiveTask extends BackgroundTask<Long, Integer, Boolean> {
        Throwable updateError;
        ProgressDialog progressDialog;

        public UpdateArchiveTask() {
            super(TaskPriority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            // Set before the background work starts, so navigateTo ignores calls made during the
            // commit.
            loadState = LoadState.UPDATING;
            if (getActivity() != null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(
                        getString(R.string.dialog_title_zip_update, archiveName)
                );
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            boolean success = false;

            // Re-checked here because the task may start some time after navigateTo's check.
            if (hasPendingChanges()) {
                FileStorage session = archiveSession;
                // The extra hold keeps the session open for the commit, even if onDestroy releases
                // the fragment's hold meanwhile.
                session.acquire();

                int count = 0;
                // wait for running operations to finish
                ArchiveViewer av = ArchiveViewer.this;
                // Polls every 500 ms. The counter reaches 21 after 21 sleeps, so it gives up after
                // about 10.5 s, reports a timeout, and commits anyway.
                while (CommandService.isStorageInUse(av.getFileSource())) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }

                    if (++count > 20) {
                        ErrorReport report = CrashReporter.newReport();
                        report.asError();
                        report.errorTitle("ARCHIVE WAIT OPERATION TIMEOUT");
                        report.send();
                        break;
                    }
                }

                try {
                    // Any exception leaves success false and is stored in updateError. Running out
                    // of space is not reported as a crash; other file-system errors are.
                    success = ((ArchiveSessionImpl) session.getFileSystem()).commitChanges();
                } catch (NoSpaceException e) {
                    e.printStackTrace();
                    updateError = e;
                } catch (FileSystemException e) {
                    e.printStackTrace();
                    ErrorReport report = CrashReporter.newReport();
                    report.title("UAERR:");
                    report.exception(e);
                    report.send();
                    updateError = e;
                } finally {
                    session.release();
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Running out of space shows a second, shorter toast after the general failure
            // message.
            if (!success) {
                Context context = getSafeContext();
                if (updateError instanceof NoSpaceException) {
                    Toast.makeText(context, R.string.failed_to_update_archive,
                            Toast.LENGTH_LONG).show();
                    Toast.makeText(context, R.string.error_not_enough_storage,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.failed_to_update_archive,
                            Toast.LENGTH_LONG).show();
                }
            }
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // A dismiss failure is reported instead of crashing, so the state change and
                // navigation below still run.
                ErrorReport report = CrashReporter.newReport();
                report.title("ILLEGAL STATUS ARCHIVE LIST");
                report.exception(e);
                report.send();
            }
            // Once FINISHED is set, later navigateTo calls take the warning path instead of
            // committing again.
            loadState = LoadState.FINISHED;
            refreshBase("archive_update");
        }
    }

    /**
     * False when no session exists yet; otherwise it asks the session whether its contents have
     * been modified.
     */
    boolean hasPendingChanges() {
        // quickly test if there is any pending changes
        if (archiveSession == null) {
            return false;
        }

        final FileStorage session = archiveSession;
        return ((ArchiveSessionImpl) session.getFileSystem()).isModified();
    }
}
