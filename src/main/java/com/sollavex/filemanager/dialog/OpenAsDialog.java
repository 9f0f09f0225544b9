package com.sollavex.filemanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.fragment.FileListFragment;
import com.sollavex.filemanager.intents.FileCategory;

/**
 * Lists the open-as choices and forwards the chosen category, with the chooser flag, to the
 * fragment cast below.
 */
public class OpenAsDialog extends BaseDialogFragment {

    @Override
    public Dialog createDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(X());
        final String[] openAS = t0().getStringArray(R.array.openas_menu);
        builder.c(new ArrayAdapter<String>(builder.b(),
                R.layout.select_dialog_item_material, openAS), new ConfirmClickListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                // Requires that fragment to be a FileListFragment; any other type throws
                // ClassCastException when an item is picked.
                FileListFragment fragment = (FileListFragment) C0();
                // Positions must follow the order of R.array.openas_menu: text, image, audio,
                // video, other. Any other position does nothing.
                switch (which) {
                    case 0:
                        fragment.openAs(FileCategory.TEXT, showChooser);
                        break;
                    case 1:
                        fragment.openAs(FileCategory.IMAGE, showChooser);
                        break;
                    case 2:
                        fragment.openAs(FileCategory.AUDIO, showChooser);
                        break;
                    case 3:
                        fragment.openAs(FileCategory.VIDEO, showChooser);
                        break;
                    case 4:
                        fragment.openAs(FileCategory.OTHER, showChooser);
                        break;
                }
            }
        });
        builder.s(R.string.menu_open_as);
        builder.d(true);
        final Dialog dialog = builder.a();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    boolean showChooser;

    @Override
    public void V0(Activity activity) {
        super.V0(activity);
        // Defaults to false when the argument is absent.
        showChooser = c0().getBoolean("SHOW_CHOOSER", false);
    }
}
