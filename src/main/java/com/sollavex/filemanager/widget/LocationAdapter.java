/*
 * Lists fixed sets of remote storage choices as dialog rows, each row showing a label with a small
 * location icon on its left. The static factories build either the cloud list, which adds Box only
 * when AppSettings enables it, or the network list, and positions follow that insertion order.
 * Location resolves its label once when it is built, and getView only binds the stored label and
 * icon, reusing a recycled TextView when one is passed in.
 */
package com.sollavex.filemanager.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.icons.LocationIcons;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends BaseAdapter {

    /**
     * Plain holder for one choice: the storage type, the label computed at construction, and an
     * optional extra value.
     */
    public static class Location {

        public StorageLocation type;
        public String label;
        public Object extra;

        Location(Context context, StorageLocation type, Object extra) {
            this.type = type;
            this.extra = extra;
            // The FTP label depends on extra being the Boolean.FALSE instance itself; any other
            // value, null included, gives the FTPS label. The network list passes Boolean.FALSE,
            // so its FTP row shows the plain FTP label.
            if (type == StorageLocation.FTP) {
                if (extra == Boolean.FALSE) {
                    this.label = context.getString(R.string.location_ftp);
                } else {
                    this.label = context.getString(R.string.location_ftps);
                }
            } else {
                this.label = type.getLabel(context);
            }
        }
    }

    private List<Location> list;
    private Context context;

    /**
     * Example: with Box disabled this gives four rows, Dropbox, Google Drive, OneDrive and Yandex;
     * with it enabled Box is row 3, between OneDrive and Yandex.
     */
    public static LocationAdapter createCloudLocations(Context context) {
        List<Location> list = new ArrayList<>();
        list.add(new Location(context, StorageLocation.DROPBOX, null));
        list.add(new Location(context, StorageLocation.GOOGLEDRIVE, null));
        list.add(new Location(context, StorageLocation.ONEDRIVE, null));
        if (AppSettings.isBoxEnabled()) {
            list.add(new Location(context, StorageLocation.BOX, null));
        }
        list.add(new Location(context, StorageLocation.YANDEX, null));
        return new LocationAdapter(context, list);
    }

    public static LocationAdapter createNetworkLocations(Context context) {
        List<Location> list = new ArrayList<>();
        list.add(new Location(context, StorageLocation.LOCAL_NETWORK, null));
        list.add(new Location(context, StorageLocation.SMB, null));
        list.add(new Location(context, StorageLocation.FTP, Boolean.FALSE));
        list.add(new Location(context, StorageLocation.SFTP, null));
        list.add(new Location(context, StorageLocation.WEBDAV, null));
        return new LocationAdapter(context, list);
    }

    public LocationAdapter(Context context, List<Location> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public Location getItem(int position) {
        return list.get(position);
    }

    /**
     * Ids are positions, so they are only stable while the list is not changed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v;
        if (convertView != null) {
            v = (TextView) convertView;
        } else {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = (TextView) mInflater.inflate(R.layout.select_dialog_item_material, parent, false);
        }

        Location item = getItem(position);
        v.setText(item.label);
        // setCompoundDrawables draws a drawable using its own bounds, so the icon must be given
        // 32dp bounds first, or it would be drawn at whatever bounds it already has.
        Drawable icon = androidx.core.content.ContextCompat.getDrawable(context,
                LocationIcons.getSmallIconRes(item.type, null));
        int size = DisplayUtils.dpToPx(context, 32);
        icon.setBounds(0, 0, size, size);
        v.setCompoundDrawables(icon, null, null, null);
        v.setCompoundDrawablePadding(DisplayUtils.dpToPx(context, 12));
        return v;
    }
}
