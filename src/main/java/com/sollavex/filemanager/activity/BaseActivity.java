package com.sollavex.filemanager.activity;

import android.support.v4.media.MediaMetadataCompat;

import androidx.appcompat.app.AppCompatActivity;

import com.sollavex.filemanager.PickRequest;
import com.sollavex.filemanager.fragment.BaseFileFragment;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.widget.BottomMenu2;

/**
 * What the pages, the drawer and the dialogs ask of the activity that hosts them. The only
 * implementation is {@link MainActivity}; pages cast getActivity() to this type.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** The page shown in front (the home page or an opened location), null before the first page. */
    public abstract BaseFileFragment getCurrentFragment();

    /** The activity's bottom bar with the cancel / paste / save / select buttons. */
    public abstract BottomMenu2 getBottomMenu();

    /** The pick request of a GET_CONTENT / OPEN_DOCUMENT caller; inactive when none is running. */
    public abstract PickRequest getPickRequest();

    /** Opens the settings screen for the given storage. */
    public abstract void showStorageSettings(StorageRoot root);

    /** Asks the system for access to the document tree of the given storage. */
    public abstract void requestDocumentTree(StorageRoot root);

    /** The media item currently playing, or null when nothing plays. */
    public abstract MediaMetadataCompat getPlayingMedia();

    /** A page entered its selection (action) mode. */
    public abstract void enterSelectionMode();

    /** A page left its selection (action) mode. */
    public abstract void clearSelectionMode();
}
