/*
 * Routes dialog creation to a subclass hook, passing whether DialogSizes.isTablet judges the
 * current activity a tablet.
 */
package com.sollavex.filemanager.dialog;

import android.app.Dialog;

public abstract class BaseSizedDialog extends BaseDialogFragment {

    public abstract Dialog createDialog(boolean isTablet);

    @Override
    public Dialog createDialog() {
        boolean isTablet = DialogSizes.isTablet(getActivity());
        return createDialog(isTablet);
    }
}
