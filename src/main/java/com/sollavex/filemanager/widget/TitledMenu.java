package com.sollavex.filemanager.widget;

import android.content.Context;

import androidx.appcompat.view.menu.g_2;

public class TitledMenu extends g_2{

    public TitledMenu(Context context) {
        super(context);
    }

    /**
     * Passes the title straight to the base class's Y method.
     */
    public void setTitleText(CharSequence title) {
        Y(title);
    }
}
