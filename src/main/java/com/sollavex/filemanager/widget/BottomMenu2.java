/*
 * Bottom menu with cancel, paste, save and select items that switches which of the last three is
 * visible. addButtons must run before either show method, since those use the views it stores.
 * Cancel's visibility is never changed by the show methods.
 */
package com.sollavex.filemanager.widget;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.sollavex.filemanager.R;

public class BottomMenu2 extends BottomMenu {

    private View pasteButton;
    private View saveButton;
    private View selectButton;

    public BottomMenu2(AppCompatActivity activity, View v) {
        super(activity,v);
    }

    /**
     * Id of the first added item, which is cancel after addButtons; -1 when getItemView(0) returns
     * null.
     */
    public int getFirstViewId() {
        View firstView = getItemView(0);
        if ( firstView != null ) {
            return firstView.getId();
        } else {
            return -1;
        }
    }

    /**
     * Adds items in menu order and keeps the paste, save and select views for the show methods;
     * cancel's view is not kept.
     */
    public void addButtons() {
        addItem(R.id.bottom_menu_cancel, android.R.string.cancel, R.drawable.ic_close, null);
        pasteButton = addItem(R.id.bottom_menu_paste, R.string.menu_paste, R.drawable.ic_content_paste, null);
        saveButton = addItem(R.id.bottom_menu_save, R.string.menu_save, R.drawable.ic_save, null);
        selectButton = addItem(R.id.bottom_menu_select, R.string.menu_select, R.drawable.ic_done, null);
    }

    /**
     * Hides all three, then shows exactly one: save when isSave, otherwise paste. That button is
     * enabled only when enabled is true.
     */
    public void showPasteOrSave(boolean isSave, boolean enabled) {
        pasteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        selectButton.setVisibility(View.GONE);
        if (isSave) {
            saveButton.setVisibility(View.VISIBLE);
            if ( enabled ) {
                setItemEnabled(saveButton.getId(), true);
            } else {
                setItemEnabled(saveButton.getId(), false);
            }
        } else {
            pasteButton.setVisibility(View.VISIBLE);
            if ( enabled ) {
                setItemEnabled(pasteButton.getId(), true);
            } else {
                setItemEnabled(pasteButton.getId(), false);
            }
        } 
    }

    /**
     * Leaves only select visible; show decides whether it is enabled, not whether it appears.
     */
    public void showSelectButton(boolean show) {
        pasteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        selectButton.setVisibility(View.VISIBLE);

        if ( show ) {
            setItemEnabled(selectButton.getId(), true);
        } else {
            setItemEnabled(selectButton.getId(), false);
        }
    }

}
