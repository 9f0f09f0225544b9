/*
 * Opens the file named by the launching intent's data Uri in a text editor and writes edits back
 * to that same Uri. onCreate starts a LoadTask while the text field is disabled. Its result fills
 * savedText and the field, and invalidating the menu lets onPrepareOptionsMenu enable Save. Save
 * starts a SaveTask with a snapshot of the current text, which becomes the new savedText on
 * success. Both tasks read and write through the content resolver off the main thread, report back
 * on it, and show progressView meanwhile.
 */
package com.sollavex.filemanager.texteditor;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.util.BackgroundTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Plain text editor for the file in the VIEW intent's data (file or content Uri): the text is
 * read as UTF-8, edited in a TextEditorEditText and written back to the same Uri on save.
 */
public class TextEditorActivity extends AppCompatActivity {
    private static final Logger LOG = AppLogger.getClassLogger(TextEditorActivity.class);

    private TextEditorEditText editText;
    private View progressView;
    private Uri uri;
    /** The text as last read or saved, or null before the file has loaded. */
    private String savedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_editor);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        editText = findViewById(R.id.text_editor_text);
        progressView = findViewById(R.id.progress);

        uri = getIntent().getData();
        // Without a Uri there is nothing to open, so the activity closes before any task starts.
        if (uri == null) {
            finish();
            return;
        }
        setTitle(uri.getLastPathSegment());
        // Editing stays off until LoadTask has filled the field, so nothing typed early can be
        // replaced by setText when the load ends.
        editText.setEnabled(false);
        new LoadTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.text_editor, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem save = menu.findItem(R.id.menu_save);
        if (save != null) {
            // savedText stays null until the load succeeds, so Save stays disabled until then;
            // invalidateOptionsMenu in LoadTask.onPostExecute makes this run again.
            save.setEnabled(savedText != null);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            if (savedText != null) {
                // The text is copied here on the main thread, so the background write gets a fixed
                // string even if typing goes on during the save.
                new SaveTask(editText.getText().toString()).execute();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class LoadTask extends BackgroundTask<Void, Integer, String> {
        LoadTask() {
            super(TaskPriority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The same call serves both file and content Uris; a provider may answer null,
                // which is treated like a read error.
                InputStream in = getContentResolver().openInputStream(uri);
                if (in == null) {
                    return null;
                }
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at the end of the stream, which ends the loop. The whole
                    // file is buffered before decoding, so a multi-byte UTF-8 character split
                    // across two 8192-byte reads still decodes intact.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            } catch (IOException | RuntimeException e) {
                // Unchecked exceptions from the provider, such as SecurityException, are caught as
                // well, and every failure yields null.
                LOG.warning("Cannot read " + uri + " : " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String text) {
            progressView.setVisibility(View.GONE);
            // A null text means the load failed, so the editor closes rather than showing an empty
            // file that a save would then write back.
            if (text == null) {
                Toast.makeText(TextEditorActivity.this, R.string.error_file_load, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            savedText = text;
            editText.setText(text);
            editText.setEnabled(true);
            invalidateOptionsMenu();
        }
    }

    private class SaveTask extends BackgroundTask<Void, Integer, Boolean> {
        private final String text;

        SaveTask(String text) {
            super(TaskPriority.HIGHER);
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // "wt" truncates, so a shorter text leaves no tail of the old one.
                OutputStream out = getContentResolver().openOutputStream(uri, "wt");
                if (out == null) {
                    return false;
                }
                try {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                return true;
            } catch (IOException | RuntimeException e) {
                LOG.warning("Cannot write " + uri + " : " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            progressView.setVisibility(View.GONE);
            if (ok) {
                // savedText takes the snapshot that was written, not the field's current text,
                // which may have changed while the save ran.
                savedText = text;
                Toast.makeText(TextEditorActivity.this, R.string.text_editor_saved, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(TextEditorActivity.this, R.string.text_editor_save_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
