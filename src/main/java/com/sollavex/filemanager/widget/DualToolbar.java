/*
 * Wraps two prebuilt toolbars, dark and light, of which only the one chosen by defaultTheme is
 * attached to the container and made the activity's support action bar. Title, subtitle, inset,
 * navigation and click settings are always written to both toolbars, so their state stays
 * identical whichever one is showing. Since defaultTheme is the constant DARK, the dark toolbar is
 * the current one, and getToolbar, getContext and getMenu all refer to it.
 */
package com.sollavex.filemanager.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sollavex.filemanager.R;

public class DualToolbar {

    public enum ToolbarTheme {
        DARK, LIGHT
    }

    public final static ToolbarTheme defaultTheme = ToolbarTheme.DARK;

    // UI elements

    ViewGroup container;
    Toolbar darkToolbar;
    Toolbar lightToolbar;
    Toolbar currentToolbar;

    TextView darkTitle;
    TextView darkSubtitle;
    View darkTitleContainer;
    View darkArrow;

    TextView lightTitle;
    TextView lightSubtitle;
    View lightTitleContainer;
    View lightArrow;

    AppCompatActivity activity;

    /**
     * Both toolbars are inflated without attaching so that only currentToolbar is added to the
     * container; the other stays detached but keeps receiving every setter call.
     */
    public DualToolbar(final AppCompatActivity activity, final ViewGroup toolbarContainer) {
        this.activity = activity;
        this.container = toolbarContainer;

        final LayoutInflater inflater = activity.getLayoutInflater();
        darkToolbar = (Toolbar) inflater.inflate(R.layout.view_toolbar_dark, toolbarContainer, false);
        lightToolbar = (Toolbar) inflater.inflate(R.layout.view_toolbar_light, toolbarContainer, false);

        darkTitle = (TextView) darkToolbar.findViewById(R.id.title);
        darkSubtitle = (TextView) darkToolbar.findViewById(R.id.subtitle);
        darkToolbar.findViewById(R.id.toolbar_progress);
        darkTitleContainer = darkToolbar.findViewById(R.id.title_container);
        darkArrow = darkToolbar.findViewById(R.id.arrow_drop_down);

        lightTitle = (TextView) lightToolbar.findViewById(R.id.title);
        lightSubtitle = (TextView) lightToolbar.findViewById(R.id.subtitle);
        lightToolbar.findViewById(R.id.toolbar_progress);
        lightTitleContainer = lightToolbar.findViewById(R.id.title_container);
        lightArrow = lightToolbar.findViewById(R.id.arrow_drop_down);

        if (defaultTheme == DualToolbar.ToolbarTheme.DARK) {
            currentToolbar = darkToolbar;
        } else {
            currentToolbar = lightToolbar;
        }
        this.container.addView(currentToolbar);

        setupActionBar();
    }

    /**
     * Must run after currentToolbar is attached: the built-in title is turned off because the
     * layout's own title views carry the text, the home button is shown as up, and the options
     * menu is rebuilt for the new toolbar.
     */
    private void setupActionBar() {
        activity.setSupportActionBar(currentToolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setElevation(0);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        activity.supportInvalidateOptionsMenu();
    }

    public Toolbar getToolbar() {
        return currentToolbar;
    }

    public Context getContext() {
        return currentToolbar.getContext();
    }

    public Menu getMenu() {
        return currentToolbar.getMenu();
    }

    public void clearNavigationIcon() {
        darkToolbar.setNavigationIcon(null);
        lightToolbar.setNavigationIcon(null);
    }

    /**
     * Only the start inset changes and the end inset is set to 0; the left-arrow case uses a
     * separate dimension so the title sits after the navigation icon.
     */
    public void setNavigationInset(boolean leftArrow) {
        if (leftArrow) {
            int insetSize = activity.getResources().getDimensionPixelSize(R.dimen.toolbarInsetSize);
            darkToolbar.setContentInsetsAbsolute(insetSize, 0);
            darkToolbar.setContentInsetsRelative(insetSize, 0);
            lightToolbar.setContentInsetsAbsolute(insetSize, 0);
            lightToolbar.setContentInsetsRelative(insetSize, 0);
        } else {
            int insetSize = activity.getResources().getDimensionPixelSize(R.dimen.toolbarNoIconInsetSize);
            darkToolbar.setContentInsetsAbsolute(insetSize, 0);
            darkToolbar.setContentInsetsRelative(insetSize, 0);
            lightToolbar.setContentInsetsAbsolute(insetSize, 0);
            lightToolbar.setContentInsetsRelative(insetSize, 0);
        }
    }

    /**
     * A null subtitle hides both subtitle views with GONE so the title takes the space; the old
     * text is left in place and shows again when a non-null subtitle is set.
     */
    public void setSubtitle(String subTitle) {
        if (subTitle != null) {
            darkSubtitle.setText(subTitle);
            lightSubtitle.setText(subTitle);
            darkSubtitle.setVisibility(View.VISIBLE);
            lightSubtitle.setVisibility(View.VISIBLE);
        } else {
            darkSubtitle.setVisibility(View.GONE);
            lightSubtitle.setVisibility(View.GONE);
        }
    }

    public void setTitle(int titleRes) {
        darkTitle.setText(titleRes);
        lightTitle.setText(titleRes);
    }

    public void setTitle(String title) {
        darkTitle.setText(title);
        lightTitle.setText(title);
    }

    /**
     * Only the title container is disabled, and the drop-down arrow views are left as they are.
     */
    public void setTitleEnabled(boolean enabled) {
        darkTitleContainer.setEnabled(enabled);
        lightTitleContainer.setEnabled(enabled);
    }

    /**
     * The listener goes on both the title container and the arrow in each toolbar, so tapping
     * either one behaves the same.
     */
    public void setTitleClickListener(View.OnClickListener listener) {
        darkTitleContainer.setOnClickListener(listener);
        lightTitleContainer.setOnClickListener(listener);
        darkArrow.setOnClickListener(listener);
        lightArrow.setOnClickListener(listener);
    }

}
