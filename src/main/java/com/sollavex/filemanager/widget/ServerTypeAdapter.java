/*
 * Spinner adapter for SMB protocol choices, where the automatic entry carries a null value and
 * each named entry carries its name as both label and value. The closed spinner and the drop-down
 * rows both show the label, using the app's spinner layout and the platform one-line drop-down
 * layout.
 */
package com.sollavex.filemanager.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.storage.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class ServerTypeAdapter extends ArrayAdapter<ServerTypeAdapter.ServerType> {

    public ServerTypeAdapter(Context context) {
        super(context, 0, createItems(context));
    }

    /**
     * Order is automatic, SMB1, then SMB2 only when AppSettings.isSmb2Enabled() allows it.
     */
    public static List<ServerType> createItems(Context context) {
        List<ServerType> list = new ArrayList<ServerType>();
        list.add(ServerType.fromName("SMB1"));
        if (AppSettings.isSmb2Enabled()) {
            list.add(ServerType.fromName("SMB2"));
        }
        // Inserted last at index 0, shifting SMB1 and SMB2 down, so the list is [automatic, SMB1]
        // or [automatic, SMB1, SMB2].
        list.add(0, ServerType.automatic(context));
        return list;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView text;

        if (convertView == null) {
            // Both layouts are cast straight to TextView, so each must have a TextView as its
            // root.
            text = (TextView) LayoutInflater.from(getContext()).inflate(
                    android.R.layout.simple_dropdown_item_1line, parent, false);
        } else {
            text = (TextView) convertView;
        }
        text.setText(getItem(position).label);
        return text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text;

        if (convertView == null) {
            text = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_spinner_text,
                    parent, false);
        } else {
            text = (TextView) convertView;
        }
        text.setText(getItem(position).label);
        return text;
    }

    /**
     * A null value marks the automatic entry; label is what the spinner shows.
     */
    public static class ServerType {
        String label;
        String value;

        public static ServerType fromName(String version) {
            return new ServerType(version);
        }

        public static ServerType automatic(Context context) {
            return new ServerType(context);
        }

        ServerType(String version) {
            this.label = version;
            this.value = version;
        }

        ServerType(Context context) {
            this.label = context.getString(R.string.automatic);
            this.value = null;
        }

        /**
         * Null for the automatic entry, the version name otherwise.
         */
        public String getValue() {
            if (value == null) {
                return null;
            }
            return value;
        }

        /**
         * Compares values when this has one, else labels; two automatic entries match when their
         * localized labels match, and fromName("SMB2") equals another fromName("SMB2").
         */
        @Override
        public final boolean equals(Object obj) {
            if (!(obj instanceof ServerType)) return false;
            if (this == obj) return true;
            if (value != null) {
                return value.equals(((ServerType) obj).value);
            }
            return label.equals(((ServerType) obj).label);
        }
    }
}
