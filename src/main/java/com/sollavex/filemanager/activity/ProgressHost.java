package com.sollavex.filemanager.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * What the command service needs from the screen showing progress: whether its state is saved, and
 * the activity itself.
 */
public interface ProgressHost {
    boolean isStateSaved();

    AppCompatActivity getActivity();
}
