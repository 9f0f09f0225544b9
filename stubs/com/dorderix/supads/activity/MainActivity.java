/*
 * Stand-in for the VIP / ad library com.dorderix.supads (not served by any registry). There is no
 * VIP offer here, so the banner slot it would fill stays hidden. Called members only.
 */
package com.dorderix.supads.activity;

import android.view.View;

public class MainActivity {
    private MainActivity() {
    }

    /** Hides the banner slot with the given id inside root (no VIP banner to show). */
    public static void setupForVipBanner(View root, int bannerId) {
        if (root == null) {
            return;
        }
        View banner = root.findViewById(bannerId);
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
    }
}
