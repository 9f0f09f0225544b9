/*
 * Drives a bottom action bar whose panel buttons are inflated into a horizontal container, with an
 * optional "more" button that opens a popup menu. addItem builds each button with the current icon
 * color, and addMoreItem adds the overflow button and creates the popup, so it must run before
 * inflateMenu, which uses popupMenu without a null check. The setItem* methods look up the same id
 * in both the panel and the popup, so one call updates an action wherever it appears, and they
 * only log when neither holds it. Popup selections and clicks routed through clickListener are
 * reported to the OnMenuActionListener by view or menu id.
 */
package com.sollavex.filemanager.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.ImageViewCompat;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.listener.ClickListener;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.Logger2;
import com.sollavex.filemanager.util.UiUtils;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

public class BottomMenu {

    public interface OnMenuActionListener {
        boolean onMenuItemSelected(int id);
    }

    private Context context;
    private LayoutInflater inflater;

    private View view;
    private LinearLayout container;
    private OnMenuActionListener listener;
    private PopupMenu popupMenu;
    private int iconColor = Color.WHITE;

    /**
     * Shared by the "more" button: a click on it opens the popup, and any other id is forwarded to
     * the action listener when one is set.
     */
    private View.OnClickListener clickListener = new ClickListener(350L) {
        @Override
        public void onClicked(View v) {
            if (v.getId() == R.id.bottom_menu_more) {
                showMenuSafely();
            } else if (listener != null) {
                listener.onMenuItemSelected(v.getId());
            }
        }
    };

    /**
     * Installed on every item by addItem: a long press shows the item's label as a short toast,
     * placed from the item's left and bottom coordinates plus 20dp, and consumes the event.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            TextView text = (TextView) v.findViewById(R.id.text);
            Toast toast = Toast.makeText(view.getContext(), text.getText(), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, v.getLeft(), v.getBottom() +
                    DisplayUtils.dpToPx(view.getContext(), 20));
            toast.show();
            return true;
        }
    };

    /**
     * Alpha applied to disabled panel items, read from the theme's disabledAlpha with 0.3f passed
     * to UiUtils.getThemeFloat as the default.
     */
    private float disabledAlpha;

    /**
     * Item layouts are inflated with the action bar's themed context when the activity has one, so
     * their theme attributes match the toolbar; otherwise the activity itself is used.
     */
    public BottomMenu(final AppCompatActivity activity, View bottomMenu) {
        context = activity;
        view = bottomMenu;
        container = (LinearLayout) bottomMenu.findViewById(R.id.bottom_menu_container);
        Context themedContext = activity.getSupportActionBar() != null
                ? activity.getSupportActionBar().getThemedContext() : activity;
        inflater = LayoutInflater.from(themedContext);
        disabledAlpha = UiUtils.getThemeFloat(themedContext,
                android.R.attr.disabledAlpha, 0.3f);
    }

    /**
     * Inflates one panel button, gives it the id later used by the setItem* lookups, tints text
     * and icon with iconColor and appends it after any existing items.
     */
    public View addItem(int id, int textRes, int iconRes, View.OnClickListener listener) {
        View menuItem = inflater.inflate(R.layout.item_bottom_menu, container, false);
        menuItem.setId(id);

        TextView text = (TextView) menuItem.findViewById(R.id.text);
        text.setText(textRes);
        text.setTextColor(iconColor);

        ImageView icon = (ImageView) menuItem.findViewById(R.id.icon);
        icon.setImageResource(iconRes);
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(iconColor));

        // The click listener passed in replaces any default, and the shared long-click toast
        // listener is attached after it.
        container.addView(menuItem);
        menuItem.setOnClickListener(listener);
        menuItem.setOnLongClickListener(longClickListener);
        return menuItem;
    }

    /**
     * Adds the overflow button through addItem and then creates the popup anchored to it, so the
     * popup always opens from that button.
     */
    public View addMoreItem() {
        View moreMenu = addItem(R.id.bottom_menu_more, R.string.menu_more,
                R.drawable.ic_more_vert, clickListener);
        // Replaces the toast set by addItem, so a long press on "more" opens the popup the same
        // way a click does.
        moreMenu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMenuSafely();
                return true;
            }
        });

        // Create popup menu
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context,
                R.style.Bottom_Widget_PopupTheme);
        popupMenu = new PopupMenu(wrapper, moreMenu);
        // The popup is dismissed before the listener runs; without a listener the click is
        // reported as not handled.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                dismissPopup();
                if (listener != null) {
                    return listener.onMenuItemSelected(item.getItemId());
                }
                return false;
            }
        });

        Menu menu = popupMenu.getMenu();
        // MenuBuilder is the support library's concrete menu, and only through it can icons be
        // shown next to popup item titles.
        if (menu instanceof MenuBuilder) {
            MenuBuilder menuBuilder = (MenuBuilder) menu;
            menuBuilder.setOptionalIconsVisible(true);
        }

        return moreMenu;
    }

    public void dismissPopup() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    public View getItemView(int position) {
        return container.getChildAt(position);
    }

    public View.OnLongClickListener getLongClickListener() {
        return longClickListener;
    }

    /**
     * getChildAt returns null when the container has no children, so an empty panel yields -1.
     */
    public int getFirstItemId() {
        View item = getItemView(0);
        return item != null ? item.getId() : -1;
    }

    public int getVisibility() {
        return view.getVisibility();
    }

    /**
     * Clearing first is needed because inflate appends, and calling this twice without it would
     * duplicate every popup item; requires addMoreItem to have run.
     */
    public void inflateMenu(int menuRes) {
        // Clear old items
        popupMenu.getMenu().clear();
        popupMenu.inflate(menuRes);
    }

    public void setListener(OnMenuActionListener l) {
        listener = l;
    }

    /**
     * A panel item is dimmed as well as disabled, so the change is visible; the popup item is only
     * disabled. Example: disabling an id present in both places updates both and sets found twice,
     * so nothing is logged.
     */
    public void setItemEnabled(int id, boolean enabled) {
        boolean found = false;

        // Change item in panel
        View item = view.findViewById(id);
        if (item != null) {
            if (enabled) {
                item.setAlpha(1);
            } else {
                item.setAlpha(disabledAlpha);
            }
            item.setEnabled(enabled);
            found = true;
        }

        // Change item in popup if existing
        if (popupMenu != null) {
            MenuItem menuItem = popupMenu.getMenu().findItem(id);
            if (menuItem != null) {
                menuItem.setEnabled(enabled);
                found = true;
            }
        }

        if (!found) {
            Logger2.debug("MenuItem not found");
        }
    }

    /**
     * Replaces only the icon resource; the tint set by addItem stays on the ImageView.
     */
    public void setItemIcon(int id, int iconRes) {
        boolean found = false;

        // Change item in panel
        View item = container.findViewById(id);
        if (item != null) {
            ImageView icon = (ImageView) item.findViewById(R.id.icon);
            icon.setImageResource(iconRes);
            found = true;
        }

        // Change item in popup if existing
        if (popupMenu != null) {
            MenuItem menuItem = popupMenu.getMenu().findItem(id);
            if (menuItem != null) {
                menuItem.setIcon(iconRes);
                found = true;
            }
        }

        if (!found) {
            Logger2.debug("MenuItem not found");
        }
    }

    public void setItemTitle(int id, int titleRes) {
        boolean found = false;

        // Change item in panel
        View item = view.findViewById(id);
        if (item != null) {
            TextView title = (TextView) item.findViewById(R.id.text);
            title.setText(titleRes);
            found = true;
        }

        // Change item in popup if existing
        if (popupMenu != null) {
            MenuItem menuItem = popupMenu.getMenu().findItem(id);
            if (menuItem != null) {
                menuItem.setTitle(titleRes);
                found = true;
            }
        }

        if (!found) {
            Logger2.debug("MenuItem not found");
        }
    }

    /**
     * GONE takes the panel button out of the layout, so the remaining buttons take up its space
     * instead of leaving a gap.
     */
    public void setItemVisible(int id, boolean visible) {
        boolean found = false;

        // Change item in panel
        View item = container.findViewById(id);
        if (item != null) {
            if (visible) {
                item.setVisibility(View.VISIBLE);
            } else {
                item.setVisibility(View.GONE);
            }
            found = true;
        }

        // Change item in popup if existing
        if (popupMenu != null) {
            MenuItem menuItem = popupMenu.getMenu().findItem(id);
            if (menuItem != null) {
                menuItem.setVisible(visible);
                found = true;
            }
        }

        if (!found) {
            Logger2.debug("MenuItem not found");
        }
    }

    /**
     * Unlike the setItem* methods this has no null check, so the id must belong to a view already
     * in the bar.
     */
    public void setItemClickListener(int id, View.OnClickListener listener) {
        view.findViewById(id).setOnClickListener(listener);
    }

    /**
     * Enables or disables the "more" item
     * @param enabled whether to enable
     */
    public void setMoreEnabled(boolean enabled) {
        setItemEnabled(R.id.bottom_menu_more, enabled);
    }

    public void setVisibility(int visibility) {
        view.setVisibility(visibility);
    }

    /**
     * Dismissing before show makes a repeated request reopen the popup instead of stacking a
     * second show call.
     */
    public void showMenuSafely() {
        try {
            if (popupMenu != null) {
                popupMenu.dismiss();
                popupMenu.show();
            }
        } catch (WindowManager.BadTokenException e) {
            final ErrorReport report = CrashReporter.newReport();
            report.setType("BADTOKEN");
            report.addMessage("activestate:");
            report.send();
        }
    }

    public void playShowAnimation() {
        Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.scale_up);
        container.setAnimation(anim);
        anim.start();
    }

    /**
     * Keeps "more" enabled only while the popup has at least one visible item, so hiding every
     * popup entry disables the button; nothing happens before addMoreItem.
     */
    public void updateMoreVisibility() {
        if (popupMenu != null) {
            if (popupMenu.getMenu().hasVisibleItems()) {
                setMoreEnabled(true);
            } else {
                setMoreEnabled(false);
            }
        }
    }

}
