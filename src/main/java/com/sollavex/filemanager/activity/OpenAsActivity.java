/*
 * Finishes at once with RESULT_OK and a SHOW_OPEN_AS extra set to true, which the activity that
 * started it for a result receives.
 */
package com.sollavex.filemanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class OpenAsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent();
        intent.putExtra("SHOW_OPEN_AS", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
