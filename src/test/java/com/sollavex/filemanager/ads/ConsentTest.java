/*
 * Drives the About screen under Robolectric to check the GDPR consent entry: it is absent by
 * default, and shown once ConsentInformation is set to the EEA debug geography. openAbout builds a
 * new About activity and returns its window root, and openConsent clicks the consent label there
 * and returns the newest dialog. The single test answers in order on one About screen, so each
 * check sees what the answer before it stored in ConsentInformation, SettingsStore and
 * GdprConsentHelper.
 */
package com.sollavex.filemanager.ads;

import android.app.Application;
import android.app.Dialog;
import android.view.View;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.activity.AboutActivity;
import com.sollavex.filemanager.user.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** GDPR consent from the About screen: offered in the EEA only, each answer stored for the ads. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * A new activity is built on each call, so the debug geography set just before it applies to
     * the screen that comes back.
     */
    private static View openAbout() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().visible().get();
        TestScreens.idle(Duration.ofMillis(100));
        return about.getWindow().getDecorView();
    }

    /**
     * Finds the entry by its label text, then takes the most recent dialog and asserts it is
     * showing before handing it back.
     */
    private static Dialog openConsent(View about, Application app) {
        TestScreens.clickText(about, app.getString(R.string.gdpr_consent));
        TestScreens.idle(Duration.ofMillis(100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void consentAnswersAreStored() {
        Application app = RuntimeEnvironment.getApplication();
        ConsentInformation consent = ConsentInformation.getInstance(app);
        // Without a debug geography the About screen lists no consent entry.
        assertFalse(TestScreens.texts(openAbout()).contains(app.getString(R.string.gdpr_consent)));

        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        View about = openAbout();

        Dialog dialog = openConsent(about, app);
        // Disagree closes the dialog and stores non-personalized ads in each of the three places
        // checked below.
        dialog.findViewById(R.id.disagree).performClick();
        TestScreens.idle(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent.getConsentStatus());
        assertFalse(SettingsStore.isPersonalizedAds(app));
        assertTrue(GdprConsentHelper.getInstance().isNonPersonalized());

        // A second consent dialog, answered with agree, turns each stored value to personalized.
        openConsent(about, app).findViewById(R.id.agree).performClick();
        TestScreens.idle(Duration.ofMillis(100));
        assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());
        assertTrue(SettingsStore.isPersonalizedAds(app));
        assertFalse(GdprConsentHelper.getInstance().isNonPersonalized());

        // "Learn more" lists the ad partners over the consent dialog.
        Dialog consentDialog = openConsent(about, app);
        // The partner list opens as a dialog of its own, so the latest dialog is now that list,
        // while the consent dialog stays shown under it.
        consentDialog.findViewById(R.id.learn_more).performClick();
        TestScreens.idle(Duration.ofMillis(100));
        Dialog partners = ShadowDialog.getLatestDialog();
        String texts = TestScreens.texts(partners.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Google") && texts.contains("MoPub (Twitter)"));
        assertTrue(consentDialog.isShowing());
    }
}
