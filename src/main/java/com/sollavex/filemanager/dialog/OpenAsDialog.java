/*
 * Shows a list of categories from the openas_menu array and asks the target fragment, which must
 * be a FileListFragment, to open the current item as the chosen category. showChooser is read from
 * the SHOW_CHOOSER argument when the fragment attaches and is passed along with every choice.
 */
package com.sollavex.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.Category;

public class OpenAsDialog extends BaseDialogFragment {

    @Override
    public Dialog createDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] openAS = getResources().getStringArray(R.array.openas_menu);
        builder.setAdapter(new ArrayAdapter<String>(builder.getContext(),
                R.layout.select_dialog_item_material, openAS), new ConfirmClickListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                FileListFragment fragment = (FileListFragment) getTargetFragment();
                // Positions map to the entries of openas_menu in order: 0 text, 1 image, 2 audio,
                // 3 video, 4 others. Any other position does nothing.
                switch (which) {
                    case 0:
                        fragment.openAs(Category.TEXT, showChooser);
                        break;
                    case 1:
                        fragment.openAs(Category.IMAGE, showChooser);
                        break;
                    case 2:
                        fragment.openAs(Category.AUDIO, showChooser);
                        break;
                    case 3:
                        fragment.openAs(Category.VIDEO, showChooser);
                        break;
                    case 4:
                        fragment.openAs(Category.OTHERS, showChooser);
                        break;
                }
            }
        });
        builder.setTitle(R.string.menu_open_as);
        builder.setCancelable(true);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Defaults to false when the argument is absent; it is read on each attach, so it is set
     * before the list can be clicked.
     */
    boolean showChooser;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        showChooser = getArguments().getBoolean("SHOW_CHOOSER", false);
    }
}
