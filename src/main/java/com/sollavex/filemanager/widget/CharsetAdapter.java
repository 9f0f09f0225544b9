/*
 * Supplies a spinner of text encodings whose first entry is an automatic-detection choice followed
 * by each listed charset the runtime supports. loadCharsets builds the list once per adapter,
 * skipping names Charset.forName rejects as unsupported, and then puts the automatic entry at
 * index 0. getView draws the closed spinner with the app's own layout and getDropDownView draws
 * the open list with the platform one-line layout, both showing the item's display name.
 * CharsetItem pairs that display name with a Charset, where a null Charset marks the automatic
 * choice.
 */
package com.sollavex.filemanager.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sollavex.filemanager.R;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CharsetAdapter extends ArrayAdapter<CharsetAdapter.CharsetItem> {

    private static List<String> CHARSETS = Arrays.asList(
            "UTF-8",
            "UTF-16",
            "UTF-16BE",
            "UTF-16LE",
            "GBK",
            "EUC-KR",
            "EUC-JP",
            "Shift_JIS",
            "BIG5",
            "ISO-8859-1",
            "ISO-8859-2",
            "ISO-8859-3",
            "ISO-8859-4",
            "ISO-8859-5",
            "ISO-8859-6",
            "ISO-8859-7",
            "ISO-8859-8",
            "ISO-8859-9",
            "ISO-8859-10",
            "ISO-8859-11",
            "ISO-8859-13",
            "ISO-8859-14",
            "ISO-8859-15",
            "WINDOWS-1250",
            "WINDOWS-1251",
            "WINDOWS-1252",
            "WINDOWS-1253",
            "WINDOWS-1254",
            "WINDOWS-1255",
            "WINDOWS-1256",
            "WINDOWS-1257",
            "WINDOWS-1258"
    );

    /**
     * Unsupported names are dropped, so the positions of later charsets depend on the device; only
     * position 0, the automatic entry inserted last, is fixed.
     */
    public static List<CharsetItem> loadCharsets(Context context) {
        List<CharsetItem> items = new ArrayList<>();
        for (String charset : CHARSETS) {
            try {
                items.add(CharsetItem.fromName(charset));
            } catch (UnsupportedCharsetException e) {
                // Skip unsupported charsets
            }
        }
        // Add option for auto charset detection
        items.add(0, CharsetItem.createAutomatic(context));
        return items;
    }

    public CharsetAdapter(Context context) {
        // The resource id 0 is never used for inflation, because both view methods below inflate
        // their own layouts.
        super(context, 0, loadCharsets(context));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView base;
        if (convertView == null) {
            base = (TextView) LayoutInflater.from(getContext())
                    .inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        } else {
            base = (TextView) convertView;
        }
        base.setText(getItem(position).name);
        return base;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView base;
        if (convertView == null) {
            base = (TextView) LayoutInflater.from(getContext())
                    .inflate(R.layout.view_charset_encoding, parent, false);
        } else {
            base = (TextView) convertView;
        }
        base.setText(getItem(position).name);
        return base;
    }

    /**
     * Display name and resolved charset; for listed names the display name is the string from
     * CHARSETS exactly as written.
     */
    public static class CharsetItem {
        String name;            // Display name
        Charset charset;        // If null, charset is auto-detect

        /**
         * Charset.forName throws UnsupportedCharsetException here for names the runtime lacks,
         * which loadCharsets catches.
         */
        CharsetItem(String name) {
            this.name = name;
            this.charset = Charset.forName(name);
        }

        CharsetItem(Context context) {
            this.name = context.getString(R.string.automatic);
            this.charset = null;
        }

        public static CharsetItem fromName(String name) {
            return new CharsetItem(name);
        }

        public static CharsetItem createAutomatic(Context context) {
            return new CharsetItem(context);
        }

        /**
         * Returns null for the automatic item, otherwise the Charset's canonical name, which may
         * be spelled differently from the display name.
         */
        public String getCharsetName() {
            return charset == null ? null : charset.name();
        }

        /**
         * Items with a charset compare by Charset, and the automatic item compares by display
         * name. Example: fromName("UTF-8") equals another fromName("UTF-8"), but never the
         * automatic item, because Charset.equals(null) is false.
         */
        @Override
        public final boolean equals(Object obj) {
            if (!(obj instanceof CharsetItem)) {
                return false;
            }

            if (this == obj) {
                return true;
            }

            if (charset != null) {
                return charset.equals(((CharsetItem) obj).charset);
            }
            return name.equals(((CharsetItem) obj).name);
        }
    }

}
