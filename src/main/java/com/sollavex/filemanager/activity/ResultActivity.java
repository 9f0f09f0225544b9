/*
 * Builds one alert dialog from the launching intent's extras and finishes the activity when it is
 * dismissed. The body is the message followed by one file name per line. For a failure, the given
 * title moves into the body under a fixed failure caption.
 */
package com.sollavex.filemanager.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.operation.Operation;

import java.util.ArrayList;

/**
 * Shows the result of a file operation that finished while its page could not show a dialog
 * (started from the application context). Closes with the dialog.
 */
public class ResultActivity extends AppCompatActivity {
    /**
     * Keys read in onCreate: EXTRA_RESULT holds a serialized Operation.Result and EXTRA_FILES a
     * string list.
     */
    public static final String EXTRA_RESULT = "com.sollavex.filemanager.extra.RESULT";
    public static final String EXTRA_TITLE = "com.sollavex.filemanager.extra.TITLE";
    public static final String EXTRA_MESSAGE = "com.sollavex.filemanager.extra.MESSAGE";
    public static final String EXTRA_FILES = "com.sollavex.filemanager.extra.FILES";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Operation.Result result =
                (Operation.Result) getIntent().getSerializableExtra(EXTRA_RESULT);
        final String title = getIntent().getStringExtra(EXTRA_TITLE);
        final String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        final ArrayList<String> files = getIntent().getStringArrayListExtra(EXTRA_FILES);

        final StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(message)) {
            text.append(message);
        }
        if (files != null) {
            for (String name : files) {
                // The separator goes only between entries, so with no message and files [a, b] the
                // body is "a\nb", with no leading newline.
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(name);
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (result == Operation.Result.FAILURE) {
            builder.setTitle(R.string.dialog_title_failure);
            if (!TextUtils.isEmpty(title)) {
                // With title "Copy" and body "x" the body becomes "Copy\n\nx". With an empty body
                // it is just "Copy", with no trailing blank lines.
                text.insert(0, text.length() > 0 ? title + "\n\n" : title);
            }
        } else {
            // Any other result, including a missing extra (null), uses the title as the caption.
            builder.setTitle(title);
        }
        builder.setMessage(text.toString());
        builder.setPositiveButton(android.R.string.ok, null);
        // Finishing on dismiss rather than on OK also covers the back key and cancelling the
        // dialog.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }
}
