/*
 * Sends the store's install referrer broadcast to the application and runs the main looper so the
 * receiver gets it. Then it searches the "Analytics" log tag for the referrer value.
 */
package com.sollavex.filemanager.background;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/** The store's INSTALL_REFERRER broadcast reaches MultipleInstallReferrerReceiver, which hands it to Analytics. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    @Test
    public void referrerBroadcastReachesAnalytics() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=store"));
        ShadowLooper.idleMainLooper();
        // Any one matching line passes, whatever other lines the tag holds or in what order.
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            logged |= item.msg.equals("install referrer: utm_source=store");
        }
        assertTrue(logged);
    }
}
