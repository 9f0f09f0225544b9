/*
 * Turns a byte count into a readable string such as "1.50 KB". The three public methods differ
 * only in how many fraction digits they allow. formatSize picks the base (1000 when si is true,
 * otherwise 1024), the unit, and a digit pattern that depends on the size of the scaled value.
 */
package com.sollavex.filemanager.intents;

import com.sollavex.filemanager.storage.AppSettings;

public class SizeFormatter {
    public static String formatSizeLong(long size, boolean si) {
        return formatSize(3, size, si);
    }

    public static String formatSizeMedium(long size, boolean si) {
        return formatSize(2, size, si);
    }

    public static String formatSizeShort(long size, boolean si) {

        return formatSize(1, size, si);
    }

    private static String formatSize(int maximumFractions, long size, boolean si) {
        long unit = si ? 1000 : 1024;
        // IEC suffixes such as KiB are used only with base 1024 and when the setting is on.
        boolean useIec = AppSettings.useIecUnits() && !si;
        String units;
        double divider;

        if (size < unit) {
            units = "B";
            divider = (double) 1;
        } else if (size < unit * unit) {
            divider = (double) unit;
            if (useIec) {
                units = "KiB";
            } else if (AppSettings.useIecUnits()) {
                units = "kB";
            } else {
                units = "KB";
            }
        } else if (size < unit * unit * unit) {
            divider = (double) (unit * unit);
            if (useIec) {
                units = "MiB";
            } else {
                units = "MB";
            }
        } else if (size < unit * unit * unit * unit) {
            divider = (double) (unit * unit * unit);
            if (useIec) {
                units = "GiB";
            } else {
                units = "GB";
            }
        } else {
            divider = (double) (unit * unit * unit * unit);
            if (useIec) {
                units = "TiB";
            } else {
                units = "TB";
            }
        }

        // Example: 1536 bytes with si false and the IEC setting off gives 1.5 KB. formatSizeLong
        // prints "1.50 KB" and formatSizeShort prints "1.5 KB". String.format uses the default
        // locale, so the decimal separator may be a comma.
        double count = size / divider;

        String pattern;

        if (divider == 1.0 || count >= 100) {
            // plain bytes and values of 100 or more get no fraction digits
            pattern = "%.0f";
        } else if (count < 1.0) {
            pattern = "%.2f";
        } else if (count < 10.0) {
            if (maximumFractions == 1 || maximumFractions == 2) {
                pattern = "%.1f";
            } else {
                pattern = "%.2f";
            }
        } else {
            if (maximumFractions == 1) {
                pattern = "%.0f";
            } else if (maximumFractions == 2) {
                pattern = "%.1f";
            } else {
                pattern = "%.2f";
            }
        }

        // A size of 0 returns "0 B" rather than a formatted fraction.
        if (count == 0.0) {
            return String.format("%d %s", 0, units);
        }

        return String.format(pattern + " %s", count, units);
    }
}
