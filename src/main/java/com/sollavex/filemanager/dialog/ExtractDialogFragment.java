/*
 * Offers extraction choices for an archive, or for some of its entries, and passes the chosen one
 * to the target FileListFragment as an ExtractMode. readArguments sets the title and the
 * showOption filter. createDialog trims the extract_menu array by that option and maps the clicked
 * position back to a mode, so positions shift when entries are removed.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.PathUtils;

import java.io.File;
import java.util.Arrays;

public class ExtractDialogFragment extends BaseDialogFragment {

    /**
     * Passed to FileListFragment.extractHere to choose where the extracted files go.
     */
    public enum ExtractMode {
        HERE,   // Extract <file> next to path
        AUTO,   // Extract to a folder with name <file> in the same folder
        CHOOSE  // Choose extract folder by yourself
    }

    private String fileName;
    private String dialogTitle;
    private int selectedItemCount; // Current selected items
    private boolean extractAll;
    /**
     * 0 shows every menu entry, 1 shows only the first two, and 2 shows only the third.
     */
    private int showOption;

    @Override
    public void readArguments() {
        super.readArguments();

        fileName = getArguments().getString("fileName");
        // When this argument is absent, the request is treated as extracting the whole archive and
        // titled with the file name.
        extractAll = getArguments().getBoolean("extractAll", true);
        selectedItemCount = getArguments().getInt("selectedItemSize", 0);
        showOption = getArguments().getInt("showOption", 0);

        if (extractAll) {
            dialogTitle = fileName;
        } else {
            // Example: three selected items give the plural string for a count of 3, formatted
            // with 3.
            dialogTitle = getResources().getQuantityString(R.plurals.num_items_plurals, selectedItemCount, selectedItemCount);
        }
    }

    @Override
    public Dialog createDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] extractMenu = getResources().getStringArray(R.array.extract_menu);
        if (showOption == 1) {
            // The end index of copyOfRange is exclusive: (0, 2) keeps entries 0 and 1, and (2, 3)
            // keeps entry 2 alone.
            extractMenu = Arrays.copyOfRange(extractMenu, 0, 2);
        } else if (showOption == 2) {
            extractMenu = Arrays.copyOfRange(extractMenu, 2, 3);
        }

        // Show the target folder name (file name without extension) in the second entry
        if (showOption == 1 || showOption == 0) {
            // This runs only while entry 1 is still the AUTO entry; with showOption 2 the array
            // holds a single element. Example: with separator "/", a base name photos becomes
            // photos/.
            extractMenu[1] = getString(R.string.extract_to_file_name,
                    PathUtils.removeExtension(fileName) + File.separator);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(builder.getContext(),
                R.layout.select_dialog_item_material, extractMenu);
        builder.setAdapter(adapter, new ConfirmClickListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                // The cast throws ClassCastException if getTargetFragment() is not a FileListFragment.
                FileListFragment listFragment = (FileListFragment) getTargetFragment();
                // Only the "choose folder" entry is shown
                if (showOption == 2) {
                    switch (which) {
                        case 0:
                            listFragment.extractHere(ExtractMode.CHOOSE);
                            break;
                    }
                    return;
                }

                // With showOption 0 or 1 the positions match the original menu; option 1 simply
                // never yields position 2.
                switch (which) {
                    case 0:
                        listFragment.extractHere(ExtractMode.HERE);
                        break;
                    case 1:
                        listFragment.extractHere(ExtractMode.AUTO);
                        break;
                    case 2:
                        listFragment.extractHere(ExtractMode.CHOOSE);
                        break;
                }
            }
        });
        builder.setTitle(dialogTitle);
        return builder.create();
    }
}
