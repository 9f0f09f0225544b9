/*
 * Feeds a list of storage entries, showing each with its label, location icon and a details line
 * that turns a warning color when usage crosses the user's storage tier. setMode picks both the
 * data set (storage roots for mode 2, category roots for any other value) and the row layout
 * (simple layout for mode 1), and it must be called before the adapter is shown, because disks
 * stays null until then. isEnabled disables an SD card entry while no card is available unless
 * external storage can be used instead.
 */
package com.sollavex.filemanager.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.VolumeManager;
import com.sollavex.filemanager.icons.LocationIcons;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.cache.StorageListModel;
import com.sollavex.filemanager.intents.StorageRoot;

import java.util.List;

public class DiskListAdapter extends BaseAdapter {

    List<StorageRoot> disks;
    StorageListModel diskSource;

    private Context context;
    private int secondaryTextColor;
    private int fullTextColor;

    /**
     * Current list mode
     * 1 - uses the simple item layout
     * 2 - lists storage roots instead of category roots
     */
    private int mode;

    public DiskListAdapter(Context context, StorageListModel diskSource) {
        this.context = context;
        this.diskSource = diskSource;
        fullTextColor = androidx.core.content.ContextCompat.getColor(context, R.color.desktop_disk_full_text_color);
        secondaryTextColor = androidx.core.content.ContextCompat.getColor(context, R.color.main_secondary_text);
    }

    @Override
    public StorageRoot getItem(int position) {
        return disks.get(position);
    }

    /**
     * Example: mode 2 lists storage roots with the full desktop_item rows; mode 1 lists category
     * roots with simple rows; mode 0 lists category roots with full rows.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == 2) {
            disks = diskSource.getStorageRoots();
        } else {
            disks = diskSource.getCategoryRoots();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return disks.size();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row keeps the layout it was inflated with, so changing mode between simple
        // and full rows relies on the list not handing back views of the other layout.
        View view = convertView;
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (mode == 1) {
                view = mInflater.inflate(R.layout.desktop_simple_item, null);
            } else {
                view = mInflater.inflate(R.layout.desktop_item, null);
            }
        }
        TextView name = (TextView) view.findViewById(R.id.name);

        TextView info = (TextView) view.findViewById(R.id.info);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);

        StorageRoot root = getItem(position);
        name.setText(root.getLabel(context));

        StorageLocation type = root.getLocation();
        icon.setImageDrawable(LocationIcons.getLocationIcon(context, type, null));

        // The short form is tried first, and the long form is used only when the short text
        // already wraps onto more than one line.
        info.setText(diskSource.getDisplayName(root, false));
        if (info.getLineCount() > 1) {
            info.setText(diskSource.getDisplayName(root, true));
        }

        // Only roots with a known usage ratio can be flagged. Example: if the tier were 0.9, a
        // ratio of 0.95 gives fullTextColor, and 0.5 gives the secondary color.
        boolean warning = false;
        if (diskSource.hasUsageRatio(root)) {
            double usage = diskSource.getUsageRatio(root);
            warning = usage >= VolumeManager.getUserStorageTier(context);
        }
        // Both branches set a color, so a recycled row never keeps the warning color from an
        // earlier root.
        if (warning) {
            info.setTextColor(fullTextColor);
        } else {
            info.setTextColor(secondaryTextColor);
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        StorageRoot root;
        try {
            root = getItem(position);
        } catch (IndexOutOfBoundsException e) {
            // Treat a missing item as enabled
            return true;
        }
        // An unavailable SD card row stays selectable only when external storage can still be
        // used; every other root falls through to BaseAdapter, which enables all rows.
        if (root.getLocation() == StorageLocation.SDCARD) {
            if (!LocalManager.getInstance().isSdCardAvailable()) {
                if (LocalManager.getInstance().canUseExternal()) {
                    return true;
                }
                return false;
            }
        }
        return super.isEnabled(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
