/*
 * Receives share intents (SEND and SEND_MULTIPLE) and turns the shared streams or texts into
 * SaveItems on a background task, showing a transparent progress view meanwhile. A non-empty list
 * is handed to ClipboardManager2.prepareSave and the save-file screen is started; an empty list
 * gives an error toast. Other actions close immediately. File URIs without a path or inside the
 * app's own data directory are dropped, and names taken from providers or subjects are sanitized.
 */
package com.sollavex.filemanager.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.intents.FileIntent;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.NamedSize;
import com.sollavex.filemanager.intents.PathUtils;
import com.sollavex.filemanager.operation.ClipboardManager2;
import com.sollavex.filemanager.operation.SaveOperation;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SaveToActivity extends AppCompatActivity {
    /**
     * Assigned only when the action is accepted, hence the null checks in ShareTask.
     */
    View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            finish();
        } else {
            setContentView(R.layout.activity_transparent_progress);
            progressView = findViewById(R.id.progress);
            new ShareTask(this, intent).execute();
        }
    }

    /**
     * URI lookups and opening descriptors happen in doInBackground, off the main thread. The
     * result is true only when at least one item was built, and onPostExecute finishes the
     * activity in every case.
     */
    private class ShareTask extends BackgroundTask<Void, Void, Boolean> {
        Context context;
        Intent intent;
        ShareTask(Context context, Intent intent) {
            super(BackgroundTask.TaskPriority.HIGHER);
            this.context = context;
            this.intent = intent;
        }
        @Override
        protected void onPreExecute() {
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            List<SaveOperation.SaveItem> list = buildShareList(intent);
            if (list.size() > 0) {
                ClipboardManager2.getInstance().prepareSave(intent, list);
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            // A null result shows neither the toast nor the save screen; the activity still
            // finishes.
            if (result != null) {
                if (!result) {
                    Toast.makeText(context, R.string.error_file_load, Toast.LENGTH_LONG).show();
                } else {
                    FileIntent.startSaveFile(context);
                }
            }
            finish();
        }
    }

    private List<SaveOperation.SaveItem> buildShareList(Intent intent) {
        List<SaveOperation.SaveItem> list = new ArrayList<SaveOperation.SaveItem>();
        intent.getAction();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // When EXTRA_STREAM is present, EXTRA_TEXT is ignored, even if the stream extra is
            // null.
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    addUriToList(list, uri);
                }
            } else {
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (text != null) {
                    // A single text becomes one file named after the subject, for example
                    // "Notes.txt", or "shared_text.txt" without a subject.
                    String name = getShareSubject(intent) + ".txt";
                    list.add(new SaveOperation.SaveItem(text.toString(), name));
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())){
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uriList != null) {
                    for (Uri uri : uriList) {
                        if (uri != null) {
                            addUriToList(list, uri);
                        }
                    }
                }
            } else {
                ArrayList<CharSequence> texts = intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT);
                String title = getShareSubject(intent);
                if (texts != null) {
                    int count = 1;
                    for (CharSequence text : texts) {
                        if (text != null) {
                            // count advances only for non-null texts, so names stay consecutive:
                            // subject "Notes" with three texts gives Notes01.txt, Notes02.txt and
                            // Notes03.txt.
                            String name = title + String.format(Locale.US, "%02d", count++) + ".txt";
                            list.add(new SaveOperation.SaveItem(text.toString(), name));
                        }
                    }
                }
            }
        } else {
            Logger2.debug("INVALID ARGUMENT");
        }
        return list;
    }

    private String getShareSubject(Intent intent) {
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT) ;
        if (text != null) {
            return sanitizeFileName(text.toString());
        } else {
            return "shared_text";
        }
    }

    /**
     * Only file and content schemes are accepted. A URI that fails to open is skipped without
     * stopping the others: FileNotFoundException is just printed, while a null descriptor or a
     * RuntimeException is also sent as an error report.
     */
    private void addUriToList(List<SaveOperation.SaveItem> list, Uri uri) {
        if ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme())) {
        } else {
            return;
        }
        if ("file".equals(uri.getScheme())
                && (uri.getPath() == null || isInAppDataDir(uri.getPath()))) {
            return;
        }
        try {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            String mimeType = contentResolver.getType(uri);
            String name;
            long size;
            if ("file".equals(uri.getScheme())) {
                // For file URIs the name is the last path segment and the size comes from the file
                // itself; File.length() gives 0 if the file does not exist.
                name = PathUtils.getFileName(uri.getPath());
                size = new File(uri.getPath()).length();
            } else {
                // Content URIs have no usable path, so the name and size come from the provider,
                // and the provider-supplied name is sanitized.
                NamedSize namedSize = FileUtils.queryFileInfo(this, uri);
                name = sanitizeFileName(namedSize.name);
                size = namedSize.size;
            }
            // The descriptor is opened read-only here and goes into the SaveItem, so reading
            // happens later from this open handle.
            AssetFileDescriptor fileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r");
            if (fileDescriptor != null) {
                list.add(new SaveOperation.SaveItem(uri, fileDescriptor, mimeType, name, size));
            } else {
                ErrorReport errorReport = CrashReporter.getInstance();
                errorReport.begin();
                errorReport.addMessage("SaveTo no file uri !!");
                errorReport.addDetail("uri :" + uri);
                errorReport.send();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
            ErrorReport errorReport = CrashReporter.getInstance();
            errorReport.begin();
            errorReport.setTitle("!! AddUri in SaveToActivity !!");
            errorReport.addException(e);
            errorReport.addDetail("uri : " + uri.toString());
            errorReport.send();
        }
    }

    private boolean isInAppDataDir(String path) {
        try {
            // Canonical paths resolve symlinks and ".." segments, so a path that only leads into
            // the data directory through them is still caught.
            String filePath = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // Appending the separator keeps a sibling directory whose name merely starts with the
            // data directory's name from matching.
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as inside, so its URI is rejected.
            return true;
        }
    }

    private String sanitizeFileName(String in) {
        // If the input looks like a path, only its last segment is kept; when that segment is
        // empty, the whole input is sanitized instead.
        if (PathUtils.isNormalizedPath(in)) {
            String name = PathUtils.getFileName(in);
            if (!TextUtils.isEmpty(name)) {
                return PathUtils.sanitizeFileName(name);
            }
        }
        return PathUtils.sanitizeFileName(in);
    }

}
