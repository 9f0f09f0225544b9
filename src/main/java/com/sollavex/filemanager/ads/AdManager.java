/*
 * Loads native and banner ads through the Mobile Ads SDK and fills the app's own native ad layouts
 * with the result. Each show*Ad method first asks pickAdUnitIds which of two unit ids to request
 * first, using a mode read from AdsConfig. It then builds a loader whose failure handler retries
 * once with the other id, and a request whose privacy extras come from GdprConsentHelper and
 * SettingsStore. A loaded native ad is inflated into a layout, bound by populateNativeAdView and
 * handed to the caller's NativeAdListener. The pause, resume and destroy helpers let callers
 * manage any ad object they were given without knowing its concrete type.
 */
package com.sollavex.filemanager.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.ViewCompat;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.sollavex.filemanager.AppLogger;
import com.sollavex.filemanager.ApplicationHolder;
import com.sollavex.filemanager.FeatureFlags;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.user.AdsConfig;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.Logger2;
import com.sollavex.filemanager.util.UiUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

public class AdManager {
    private static final Logger LOG = AppLogger.getClassLogger(AdManager.class);

    /**
     * Set by the first initAds call; later calls see true and skip the block, so the body runs at
     * most once per process.
     */
    private static boolean initialized = false;

    /**
     * Tri-state cache for isFacebookAppInstalled: null means not yet checked, and after a
     * successful check it holds the answer for the rest of the process.
     */
    private static Boolean facebookInstalled = null;

    public static void initAds(Context context) {
        if (!initialized) { // Only need to initialize ads once
            initialized = true;

            FeatureFlags.isEnabled();
        }
    }

    /**
     * The unit id to request first and the one to retry with when the first gets no fill. A null
     * secondaryId means no retry is attempted.
     */
    private static class AdIdPair {
        String primaryId;
        String secondaryId;

        AdIdPair (String primary, String secondary) {
            this.primaryId = primary;
            this.secondaryId = secondary;
        }
    }

    /**
     * The four select*AdPair helpers differ only in which AdsConfig setting supplies the mode
     * passed to pickAdUnitIds.
     */
    private static AdIdPair selectAnalysisAdPair(String googleId, String facebookId) {
        return AdManager.pickAdUnitIds(AdsConfig.getInstance().getAnalysisConfig(), googleId, facebookId);
    }

    private static AdIdPair selectDesktopAdPair(String googleId, String facebookId) {
        return AdManager.pickAdUnitIds(AdsConfig.getInstance().getDesktopConfig(), googleId, facebookId);
    }

    private static AdIdPair selectGenericAdPair(String googleId, String facebookId) {
        return AdManager.pickAdUnitIds(AdsConfig.getInstance().getAdsConfig(), googleId, facebookId);
    }

    private static AdIdPair selectVideoAdPair(String googleId, String facebookId) {
        return AdManager.pickAdUnitIds(AdsConfig.getInstance().getVideoPlayerConfig(), googleId, facebookId);
    }

    /**
     * Per-googleId toggle used only by mode 21, created lazily on first use. Each entry alternates
     * between 0 and 1 on successive requests for the same id.
     */
    private static Map<String, Integer> rotationCounts;
    /**
     * Maps the configured mode to an ordered id pair. Modes 1 and any unlisted value request
     * googleId with no retry. Mode 2 tries googleId then facebookId, and mode 3 the reverse. Mode
     * 10 picks the order at random, and mode 11 does the same only when one of the checked
     * packages is installed. Mode 4 picks the order by installation alone, and mode 21 alternates
     * between the two orders.
     */
    private static AdIdPair pickAdUnitIds(int adType, String googleId, String facebookId) {
        if (adType == 1) {
            return new AdIdPair(googleId, null);

        } else if (adType == 2) {
            return new AdIdPair(googleId, facebookId);

        } else if (adType == 3) {
            return new AdIdPair(facebookId, googleId);

        } else if (adType == 10) {
            int random = AdsConfig.getInstance().getAdsRandom();
            // nextInt(100) yields 0 to 99, so getAdsRandom acts as a percentage: with 30, values 0
            // to 29 (30 of 100) put googleId first. A value of 0 never does, and 100 or more
            // always does.
            if ((new Random().nextInt(100) < random)) {
                // request Google
                return new AdIdPair(googleId, facebookId);
            } else {
                // request Facebook
                return new AdIdPair(facebookId, googleId);
            }

        } else if (adType == 11) {
            // Without an installed package, a random pick would never reach the facebookId side,
            // so the googleId unit is requested alone.
            if (!isFacebookAppInstalled()) {
                // request Google
                return new AdIdPair(googleId, null);
            }

            int random = AdsConfig.getInstance().getAdsRandom();
            if ((new Random().nextInt(100) < random)) {
                // request Google
                return new AdIdPair(googleId, facebookId);
            } else {
                // request Facebook
                return new AdIdPair(facebookId, googleId);
            }

        } else if (adType == 4) {
            if (isFacebookAppInstalled()) {
                // request Facebook
                return new AdIdPair(facebookId, googleId);
            } else {
                // request Google
                return new AdIdPair(googleId, null);
            }

        } else if (adType == 21) { //Alternative loop
            // Same early exit as mode 11: alternation is only done when the installation check
            // passes.
            if (!isFacebookAppInstalled()) {
                // request Google
                return new AdIdPair(googleId, null);
            }

            // request Facebook and Google in turns
            if (rotationCounts == null) {
                rotationCounts = new HashMap<>();
            }

            // Trace for one googleId: first call finds null, treats it as 0, stores 1 and returns
            // googleId first. The second call reads 1, stores 0 and returns facebookId first. The
            // third call matches the first, and so on.
            Integer count = rotationCounts.get(googleId);
            if (count == null) {
                count = 0;
            }
            rotationCounts.put(googleId, (count + 1) % 2);
            if (count == 0) {
                return new AdIdPair(googleId, facebookId);
            } else {
                return new AdIdPair(facebookId, googleId);
            }

        } else {
            // request Google
            return new AdIdPair(googleId, null);
        }
    }

    /**
     * Checks whether any of the four listed packages is installed, evaluating them left to right
     * and stopping at the first hit.
     */
    private static boolean isFacebookAppInstalled() {
        if (facebookInstalled == null) {
            Context context = ApplicationHolder.getInstance().getAppContext();
            // Returns false without filling the cache, so a call made before the application
            // context exists does not fix the answer; a later call will check again.
            if (context == null) {
                return false;
            }

            facebookInstalled = DisplayUtils.isPackageInstalled(context, "com.facebook.katana") ||
                    DisplayUtils.isPackageInstalled(context, "com.facebook.orca") ||
                    DisplayUtils.isPackageInstalled(context, "com.facebook.mlite") ||
                    DisplayUtils.isPackageInstalled(context, "com.facebook.lite");
        }

        return facebookInstalled;
    }

    /**
     * Builds a native ad loader for adId whose success path inflates layoutId, binds the ad and
     * passes the view to listener. Its failure path may build and start a second loader for
     * secondaryAdId. Boolean flags are forwarded unchanged to populateNativeAdView. The activity
     * must be an AppCompatActivity, because both callbacks cast it before applying the theme.
     */
    private static AdLoader.Builder buildNativeAdLoader(
            Activity activity, String adId,
            final String secondaryAdId,
            final int layoutId, final NativeAdListener listener,
            final boolean markDesktopAd, final boolean needFBNative, final boolean needMediaView) {
        AdLoader.Builder builder = new AdLoader.Builder(activity, adId);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                UiUtils.applyAppTheme((AppCompatActivity)activity);

                // Inflated with a null parent, so the view has no layout params from a container;
                // the listener receives it detached and decides where to attach it.
                UnifiedNativeAdView adView = (UnifiedNativeAdView) activity.getLayoutInflater()
                        .inflate(layoutId, null);
                populateNativeAdView(nativeAd, adView, markDesktopAd, needFBNative, needMediaView);
                listener.onNativeAdLoaded(adView);
            }
        });

        // The same AdListener reports openings and failures. Only the final failure in a
        // primary-then-secondary chain reaches onNativeAdFailed.
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                listener.onNativeAdOpened();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                UiUtils.applyAppTheme((AppCompatActivity)activity);

                LOG.severe("Ad failed to load : " + i);
                // Retries only when a secondary id exists and the error code is exactly 3; any
                // other code, or a missing secondary, goes straight to the listener.
                if (secondaryAdId != null && i == 3) { //no fill
                    // request secondary
                    LOG.severe("Request Secondary Ad");
                    // Passing null as the secondary id means this second loader's own failure is
                    // reported to the listener instead of retrying again, so at most two requests
                    // are made per show call.
                    AdLoader.Builder builder = AdManager.buildNativeAdLoader(activity, secondaryAdId, null,
                            layoutId, listener, markDesktopAd, needFBNative, needMediaView);
                    AdLoader secondAdLoader = builder.build();
                    // Anything thrown while building or starting the retry is swallowed. In that
                    // case the listener receives neither a load nor a failure callback for this
                    // request.
                    try {
                        AdRequest adRequest = AdManager.buildAdRequest(activity).build();
                        secondAdLoader.loadAd(adRequest);
                    } catch (Error | Exception e) {
                        // Ignore
                    }
                } else {
                    listener.onNativeAdFailed(i);
                }

            }
        });

        NativeAdOptions adOptions =
                new NativeAdOptions.Builder()
                        .build();
        builder.withNativeAdOptions(adOptions);

        return builder;
    }

    /**
     * Returns an unbuilt request builder so callers can call build() inside their own try blocks.
     * The GDPR non-personalized choice is checked first and takes precedence over the
     * personalized-ads setting, and only one of the two extras bundles is ever added.
     */
    private static AdRequest.Builder buildAdRequest(Context context) {
        AdRequest.Builder adBuilder = new AdRequest.Builder();
        // The consent status is only read for logging, and only when FeatureFlags.isEnabled()
        // returns true.
        if (FeatureFlags.isEnabled()) {
            LOG.fine("consent status: " + ConsentInformation.getInstance(context).getConsentStatus() + ", personalized ads:" +
                    SettingsStore.isPersonalizedAds(context));
        }

        if (GdprConsentHelper.getInstance().isNonPersonalized()) {
            LOG.fine("ads : npa");
            // Request non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else if (!SettingsStore.isPersonalizedAds(context)) {
            LOG.fine("ads : rdp");
            // Request rdp ads
            Bundle extras = new Bundle();
            extras.putInt("rdp", 1);
            adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            LOG.fine("ads : normal");
        }

        return adBuilder;
    }

    /**
     * Callbacks for native ads. onNativeAdLoaded receives the populated UnifiedNativeAdView, and
     * onNativeAdFailed receives the SDK error code of the last request tried.
     */
    public interface NativeAdListener {
        void onNativeAdOpened();

        void onNativeAdLoaded(View adView);

        void onNativeAdFailed(int errorCode);
    }

    /**
     * Exit and recycle-bin ads share the generic AdsConfig mode. None of the native show methods
     * passes true for markDesktopAd, and the desktop and analysis ones alone enable needMediaView.
     */
    public static void showExitAd(Activity activity, NativeAdListener listener) {
        AdIdPair adPair = AdManager.selectGenericAdPair("YOUR_EXIT_NATIVE_AD_UNIT_ID",
                "YOUR_EXIT_NATIVE_SECONDARY_AD_UNIT_ID");
        // Any Error or Exception from building or loading is swallowed, so a failure here produces
        // no listener callback at all.
        try {
            AdLoader.Builder builder = AdManager.buildNativeAdLoader(activity, adPair.primaryId,
                    adPair.secondaryId,
                    R.layout.ad_exit_unified, listener, false, false, false);
            AdLoader adLoader = builder.build();
            AdRequest request = AdManager.buildAdRequest(activity).build();
            adLoader.loadAd(request);
        } catch (Error | Exception e) {
            // Ignore
        }
    }

    public static void showRecycleBinAd(Activity activity, NativeAdListener listener) {
        AdIdPair adPair = AdManager.selectGenericAdPair("YOUR_RECYCLEBIN_NATIVE_AD_UNIT_ID",
                "YOUR_RECYCLEBIN_NATIVE_SECONDARY_AD_UNIT_ID");
        try {
            AdLoader.Builder builder = AdManager.buildNativeAdLoader(activity, adPair.primaryId,
                    adPair.secondaryId,
                    R.layout.ad_recyclebin_unified, listener, false, false, false);
            AdLoader adLoader = builder.build();
            AdRequest request = AdManager.buildAdRequest(activity).build();
            adLoader.loadAd(request);
        } catch (Error | Exception e) {
            // Ignore
        }
    }

    public static void showDesktopAd(Activity activity, NativeAdListener listener) {
        AdIdPair adPair = selectDesktopAdPair("YOUR_DESKTOP_NATIVE_AD_UNIT_ID",
                "YOUR_DESKTOP_NATIVE_SECONDARY_AD_UNIT_ID");
        try {
            // The needFBNative flag is read from AdsConfig at call time and is passed through to
            // populateNativeAdView.
            boolean needFBNative = AdsConfig.getInstance().showFbNativeBanner();
            AdLoader.Builder builder = AdManager.buildNativeAdLoader(activity, adPair.primaryId,
                    adPair.secondaryId,
                    R.layout.ad_desktop_unified,
                    listener, false, needFBNative, true);
            AdLoader adLoader = builder.build();
            AdRequest request = AdManager.buildAdRequest(activity).build();
            adLoader.loadAd(request);
        } catch (Error | Exception e) {
            // Ignore
        }
    }

    public static void showAnalysisAd(Activity activity, NativeAdListener listener) {
        AdIdPair adPair = selectAnalysisAdPair("YOUR_ANALYSIS_NATIVE_AD_UNIT_ID",
                "YOUR_ANALYSIS_NATIVE_SECONDARY_AD_UNIT_ID");
        try {
            boolean needFBNative = AdsConfig.getInstance().showFbNativeBanner();
            AdLoader.Builder builder = AdManager.buildNativeAdLoader(activity, adPair.primaryId,
                    adPair.secondaryId,
                    R.layout.ad_analysis_unified, listener, false, needFBNative, true);
            AdLoader adLoader = builder.build();
            AdRequest request = AdManager.buildAdRequest(activity).build();
            adLoader.loadAd(request);
        } catch (Error | Exception e) {
            // Ignore
        }
    }

    public static void showVideoPlayerAd(Activity activity, NativeAdListener listener) {
        AdIdPair adPair = selectVideoAdPair("YOUR_VIDEOPLAYER_NATIVE_AD_UNIT_ID",
                "YOUR_VIDEOPLAYER_NATIVE_SECONDARY_AD_UNIT_ID");
        try {
            AdLoader.Builder builder = AdManager.buildNativeAdLoader(activity, adPair.primaryId,
                    adPair.secondaryId,
                    R.layout.ad_videoplayer_unified, listener, false, false, false);
            AdLoader adLoader = builder.build();
            AdRequest request = AdManager.buildAdRequest(activity).build();
            adLoader.loadAd(request);
        } catch (Error | Exception e) {
            // Ignore
        }
    }

    public enum AdState {
        NOT_LOADED,
        REQUESTED,
        DISABLED,
        LOADED,
        SWIPED,
        REMOVED,
        SKIPPED,
        FAILED,
        AD_ERROR_NO_FILL,
        AD_ERROR
    }

    /**
     * Each callback receives the same AdView instance that createBannerAd, createMediumBannerAd or
     * createVideoBannerAd returned, so a caller can match events to views.
     */
    public interface BannerAdListener {
        void onBannerLoaded(View adView);

        void onBannerFailed(View adView, int errorCode);

        void onBannerOpened(View adView);
    }

    /**
     * Returns the banner view right away, before any ad has loaded; its content arrives later
     * through the listener. Returns null if building or starting the request throws, so callers
     * must handle a null view.
     */
    public static View createBannerAd(Activity activity, BannerAdListener listener) {
        final AdView adView = new AdView(activity);

        AdSize adSize = AdSize.SMART_BANNER;
        int width = DisplayUtils.getScreenWidthDp(activity);
        // Widths of 360 to 560 dp get a custom full-width size: 400 dp gives 400x60, and 500 dp
        // gives 500x72. A width of 320 or 600 dp keeps SMART_BANNER.
        if (width >= 360 && width <= 560) { // Show banner of medium size
            if (width < 480) {
                adSize = new AdSize(width, 60);
            } else {
                adSize = new AdSize(width, 72);
            }
        }

        // Size and unit id are set before loadAd runs in the try block below.
        adView.setBackgroundColor(Color.BLACK);
        adView.setAdSize(adSize);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                listener.onBannerFailed(adView, i);
            }

            @Override
            public void onAdLoaded() {
                listener.onBannerLoaded(adView);
            }

            @Override
            public void onAdOpened() {
                listener.onBannerOpened(adView);
            }
        });

        try {
            AdRequest adRequest = AdManager.buildAdRequest(activity).build();
            adView.loadAd(adRequest);
        } catch (Error | Exception e) {
            // Ignore
            return null;
        }

        return adView;
    }

    /**
     * Same flow as createBannerAd but with a fixed MEDIUM_RECTANGLE size, no background colour and
     * its own unit id. It returns null on a thrown error.
     */
    public static View createMediumBannerAd(Activity activity, BannerAdListener listener) {
        AdView mediumAdView = new AdView(activity);
        mediumAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mediumAdView.setAdUnitId("YOUR_MEDIUM_BANNER_AD_UNIT_ID");
        mediumAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                listener.onBannerFailed(mediumAdView, i);
            }

            @Override
            public void onAdLoaded() {
                listener.onBannerLoaded(mediumAdView);
            }

            @Override
            public void onAdOpened() {
                listener.onBannerOpened(mediumAdView);
            }
        });

        try {
            AdRequest adRequest = AdManager.buildAdRequest(activity).build();
            mediumAdView.loadAd(adRequest);
        } catch (Error | Exception e) {
            // Ignore
            return null;
        }

        return mediumAdView;
    }

    /**
     * Identical to createMediumBannerAd except for the unit id, so both produce medium rectangles.
     */
    public static View createVideoBannerAd(Activity activity, BannerAdListener listener) {
        AdView mediumAdView = new AdView(activity);
        mediumAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mediumAdView.setAdUnitId("YOUR_VIDEO_BANNER_AD_UNIT_ID");
        mediumAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                listener.onBannerFailed(mediumAdView, i);
            }

            @Override
            public void onAdLoaded() {
                listener.onBannerLoaded(mediumAdView);
            }

            @Override
            public void onAdOpened() {
                listener.onBannerOpened(mediumAdView);
            }
        });

        try {
            AdRequest adRequest = AdManager.buildAdRequest(activity).build();
            mediumAdView.loadAd(adRequest);
        } catch (Error | Exception e) {
            // Ignore
            return null;
        }

        return mediumAdView;
    }

    /**
     * Binds a loaded native ad to views found by fixed ids in the inflated layout. It fills text
     * and icon, chooses between an icon media view and the main media view, then calls
     * setNativeAd, and finally falls back to the first static image when a media view has no
     * child. The body and call-to-action views are cast without null checks, so every layout used
     * here must contain unified_body as a TextView and unified_call_to_action as a Button.
     */
    private static void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView,
                                             boolean markDesktopAd, boolean needFBNative,
                                             boolean needMediaView) {
        VideoController vc = nativeAd.getVideoController();
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Headline, body, call-to-action and icon views are registered with the ad view before any
        // text is set. The price, store and star-rating getters used further down return only
        // views registered on the ad view.
        adView.setHeadlineView(adView.findViewById(R.id.unified_headline));
        adView.setBodyView(adView.findViewById(R.id.unified_body));
        adView.setCallToActionView(adView.findViewById(R.id.unified_call_to_action));
        nativeAd.getMediationAdapterClassName();
        View appIcon = adView.findViewById(R.id.unified_app_icon);
        adView.setIconView(appIcon);

        if (adView.getHeadlineView() != null) {
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        }

        // When marking is requested, the ad_mark_desktop string is put directly before the body
        // text, with no separator added here.
        if (markDesktopAd) {
            String label = adView.getContext().getString(R.string.ad_mark_desktop);
            ((TextView) adView.getBodyView())
                    .setText(label + nativeAd.getBody());
        } else {
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // Color.TRANSPARENT in the config means no tint, so the button keeps the tint from its
        // layout.
        int color = AdsConfig.getInstance().getCtaButtonColor();
        if (color != Color.TRANSPARENT) {
            ViewCompat.setBackgroundTintList(adView.getCallToActionView(), ColorStateList.valueOf(color));
        }

        // Holds the icon-area media view, set only when the ad has no icon image; it is checked
        // again after setNativeAd for the image fallback.
        MediaView unifiedMedia = null;
        // Nothing in this block runs if the layout has no unified_app_icon. In that case
        // unifiedMedia stays null and only the main media view below is used.
        if (adView.getIconView() != null) {
            if (nativeAd.getIcon() != null) {
                // The ad provides an icon image
                if (adView.getIconView() instanceof ImageView) {
                    ((ImageView) adView.getIconView())
                            .setImageDrawable(nativeAd.getIcon().getDrawable());
                }
            } else {
                // Try media view icon ad
                if (appIcon != null) {
                    appIcon.setVisibility(View.GONE);
                }

                // With no icon image, the icon-sized media view is registered as the ad's media
                // view so the ad's media can fill the icon slot.
                unifiedMedia = (MediaView) adView.findViewById(R.id.unified_icon_media);
                if (unifiedMedia != null) {
                    unifiedMedia.setVisibility(View.VISIBLE);
                    adView.setMediaView(unifiedMedia);
                }
            }
        }

        // setMediaView is called again here, so when a layout has both unified_icon_media and
        // unified_media, this main view is the one finally registered.
        MediaView unifiedMediaView = (MediaView) adView.findViewById(R.id.unified_media);
        if (unifiedMediaView != null) {
            adView.setMediaView(unifiedMediaView);
        }

        // INVISIBLE rather than GONE keeps the empty view's space, so the layout does not shift
        // when an ad lacks a price, store or rating.
        if (adView.getPriceView() != null) {
            if (nativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.INVISIBLE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }
        }

        if (adView.getStoreView() != null) {
            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }
        }

        if (adView.getStarRatingView() != null) {
            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView())
                        .setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);

        // Handle images loading failure
        if (unifiedMediaView != null && !vc.hasVideoContent()) {
            // If the media view got no content, fall back to the first image
            if (unifiedMediaView.getChildCount() <= 0) {
                // The image view is registered only in this fallback, after setNativeAd, and only
                // when the media view has no children and the ad has no video. Only the first
                // entry of getImages is shown; an empty list leaves the media view as it was.
                adView.setImageView(adView.findViewById(R.id.unified_image));
                if (adView.getImageView() != null) {
                    List<NativeAd.Image> images = nativeAd.getImages();
                    if (images.size() > 0) {
                        // hide media view
                        unifiedMediaView.setVisibility(View.GONE);

                        // show image view
                        View imageView = adView.getImageView();
                        imageView.setVisibility(View.VISIBLE);
                        ((ImageView) imageView)
                                .setImageDrawable(images.get(0).getDrawable());
                    }
                }
            } else if (needMediaView) {
                // let media view to crop image
                View mediaChild = unifiedMediaView.getChildAt(0);
                // Only an ImageView child is re-scaled; a child of any other type keeps its
                // default scaling.
                if (mediaChild instanceof ImageView) {
                    ((ImageView) mediaChild).setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
        }

        // Repeats the main media fallback for the icon media. Its fallback target is
        // unified_app_icon, which was hidden earlier and is made visible again only if an image
        // exists.
        if (unifiedMedia != null && !vc.hasVideoContent()) { // Icon media
            if (unifiedMedia.getChildCount() <= 0) {
                adView.setImageView(adView.findViewById(R.id.unified_app_icon));
                if (adView.getImageView() != null) {
                    List<NativeAd.Image> images = nativeAd.getImages();
                    if (images.size() > 0) {
                        // hide media view
                        unifiedMedia.setVisibility(View.GONE);

                        // show image view
                        View imageView = adView.getImageView();
                        imageView.setVisibility(View.VISIBLE);
                        ((ImageView) imageView)
                                .setImageDrawable(images.get(0).getDrawable());
                    }
                }
            } else if (needMediaView) {
                // let media view to crop image
                View mediaChild = unifiedMedia.getChildAt(0);
                if (mediaChild instanceof ImageView) {
                    ((ImageView) mediaChild).setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
        }
    }

    /**
     * The argument must be a RewardedVideoAd or the cast throws. Nothing is shown if it has not
     * finished loading.
     */
    public static void showInterstitialAd(Object ad) {
        RewardedVideoAd interstitialAd = (RewardedVideoAd) ad;
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * pauseAd, resumeAd and destroyAd dispatch on the runtime type. A UnifiedNativeAdView has no
     * pause or resume step here, and any other type is reported through Logger2 rather than
     * thrown.
     */
    public static void pauseAd(Object ad, Context context) {
        if (ad instanceof UnifiedNativeAdView) {

        } else if (ad instanceof AdView) {
            ((AdView) ad).pause();
        } else if (ad instanceof RewardedVideoAd) {
            ((RewardedVideoAd) ad).pause(context);
        } else {
            Logger2.reportUnknownAdType();
        }
    }

    public static void resumeAd(Object ad, Context context) {
        if (ad instanceof UnifiedNativeAdView) {

        } else if (ad instanceof AdView) {
            ((AdView) ad).resume();
        } else if (ad instanceof RewardedVideoAd) {
            ((RewardedVideoAd) ad).resume(context);
        } else {
            Logger2.reportUnknownAdType();
        }
    }

    /**
     * Unlike pause and resume, native ad views are destroyed too. The object should not be used
     * after this call.
     */
    public static void destroyAd(Object ad, Context context) {
        if (ad instanceof UnifiedNativeAdView) {
            ((UnifiedNativeAdView) ad).destroy();
        } else if (ad instanceof AdView) {
            ((AdView) ad).destroy();
        } else if (ad instanceof RewardedVideoAd) {
            ((RewardedVideoAd) ad).destroy(context);
        } else {
            Logger2.reportUnknownAdType();
        }
    }

}
