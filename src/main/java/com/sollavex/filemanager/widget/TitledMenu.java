package com.sollavex.filemanager.widget;

import android.content.Context;

import androidx.appcompat.view.menu.MenuBuilder;

public class TitledMenu extends MenuBuilder {

    public TitledMenu(Context context) {
        super(context);
    }

    /**
     * Passes the title straight to the base class's header title.
     */
    public void setTitleText(CharSequence title) {
        setHeaderTitleInt(title);
    }
}
