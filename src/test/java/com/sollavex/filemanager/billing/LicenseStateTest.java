package com.sollavex.filemanager.billing;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.sollavex.filemanager.user.AdGate;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.user.TrialManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Licence state: stored tokens must verify; without one the app is unpaid and its gates apply. */
@RunWith(RobolectricTestRunner.class)
public class LicenseStateTest {

    @Test
    public void unverifiedStoredTokenLeavesAppUnpaid() {
        Context app = RuntimeEnvironment.getApplication();
        // A lifetime licence for this very device, as the server would issue it, but not signed
        // by the server's key.
        String payload = "{\"@type\":\"com.sollavex.filemanager.LicenseByCoupon\",\"licenseeId\":\""
                + LicenseManager.getInstance().getDeviceKey() + "\",\"productId\":{\"id\":\"premium_basic_onetime\","
                + "\"type\":\"MANAGED\"},\"productCategory\":\"premium_basic\",\"expiryTime\":0}";
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String token = b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString("forged".getBytes(StandardCharsets.UTF_8));
        app.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
                .putStringSet("license_token" + LicenseManager.PREMIUM_CATEGORY, Collections.singleton(token))
                .commit();
        // Installed three days ago: past the first days without ads.
        app.getSharedPreferences("USER_SETTINGS", Context.MODE_PRIVATE).edit()
                .putLong("first_launch_time", System.currentTimeMillis() - 3 * 86400000L).commit();

        assertFalse(LicenseManager.getInstance().isPremiumValid(LicenseManager.PREMIUM_CATEGORY));
        assertFalse(TrialManager.isLicensed());
        assertEquals("", LicenseManager.getInstance().getExpiryDisplay(LicenseManager.PREMIUM_CATEGORY));

        // Ads are on for the unpaid user, except in the cooldown after a rewarded ad.
        assertTrue(AdGate.isEnabled());
        assertTrue(AdGate.shouldShowRecycleBinAds());
        assertTrue(AdGate.shouldShowAnalysisAds());
        assertTrue(AdGate.getDesktopRefreshInterval() < Long.MAX_VALUE);
        AppSession.recordRewardedTime();
        assertFalse(AdGate.shouldShowRecycleBinAds());

        // Night mode is a premium feature: an unpaid user's choice goes back to the default.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("night_mode", "2").commit();
        TrialManager.resetNightModeIfAllowed(app);
        assertEquals(1, SettingsStore.getNightMode(app));
    }
}
