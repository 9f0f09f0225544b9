/*
 * Base for the file-browsing pages hosted by the main activity: subclasses supply the views,
 * location, storage type, paste and navigation, and this class keeps the shared bottom menu,
 * status and action bar colors, shortcuts, pick results, sharing and file commands in step with
 * the fragment lifecycle. It also runs the desktop ad slot. requestDesktopAds starts
 * WebViewInitTask, then DesktopAdsTask, which calls loadAdsOrRetry, which posts view creation to
 * the main looper and ends in showAdView. The ad state and timestamp live on MainActivity, so
 * every page reads and writes one shared state that refreshAds checks before each request.
 * Commands run through CommandService, and their results come back through showResult.
 */
package com.sollavex.filemanager.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.sollavex.filemanager.Analytics;
import com.sollavex.filemanager.Analytics.AnalyticsEvent;
import com.sollavex.filemanager.Analytics.SelectionSummary;
import com.sollavex.filemanager.PickRequest;
import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.BaseActivity;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.activity.MainActivityNavigator;
import com.sollavex.filemanager.activity.ResultActivity;
import com.sollavex.filemanager.ads.AdManager;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.storage.DeviceCapabilities;
import com.sollavex.filemanager.storage.ProgressTints;
import com.sollavex.filemanager.dialog.CommandResultDialog;
import com.sollavex.filemanager.dialog.FilePropertiesDialog;
import com.sollavex.filemanager.error.FileSystemException;
import com.sollavex.filemanager.intents.FileIntent;
import com.sollavex.filemanager.intents.FileObject;
import com.sollavex.filemanager.intents.FileStorage;
import com.sollavex.filemanager.intents.FileUtils;
import com.sollavex.filemanager.intents.FolderItem;
import com.sollavex.filemanager.intents.LocalFileHelper;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.intents.ViewerRegistry;
import com.sollavex.filemanager.icons.LocationIcons;
import com.sollavex.filemanager.listener.ClickListener;
import com.sollavex.filemanager.cache.LocationItem;
import com.sollavex.filemanager.operation.ClipboardManager2;
import com.sollavex.filemanager.operation.Command;
import com.sollavex.filemanager.operation.DownloadTaskBuilder;
import com.sollavex.filemanager.operation.Operation;
import com.sollavex.filemanager.service.CommandService;
import com.sollavex.filemanager.service.CommandService.CommandBinder;
import com.sollavex.filemanager.user.AdGate;
import com.sollavex.filemanager.user.AdsConfig;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.util.BackgroundTask;
import com.sollavex.filemanager.util.DisplayUtils;
import com.sollavex.filemanager.util.UiUtils;
import com.sollavex.filemanager.widget.BottomMenu;
import com.sollavex.filemanager.widget.BottomMenu2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Subclasses provide the page content through the abstract methods; the base class implements the
 * SelectionCallback hooks for showing dialogs and running chosen operations.
 */
public abstract class BaseFileFragment extends Fragment implements
        SelectionCallback {

    /**
     * Second stage of an ad request, started by requestDesktopAds only after initWebView has
     * reported success. On low memory it sets the shared state to FAILED instead of loading, and
     * refreshAds retries that state after one second.
     */
    private class DesktopAdsTask extends BackgroundTask<Void, Void, Object> {

        DesktopAdsTask() {
            super(TaskPriority.HIGHER);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Clearing the field lets the next requestDesktopAds start a new task; while a task
            // that has not finished is stored, further requests are skipped.
            mDesktopAdsTask = null;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // The fragment may have detached while the task waited; the ad state is then left
            // unchanged.
            final Context context = BaseFileFragment.this.getContext();
            if (context == null) {
                return null;
            }
            if (UiUtils.isLowMemory(context)) {
                setAdStatus(AdManager.AdState.FAILED);
                return null;
            }
            // loadAdsOrRetry(false) picks the native or banner path from
            // AdGate.shouldShowDesktopAds.
            AdManager.initAds(context);
            loadAdsOrRetry(false);
            return null;
        }
    }

    /**
     * First stage of an ad request. The three flags are written in doInBackground and read in
     * onPostExecute, which reports success or failure to the callback given by requestDesktopAds.
     */
    private class WebViewInitTask extends BackgroundTask<Void,Void,Object> {
        private ResultCallback callback;
        private boolean lowMemory;
        private boolean adsAvailable;
        private boolean useCachedAds;

        WebViewInitTask(ResultCallback callback) {
            super(TaskPriority.HIGH);
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Void... objects) {
            final Context context = BaseFileFragment.this.getContext();
            if (context == null) {
                return null;
            }

            // A false result counts as "no ads" and makes onPostExecute report failure.
            adsAvailable = UiUtils.waitForWebViewUnlock(context);
            lowMemory = UiUtils.isLowMemory(context);
            // The user agent is warmed up only when the WebView is not ready yet, memory is
            // sufficient, and night mode is automatic or currently active.
            if (!UiUtils.isWebViewInitialized() && !lowMemory && adsAvailable) {
                useCachedAds = SettingsStore.isNightModeAutomatic(context) ||
                        UiUtils.isNightMode(context);
                if (useCachedAds) {
                    UiUtils.warmUpUserAgent(context);
                }
            }

            // Sent whenever memory is low, whatever adsAvailable is, so the report carries the ad
            // state of the moment.
            if (lowMemory) {
                final ErrorReport event = CrashReporter.create();
                event.setImportant();
                event.setTag("LOW MEMORY NO ADS");
                event.setDetail("bottomadstatus:" +
                        BaseFileFragment.this.getAdStatus());
                event.send();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // When detached, the callback is not called and the ad state is left as it was.
            if (BaseFileFragment.this.getActivity() == null) {
                return;
            }
            // On success the theme is applied (when useCachedAds is set) or the WebView is warmed
            // up, before the callback gets true.
            if (this.adsAvailable && !this.lowMemory) {
                if (this.useCachedAds) {
                    UiUtils.applyAppTheme((AppCompatActivity) BaseFileFragment.this.getActivity());
                } else {
                    UiUtils.warmUpWebView(BaseFileFragment.this.getActivity());
                }
                this.callback.onResult(true);
            } else {
                this.callback.onResult(false);
            }
            mWebViewTask = null;
        }
    }

    private interface ResultCallback {
        void onResult(boolean success);
    }

    private static final Logger log =
            Logger.getLogger("FileManager.BaseFileFragment");

    /**
     * Application context captured in onAttach; showResult and the shortcut helpers use it,
     * including when no dialog can be shown.
     */
    private Context appContext;
    /**
     * loadAdsOrRetry runs on DesktopAdsTask's background thread, so ad views are created in
     * runnables posted through this handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private DesktopAdsTask mDesktopAdsTask;
    /**
     * Reset in onAttach and set by requestFinish; only read back through isFinishRequested.
     */
    private boolean mFinishRequested;
    /**
     * With lastCancelTime, lets onPasteClicked report a paste click on an empty clipboard only
     * when neither a paste nor a cancel happened in the last second.
     */
    private long lastPasteTime;
    private long lastCancelTime;
    private WebViewInitTask mWebViewTask;
    /**
     * Static, so shared by every page; set by requestDesktopAds when native ads are enabled and
     * never cleared in this class.
     */
    private static boolean desktopAdsRequested;



    /**
     * Bound by updateBottomMenu when no pick request is active; cancel empties the clipboard,
     * while paste and save both go through onPasteClicked.
     */
    View.OnClickListener pasteMenuListener = new ClickListener() {
        @Override
        public void onClicked(final View v) {
            final int id = v.getId();
            switch (id) {
                case R.id.bottom_menu_cancel:
                    cancelPaste(true);
                    break;

                case R.id.bottom_menu_paste:
                case R.id.bottom_menu_save:
                    onPasteClicked();
                    break;
            }
        }
    };

    /**
     * Bound by updateBottomMenu while a pick request is active, so the same cancel button ends the
     * pick instead of the paste.
     */
    View.OnClickListener selectMenuListener = new ClickListener() {
        @Override
        public void onClicked(final View v) {
            final int id = v.getId();
            switch (id) {
                case R.id.bottom_menu_cancel:
                    cancelSelect();
                    break;

                case R.id.bottom_menu_select:
                    onSelectClicked();
                    break;
            }
        }
    };
    /**
     * True only between onResume and onPause.
     */
    private boolean resumed;
    /**
     * Set in onStart and onResume and zeroed in onPause; isResumeTimeout measures from it.
     */
    private long lastVisibleTime;
    /**
     * Built lazily by getFileSource and then reused.
     */
    private StorageRoot fileSource;
    /**
     * Set by prepareActionMode and cleared by clearActionMode; a non-null value counts as a
     * visible bottom menu when the ad slot is sized.
     */
    private ActionMode actionMode;

    public abstract void setupViews();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also called again each time the page is shown through onHiddenChanged.
        setupViews();
    }

    @Override
    public void onAttach(final Context context) {
        // Cleared so a fragment attached again does not keep a finish request from its earlier
        // attachment.
        mFinishRequested = false;
        appContext = context.getApplicationContext();
        super.onAttach(context);

        // Hidden pages leave the bars alone; they apply their colors in onHiddenChanged when
        // shown.
        if (!isHidden()) {
            applyStatusAndActionBar();
        }
    }

    public abstract boolean isSelectionEnabled();

    public abstract int getStorageType();

    public abstract StorageLocation getFileLocation();

    public abstract String getTitle();

    public abstract void pasteFiles();

    public abstract void openPath(String path);

    public void onSelectClicked() {
    }

    /**
     * When the clipboard cannot paste, the menu is stale: the bar is refreshed and nothing is
     * pasted. The report detail is "ms since cancel,ms since paste", for example "2500,4000", and
     * is sent only when both exceed 1000.
     */
    public void onPasteClicked() {
        if (!ClipboardManager2.getInstance().canPaste()) {
            if (System.currentTimeMillis() - lastCancelTime > 1000 &&
                    System.currentTimeMillis() - lastPasteTime > 1000) {
                final ErrorReport event = CrashReporter.create();
                event.setName("PASTE");
                event.setDetail("" + (System.currentTimeMillis() - lastCancelTime) + "," +
                        (System.currentTimeMillis() - lastPasteTime));
                event.send();
            }
            updateBottomBar(true);
            return;
        }

        // Recorded before pasting so a quick second click on a now-empty clipboard is not
        // reported.
        lastPasteTime = System.currentTimeMillis();
        pasteFiles();

        final AnalyticsEvent event = Analytics.getInstance().newEvent("menu_folder", "paste");
        event.put("loc", getFileLocation().getKey());
        event.send();
    }

    public abstract boolean canNavigateUp();

    /**
     * Default leaves every key to the caller; pages that handle keys return true.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Sets the ad container visibility from three screen-height bands. With, for example, an
     * enable threshold of 500 and a bottom-menu threshold of 700, a 450 px screen hides the ad, a
     * 750 px screen shows it, and a 600 px screen shows it only while no action mode is active and
     * nothing is waiting to be pasted. forceHide hides it whatever the height.
     */
    private void updateBottomAdVisibility(final boolean forceHide) {
        final CoordinatorLayout container = getDesktopContainer();
        // There is no container unless the host is MainActivity.
        if (container == null || getActivity() == null) {
            return;
        }
        int visibility = View.GONE;
        if (canShowDesktopAds() && !forceHide && AdGate.shouldShowDesktopNativeAds()) {
            final int height = DisplayUtils.getScreenHeight(getActivity());
            if (height < AdsConfig.getInstance().getEnableAdsScreenHeight()) {
                visibility = View.GONE;
            } else if (height >= AdsConfig.getInstance().getAdsBottomMenuHeight()) {
                visibility = View.VISIBLE;
            } else {
                // on short screens ads are shown only while no bottom menu is visible
                final boolean bottomMenuHidden = !isActionModeActive() &&
                        !ClipboardManager2.getInstance().canPaste();
                if (bottomMenuHidden) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
            }
        }
        container.setVisibility(visibility);
    }

    /**
     * Called with false from DesktopAdsTask and with true when a banner fails, so a failed banner
     * falls back to one native ad request. A failed native ad only records an error state, which
     * refreshAds retries later. Each view is created in a runnable posted to the main looper,
     * which checks again that the fragment is still attached.
     */
    private void loadAdsOrRetry(final boolean retryImmediately) {
        if (!isAdded()) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (retryImmediately || AdGate.shouldShowDesktopAds()) {
            final AdManager.NativeAdListener adListener = new AdManager.NativeAdListener() {
                @Override
                public void onNativeAdFailed(int errorCode) {
                    AnalyticsEvent event =
                            Analytics.getInstance().newEvent("ads", "desktop_ads_failed");
                    event.put("loc", "desktop");
                    event.send();
                    if (errorCode == 3) { // no fill
                        setAdStatus(AdManager.AdState.AD_ERROR_NO_FILL);
                    } else {
                        setAdStatus(AdManager.AdState.AD_ERROR);
                    }
                }

                @Override
                public void onNativeAdLoaded(final View ad) {
                    // Native ads get the native container background in showAdView.
                    showAdView(ad, false);
                }

                @Override
                public void onNativeAdOpened() {
                    clearDesktopAds();
                    setAdTimestamp(0);
                    refreshAds();
                }
            };
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    AdManager.showDesktopAd(getActivity(), adListener);
                }
            });
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                AdManager.createBannerAd(getActivity(), new AdManager.BannerAdListener() {
                    @Override
                    public void onBannerLoaded(final View ad) {
                        showAdView(ad, true);
                    }

                    @Override
                    public void onBannerFailed(final View ad, final int errorCode) {
                        // Retries through the native path; retryImmediately skips the AdGate
                        // check, so this branch cannot loop back to another banner.
                        loadAdsOrRetry(true);
                    }

                    @Override
                    public void onBannerOpened(final View ad) {
                        clearDesktopAds();
                        setAdTimestamp(0);
                        refreshAds();
                    }
                });
            }
        });
    }

    /**
     * Takes over a loaded ad view, or destroys it when the page has detached or native ads are
     * turned off. In the container, an existing ad slides up by the container height while fading
     * to 0.3 alpha and is destroyed when its animation ends, while the new ad starts one height
     * lower at 0.3 alpha and slides into place.
     */
    private void showAdView(final View ad, final boolean bannerAd) {
        if (getActivity() == null) {
            AdManager.destroyAd(ad, ad.getContext());
            return;
        }
        final boolean showNativeAd = AdGate.shouldShowDesktopNativeAds();
        if (!showNativeAd) {
            AdManager.destroyAd(ad, ad.getContext());
            return;
        }
        final CoordinatorLayout container = getDesktopContainer();
        if (container != null) {
            boolean firstAd = false;
            // new transition animation
            final View oldAdView = container.getChildAt(0);
            if (oldAdView != null) {
                // Both animations use this height, so the old ad leaves exactly as the new one
                // arrives.
                final int adViewHeight = container.getHeight();
                oldAdView.animate()
                        .translationY(-1 * adViewHeight)
                        .alpha(0.3f)
                        .setDuration(DESKTOP_ADS_ANIMATION)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(final Animator animation) {
                                super.onAnimationEnd(animation);
                                // The old view is removed only after the animation, so both views
                                // share the container for its 300 ms duration.
                                container.removeView(oldAdView);
                                AdManager.destroyAd(oldAdView, BaseFileFragment.this.getContext());
                            }
                        });
                ad.setTranslationY(adViewHeight);
                ad.setAlpha(0.3f);
                ad.animate()
                        .translationY(0)
                        .alpha(1.0f)
                        .setDuration(DESKTOP_ADS_ANIMATION);
            } else {
                firstAd = true;
            }
            // addView throws if the view still has a parent, so it is first detached from any
            // earlier container.
            if (ad.getParent() != null && ad.getParent() instanceof ViewGroup) {
                ((ViewGroup)ad.getParent()).removeView(ad);
            }

            container.addView(ad);
            attachSwipeDismiss(ad);
            // Marking LOADED here starts the refresh interval that refreshAds checks.
            setAdStatus(AdManager.AdState.LOADED);
            if (bannerAd) {
                container.setBackgroundResource(
                        R.drawable.bg_desktop_banner_ads_container);
            } else {
                container.setBackgroundResource(
                        R.drawable.bg_desktop_native_ads_container);
            }
            // When the first ad lands in an empty container and both the activity and the ads
            // config ask to prevent surprises, the container is hidden at once; the next
            // updateBottomAdVisibility(false) call can show it again.
            if (getActivity() instanceof MainActivity && firstAd &&
                    ((MainActivity) getActivity()).shouldPreventAdSurprise() &&
            AdsConfig.getInstance().isDesktopPreventSurprise()) {
                updateBottomAdVisibility(true);
            }
        }
    }

    /**
     * The swipe behavior only works for children of a CoordinatorLayout, so views with other
     * layout params get no swipe dismissal. The view starts fading at 10% of the swipe distance
     * and is fully faded at 60%, in any direction.
     */
    private void attachSwipeDismiss(final View ad) {
        final ViewGroup.LayoutParams layoutParams = ad.getLayoutParams();
        if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
            SwipeDismissBehavior<ViewGroup> swipeDismiss = new SwipeDismissBehavior<ViewGroup>() {
                @Override
                public boolean canSwipeDismissView(final View child) {
                    return true;
                }
            };
            swipeDismiss.setStartAlphaSwipeDistance(0.1f);
            swipeDismiss.setEndAlphaSwipeDistance(0.6f);
            swipeDismiss.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
            swipeDismiss.setListener(new SwipeDismissBehavior.OnDismissListener() {
                @Override
                public void onDismiss(final View view) {
                    onSwipeDismissed();
                }

                @Override
                public void onDragStateChanged(final int state) {
                }
            });
            ((CoordinatorLayout.LayoutParams)layoutParams).setBehavior(swipeDismiss);
        }
    }

    private void onSwipeDismissed() {
        // The dismissed view is taken out of the container and destroyed.
        clearDesktopAds();
        // SWIPED with a fresh timestamp holds off the next request for 30 minutes.
        setAdStatus(AdManager.AdState.SWIPED);
        setAdTimestamp(System.currentTimeMillis());
        // The bottom bar is refreshed only while the desktop page is showing.
        if (isDesktopShowing()) {
            refreshBottomBar(true, "swipe");
        }
    }

    /**
     * Null when the host is not MainActivity, which turns every ad method into a no-op.
     */
    private CoordinatorLayout getDesktopContainer() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getDesktopAdContainer();
        }
        return null;
    }

    /**
     * Ad state and timestamp are kept on MainActivity so that every page shares them; other hosts
     * ignore writes.
     */
    private void setAdStatus(final AdManager.AdState status) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setAdStatus(status);
        }
    }

    private void setAdTimestamp(final long time) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setAdTimestamp(time);
        }
    }

    /**
     * Hosts other than MainActivity always report NOT_LOADED, which refreshAds does not act on.
     */
    private AdManager.AdState getAdStatus() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getAdStatus();
        }
        return AdManager.AdState.NOT_LOADED;
    }

    /**
     * 0 outside MainActivity, which makes every elapsed-time check in refreshAds pass.
     */
    private long getAdLoadTime() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getAdTimestamp();
        }
        return 0;
    }

    /**
     * Destroys the current ad and empties the container. The REMOVED state it records is requested
     * again by refreshAds once the refresh interval has passed since the stored timestamp. The
     * options menu is invalidated even when there is no container.
     */
    protected void clearDesktopAds() {
        final ViewGroup container = getDesktopContainer();
        if (container != null) {
            final View ad = container.getChildAt(0);
            if (ad != null) {
                AdManager.destroyAd(ad, getContext());
            }
            container.removeAllViews();
            container.setBackgroundResource(0);
            setAdStatus(AdManager.AdState.REMOVED);
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    protected boolean isDesktopShowing() {
        if (getActivity() == null) {
            return false;
        }
        return ((MainActivity)getActivity()).isDesktopShowing();
    }

    /**
     * Rebinds the shared bottom menu buttons: the select listener while a pick request is active,
     * otherwise the paste listener for cancel, paste and save. onViewCreated and onHiddenChanged
     * call it before updateBottomBar.
     */
    public void updateBottomMenu() {
        if (getActivity() == null) {
            return;
        }
        final BottomMenu menu = getNavigator().getBottomMenu();
        if (getNavigator().getPickRequest().isActive()) {
            menu.setItemClickListener(R.id.bottom_menu_cancel, selectMenuListener);
            menu.setItemClickListener(R.id.bottom_menu_select, selectMenuListener);
        } else {
            menu.setItemClickListener(R.id.bottom_menu_cancel, pasteMenuListener);
            menu.setItemClickListener(R.id.bottom_menu_paste, pasteMenuListener);
            menu.setItemClickListener(R.id.bottom_menu_save, pasteMenuListener);
        }

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen height can change with the configuration, so the height bands are evaluated
        // again.
        updateBottomAdVisibility(false);
    }

    /**
     * Asks the launcher to pin a shortcut that opens the file, with the file key as shortcut id
     * and the file name as label.
     */
    protected void createShortcut(final FileObject file) {
        final Context context = this.getAppContext();
        final Intent shortCutIntent = FileIntent.createShortcutIntent(context, file);

        // Create Icon
        IconCompat icon = null;
        // Where a bitmap icon is required, the icon drawable is drawn onto a bitmap of its
        // intrinsic size; if it cannot be loaded, the resource icon below is used instead.
        if (DeviceCapabilities.requiresBitmapShortcutIcon()) {
            final Drawable baseDrawable = AppCompatResources.getDrawable(context, file.getIconResId());
            if (baseDrawable != null) {
                final Bitmap iconBitmap = Bitmap.createBitmap(
                        baseDrawable.getIntrinsicWidth(), baseDrawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(iconBitmap);
                baseDrawable.setBounds(0,0,canvas.getWidth(), canvas.getHeight());
                baseDrawable.draw(canvas);
                icon = IconCompat.createWithBitmap(iconBitmap);
            }
        }

        if (icon == null) {
            icon = IconCompat.createWithResource(context, file.getIconResId());
        }

        final ShortcutInfoCompat.Builder shortcut =
                new ShortcutInfoCompat.Builder(context, file.getKey());
        shortcut.setIntent(shortCutIntent);
        shortcut.setIcon(icon);
        shortcut.setShortLabel(file.getName());
        ShortcutManagerCompat.requestPinShortcut(context, shortcut.build(), null);
    }

    /**
     * Pins a shortcut to a storage root or to one folder inside it. A null item or an empty path
     * opens the root. The label is the root's label only when item is null, so an item with an
     * empty path keeps its own label. The id is the source key in both cases, not a per-folder
     * key. createBackground picks the tile background over the plain location icon.
     */
    protected void createAppShortcut(final StorageRoot source,
                                            final LocationItem item,
                                            final boolean createBackground) {
        final Context context = this.getAppContext();
        final Intent shortCutIntent;
        if (item == null || TextUtils.isEmpty(item.getPath())) {
            shortCutIntent = FileIntent.createDirectoryShortcutIntent(context,
                    source, null);
        } else {
            shortCutIntent = FileIntent.createDirectoryShortcutIntent(context,
                    source, item.getPath());
        }

        Bitmap iconBitmap;
        if (createBackground) {
            iconBitmap = UiUtils.toBitmap(LocationIcons.getTileBackground(
                     context, source.getLocation(), null));
        } else {
            iconBitmap = UiUtils.toBitmap(LocationIcons.getLocationIcon(
                    context, source.getLocation(), null));
        }
        final IconCompat icon = IconCompat.createWithBitmap(iconBitmap);
        String title;
        if (item == null) {
            title = source.getLabel(context);
        } else {
            title = item.getLabel();
        }
        final ShortcutInfoCompat.Builder shortcut =
                new ShortcutInfoCompat.Builder(context, source.getKey());
        shortcut.setIntent(shortCutIntent);
        shortcut.setIcon(icon);
        shortcut.setShortLabel(title);
        ShortcutManagerCompat.requestPinShortcut(context, shortcut.build(), null);
    }

    public interface SuccessCallback {
        void onSuccess();
    }

    // returns the selected files to the calling activity
    protected void finishWithResult(final FileStorage openStorage,
                                    final List<FileObject> selectedFiles) {
        if (selectedFiles.size() == 0) {
            return;
        }
        final MainActivityNavigator navigator = getNavigator();
        if (navigator == null) {
            return;
        }
        final PickRequest request = navigator.getPickRequest();
        if (request == null) {
            return;
        }
        final boolean openDocument = request.isOpenDocumentAction();
        final String mimeType = request.getMimeType();

        if (FileUtils.isAllLocal(selectedFiles)) {
            navigator.setResult(
                    Activity.RESULT_OK,
                    FileIntent.createMultiUriIntent(
                            navigator, openDocument, mimeType, selectedFiles));
            navigator.finish();
            // Reset after finish so the request no longer counts as active for updateBottomBar and
            // updateBottomMenu.
            request.reset();
        } else {
            final SuccessCallback callback = new SuccessCallback() {
                @Override
                public void onSuccess() {
                    // The activity is read again at callback time because the command may finish
                    // after a detach.
                    final Activity activity = BaseFileFragment.this.getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.setResult(Activity.RESULT_OK,
                            FileIntent.createMultiUriIntent(
                                    activity, openDocument, mimeType, selectedFiles));
                    activity.finish();
                    request.reset();
                }
            };
            executeCommand(openStorage, selectedFiles, callback);
        }
    }

    /**
     * Colors the status bar and, where light status bars are supported, turns on dark icons for
     * bright colors only: white has luminance 1.0 and sets the flag, black has 0 and clears it,
     * with 0.4 as the cut-off. The other system UI flags are kept by OR and AND-NOT on the current
     * value.
     */
    protected void setStatusBarColor(final int statusBarColor) {
        if (getActivity() != null && AppSettings.isStatusBarColorSupported()) {
            ProgressTints.setStatusBarColor(getActivity().getWindow(), statusBarColor);
            if (AppSettings.isLightStatusBarSupported()) {
                final View decorView = getActivity().getWindow().getDecorView();
                int flags = decorView.getSystemUiVisibility();
                final boolean lightMode = UiUtils.getColorLuminance(statusBarColor) > 0.4f;
                if (lightMode) {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(flags);
            }
        }
    }

    protected void setActionBarColor(final int actionBarColor) {
        if (getActivity() != null) {
            getNavigator().setActionBarColor(actionBarColor);
        }
    }

    /**
     * True only when attached, AdGate allows desktop ads for all users, and the screen is at least
     * the configured height.
     */
    protected boolean canShowDesktopAds() {
        if (getActivity() == null) {
            return false;
        }
        if (!AdGate.shouldShowDesktopAdsToAll()) {
            return false;
        }
        return DisplayUtils.getScreenHeight(getActivity()) >= AdsConfig.getInstance().getAdsToAllScreenHeight();
    }

    /**
     * Decides whether a new desktop ad is due. It returns early when ads are not allowed, the page
     * is hidden, there is no container, native ads are off (an existing ad is then removed) or the
     * container is not visible. Each state has its own wait since the stored timestamp: REQUESTED
     * and AD_ERROR 30 s, FAILED 1 s, SWIPED 30 min, REMOVED, LOADED and AD_ERROR_NO_FILL the
     * AdGate interval, and SKIPPED none. For example, an ad swiped away at time t is requested
     * again on the first call after t + 1,800,000 ms.
     */
    protected void refreshAds() {
        if (!canShowDesktopAds()) {
            return;
        }
        if (isHidden()) {
            return;
        }

        final ViewGroup container = getDesktopContainer();
        if (container == null) {
            return;
        }

        if (!AdGate.shouldShowDesktopNativeAds()) {
            if (container.getChildCount() > 0) {
                clearDesktopAds();
            }
            return;
        }

        if (container.getVisibility() != View.VISIBLE) {
            return;
        }

        // States that are not listed, such as NOT_LOADED and DISABLED, start nothing here.
        switch (getAdStatus()) {
            case REQUESTED:
                // give up indefinite loading after 30 seconds
                if (System.currentTimeMillis() - getAdLoadTime() >
                        30 * 1000) { // 30 seconds
                    requestDesktopAds();
                }
                break;
            case REMOVED:
            case LOADED:
            case AD_ERROR_NO_FILL:
                if (System.currentTimeMillis() - getAdLoadTime() >
                        AdGate.getDesktopRefreshInterval()) {
                    requestDesktopAds();
                }
                break;
            case SWIPED:
                // refresh ads 30 minutes after they were swiped away
                if (System.currentTimeMillis() - getAdLoadTime() >
                        30 * 60 * 1000) {
                    requestDesktopAds();
                }
                break;
            case SKIPPED:
                requestDesktopAds();
                break;
            case AD_ERROR:
                if (System.currentTimeMillis() - getAdLoadTime() >
                        30 * 1000) { // 30 seconds
                    requestDesktopAds();
                }
                break;
            case FAILED:
                if (System.currentTimeMillis() - getAdLoadTime() > 1000) { // 1 second to avoid quick repeat
                    requestDesktopAds();
                }
                break;
            default:
                // Do nothing!
        }
    }

    /**
     * Starts an ad request when native ads are enabled. On a screen below the enable height
     * nothing is requested: a NOT_LOADED state becomes SKIPPED if the maximum screen height
     * reaches the threshold, otherwise DISABLED, and other states are left alone. SKIPPED is
     * requested again on every refreshAds call; DISABLED never is.
     */
    protected void requestDesktopAds() {
        if (getActivity() == null) {
            return;
        }
        if (AdGate.shouldShowDesktopNativeAds()) {
            desktopAdsRequested = true;
            if (DisplayUtils.getScreenHeight(getActivity()) <
                    AdsConfig.getInstance().getEnableAdsScreenHeight()) {
                if (getAdStatus() == AdManager.AdState.NOT_LOADED) {
                    // don't initialize ads because the screen is too small
                    if (DisplayUtils.getMaxScreenHeight(getActivity()) >= AdsConfig.getInstance().getEnableAdsScreenHeight()) {
                        setAdStatus(AdManager.AdState.SKIPPED);
                    } else {
                        setAdStatus(AdManager.AdState.DISABLED);
                    }
                }
                return;
            }
            // make sure WebView is initialized before requesting ads
            initWebView(new ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        // The callback can come after another request has already started a task,
                        // so this second guard is needed as well as the one in initWebView.
                        if (mDesktopAdsTask != null && mDesktopAdsTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
                            log.fine("request desktop ads skipped : already running");
                        } else {
                            // Timestamp and REQUESTED are set before the task runs, so a load that
                            // never ends is retried by refreshAds after 30 s.
                            setAdTimestamp(System.currentTimeMillis());
                            setAdStatus(AdManager.AdState.REQUESTED);
                            mDesktopAdsTask = new DesktopAdsTask();
                            mDesktopAdsTask.execute();
                        }
                    } else {
                        // FAILED keeps the timestamp of the previous request, so refreshAds
                        // retries it after one second.
                        setAdStatus(AdManager.AdState.FAILED);
                    }
                }
            });
        } else {
            log.severe("DESKTOP ADS NOT ENABLED");
        }
    }

    /**
     * If the WebView is ready, the callback runs synchronously on the current thread. If an init
     * task is still running, this callback is dropped and only the running task's callback gets a
     * result.
     */
    private void initWebView(final ResultCallback callback) {
        if (UiUtils.isWebViewInitialized()) {
            callback.onResult(true);
        } else {
            if (mWebViewTask != null && mWebViewTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
                log.fine("init webview task skipped : already running");
                return;
            }
            mWebViewTask = new WebViewInitTask(callback);
            mWebViewTask.execute();
        }
    }

    /**
     * The clipboard is emptied and the time recorded even when detached; the UI and analytics
     * steps need an activity. manually tells the cancel button apart from calls made by the app.
     */
    public void cancelPaste(final boolean manually) {
        ClipboardManager2.getInstance().reset();
        lastCancelTime = System.currentTimeMillis();
        if (getActivity() == null) {
            return;
        }

        getActivity().invalidateOptionsMenu();
        updateBottomBar(true);
        final String paramInfo = manually ? "manual" : "byapp";
        final AnalyticsEvent event =
                Analytics.getInstance().newEvent("menu_folder", "cancel_paste");
        event.put("loc", getFileLocation().getKey());
        event.put("info", paramInfo);
        event.send();
    }

    /**
     * Ends a pick request with RESULT_CANCELED and closes the activity, so the calling app
     * receives no files.
     */
    public void cancelSelect() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final AnalyticsEvent event =
                Analytics.getInstance().newEvent("menu_folder", "cancel_select");
        event.put("loc", getFileLocation().getKey());
        event.send();
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    /**
     * True when a SAF tree must be granted for the SD card and the guide was shown; callers then
     * stop their own handling.
     */
    protected boolean handleSdcardAccess(
            final StorageRoot fileSource) {
        if (fileSource.getLocation() == StorageLocation.SDCARD &&
                LocalFileHelper.requiresSafRoot(getContext(), fileSource)) {
            getNavigator().showDocumentTreeGuide(
                    3, fileSource,
                    false, true);
            return true;
        } else {
            return false;
        }
    }

    public void clearActionMode() {
        actionMode = null;
    }

    public void requestFinish() {
        mFinishRequested = true;
    }

    public boolean isFinishRequested() {
        return mFinishRequested;
    }

    /**
     * Replaces the action mode's menu with the given one, or leaves it empty when menuId is 0.
     * Storing the mode makes isActionModeActive true, which can hide the ad on short screens in
     * the following visibility update.
     */
    protected void prepareActionMode(final ActionMode actionMode,
                                     final Menu menu, final int menuId) {
        this.actionMode = actionMode;
        menu.clear();
        if (menuId != 0) {
            getActivity().getMenuInflater().inflate(menuId, menu);
        }
        updateBottomAdVisibility(false);
    }

    /**
     * Only appcompat's MenuBuilder supports icons in the overflow; other menus are left unchanged.
     */
    private void enableMenuIcons(final Menu menu) {
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
    }

    protected void inflateMenu(final MenuInflater inflater, final Menu menu,
                               final int menuId) {
        inflater.inflate(menuId, menu);
        enableMenuIcons(menu);
    }

    // id of the last action mode menu item whose view is currently shown
    protected int getLastShownActionItemId() {
        // Scans the menu from last to first and looks each id up in the whole window, since action
        // mode views lie outside the fragment's own view; -1 when there is no mode, no view, no
        // menu or no item shown.
        if (getActionMode() == null) {
            return -1;
        }
        if (getView() == null) {
            return -1;
        }
        final ActionMode mode = getActionMode();
        if (mode.getMenu() == null) {
            return -1;
        }
        final Menu menu = mode.getMenu();
        for (int index = menu.size() - 1; index >= 0; index--) {
            final int itemId = menu.getItem(index).getItemId();
            final View itemView = getView().getRootView().findViewById(itemId);
            if (itemView != null && itemView.isShown()) {
                return itemView.getId();
            }
        }
        return -1;
    }

    protected int getActionBarColor() {
        if (getContext() == null) {
            return 0;
        }
        return ContextCompat.getColor(getContext(), R.color.actionbar_color);
    }

    /**
     * API levels below 23 use a separate status bar color resource.
     */
    protected int getStatusBarColor() {
        if (getContext() == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT < 23) {
            return ContextCompat.getColor(getContext(), R.color.statusbar_color_before_23);
        } else {
            return ContextCompat.getColor(getContext(), R.color.statusbar_color);
        }
    }

    public abstract void setRefreshing(final boolean refreshing);

    protected void refreshFolder() {
        if (getActivity() == null) {
            return;
        }
        getNavigator().clearSelectionMode();
    }

    protected void closeFolder() {
        if (getActivity() == null) {
            return;
        }
        getNavigator().enterSelectionMode();
    }

    void applyStatusAndActionBar() {
        setStatusBarColor(getStatusBarColor());
        setActionBarColor(getActionBarColor());
    }

    /**
     * Unchecked cast of the host; callers check getActivity() first where detachment is possible.
     */
    MainActivityNavigator getNavigator() {
        return (MainActivityNavigator) getActivity();
    }

    /** The host activity, or null while detached. */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /** Pages that show a title of their own override this; the base shows nothing. */
    public void setTitle(final String title) {
    }

    /** Shows or hides the page's floating action button, when it has one. */
    protected void setActionButtonVisible(final boolean visible) {
        if (getView() == null) {
            return;
        }
        final View fab = getView().findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void invalidateActionMode() {
        if (actionMode == null) {
            return;
        }
        this.actionMode.invalidate();
    }

    public boolean isActionModeActive() {
        return this.actionMode != null;
    }

    /**
     * Shows the shared bottom menu for a pick request or a pending paste, in that order of
     * priority, and hides it otherwise. Only the navigator's current fragment may change it, so
     * hidden pages cannot overwrite the visible one. The ad slot is updated last because its
     * visibility depends on this menu.
     */
    public void updateBottomBar(final boolean menuTransition) {
        if (getActivity() == null) {
            return;
        }
        final MainActivityNavigator navigator = getNavigator();
        final BottomMenu2 bottomMenu = navigator.getBottomMenu();

        if (navigator.getCurrentFragment() != this) {
            return;
        }

        if (getNavigator().getPickRequest().isActive()) {
            bottomMenu.setVisibility(View.VISIBLE);
            if (menuTransition) {
                bottomMenu.playShowAnimation();
            }
            bottomMenu.showSelectButton(false);
        } else if (ClipboardManager2.getInstance().canPaste()) {
            bottomMenu.setVisibility(View.VISIBLE);
            if (menuTransition) {
                bottomMenu.playShowAnimation();
            }
            bottomMenu.showPasteOrSave(ClipboardManager2.getInstance().isSave(), isSelectionEnabled());
        } else {
            bottomMenu.setVisibility(View.GONE);
        }
        updateBottomAdVisibility(false);
    }

    /**
     * True when the page became visible more than 4000 ms ago: started or resumed at t and asked
     * at t + 5000 it returns true. After onPause it is always false.
     */
    protected boolean isResumeTimeout() {
        if (lastVisibleTime == 0) {
            return false;
        }
        return System.currentTimeMillis() - lastVisibleTime > 4000;
    }

    private static final int DESKTOP_ADS_ANIMATION = 300;

    public boolean canShowDialog() {
        return DisplayUtils.isFragmentUsable(this, true);
    }

    protected Context getAppContext() {
        return this.appContext;
    }

    public boolean isFragmentResumed() {
        return resumed;
    }

    /**
     * When the page is shown again, the shared menu listeners are rebound before the bar is
     * redrawn, then colors, ads and views are brought back in line with this page.
     */
    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateBottomMenu();
            updateBottomBar(true);
            applyStatusAndActionBar();
            refreshAds();
            setupViews();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        lastVisibleTime = System.currentTimeMillis();
    }

    /**
     * refreshAds runs after resumed is set, on each return to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        refreshAds();
        lastVisibleTime = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        lastVisibleTime = 0;
    }

    /**
     * The view exists now, so the menu, bar and ad slot can be bound for this page.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateBottomMenu();
        updateBottomBar(true);
        refreshAds();
    }

    protected void setCurrentPath(final String path) {
        if (getActivity() == null) {
            return;
        }
        getNavigator().setCurrentPath(path);
    }

    /**
     * Built once from getFileLocation and getStorageType; later changes to either are not
     * reflected.
     */
    public StorageRoot getFileSource() {
        if (fileSource == null) {
            this.fileSource =
                    StorageRoot.of(getFileLocation(), getStorageType());
        }
        return fileSource;
    }

    protected boolean isDesktopAdsRequested() {
        return desktopAdsRequested;
    }

    public abstract void refreshList();

    protected ActionMode getActionMode() {
        return actionMode;
    }

    @Override
    public boolean onDialogButton(DialogFragment dialog, String tag, boolean ok) {
        if (!canShowDialog()) {
            return false;
        }
        DisplayUtils.showDialog(getParentFragmentManager(), dialog, tag, ok);
        return true;
    }

    @Override
    public void onFileChosen(final Operation msg, final boolean enableUndo) {
        final Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        if (msg.getState() != Operation.State.FILLED) {
            final ErrorReport event = CrashReporter.create();
            event.setName("INFO NOT FILLED!!!");
            event.attachStackTrace();
            event.setDetail(msg.getClass().getName() +
                    " : " + msg.getState().name());
            event.send();
        }
        // The job must be created before clear() empties the operation.
        final Command command = msg.createJob();
        msg.clear();
        final Intent intent = new Intent(activity, CommandService.class);
        DisplayUtils.startServiceSafely(activity, intent);
        activity.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                final CommandBinder binder = (CommandBinder) service;
                final CommandService commandService = binder.getService();
                commandService.execute(
                        getActivity(), BaseFileFragment.this, command, enableUndo);
                activity.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);

    }

    /**
     * Prepares a download of the given files and runs it with undo enabled. SUCCESS calls the
     * callback, CANCELLED and FAILURE go to showResult, and other results are ignored.
     */
    protected void executeCommand(final FileStorage fileStorage,
                                  final List<FileObject> files,
                                  final SuccessCallback callback) {
        final DownloadTaskBuilder executor =
                DownloadTaskBuilder.create();
        executor.prepare(fileStorage, files,
                new Operation.Callback() {
                    @Override
                    public void onResult(final Operation.Result result,
                                         final String title,
                                         final String message,
                                         final ArrayList<String> files) {
                        switch (result) {
                            case SUCCESS:
                                callback.onSuccess();
                                break;

                            case CANCELLED:
                            case FAILURE:
                                showResult(result, title, message, files);
                                break;
                            default:
                        }

                    }

                    @Override
                    public void onCleared() {

                    }
                });
        onFileChosen(executor, true);
    }




    /**
     * Shows a command result; an empty title shows nothing. Failures open a dialog, or
     * ResultActivity when no dialog can be shown; success and cancel show a snackbar, or a toast.
     * ResultActivity is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
     */
    protected void showResult(
            final Operation.Result result,
            final String title,
            final String message,
            final ArrayList<String> files) {

        if (TextUtils.isEmpty(title)) {
            return;
        }
        switch (result) {
            case FAILURE:
                if (canShowDialog()) {
                    // show failure
                    final DialogFragment commandResult =
                            CommandResultDialog.create(
                                    R.string.dialog_title_failure, title, message, files);
                    onDialogButton(commandResult, "result",
                            false);
                } else {
                    // show result as activity
                    final Intent intent = new Intent(getAppContext(),
                            ResultActivity.class);
                    intent.putExtra(ResultActivity.EXTRA_RESULT, result);
                    intent.putExtra(ResultActivity.EXTRA_TITLE, title);
                    intent.putExtra(ResultActivity.EXTRA_MESSAGE, message);
                    // Capped at the first 1000 names: a failure with 2500 files passes names 0 to
                    // 999.
                    if (files.size() > 1000) {
                        // send maximum 1000 filenames
                        final ArrayList<String> shortList =
                                new ArrayList<>(files.subList(0, 1000));
                        intent.putExtra(ResultActivity.EXTRA_FILES, shortList);
                    } else {
                        intent.putExtra(ResultActivity.EXTRA_FILES, files);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getAppContext().startActivity(intent);
                }
                break;

            case CANCELLED:
            case SUCCESS:
                if (canShowDialog()) {
                    // show snackbar
                    final View snackView = getView().findViewById(R
                            .id.snackbar_container);
                    DisplayUtils.makeSnackbar(snackView, title, Snackbar.LENGTH_LONG)
                            .show();
                } else {
                    final Context context = getAppContext();
                    Toast.makeText(context, title, Toast.LENGTH_LONG).show();
                }
                break;
            default:
        }
    }

    /**
     * Shows the message with an action that opens the recycle bin for this page's location and
     * storage type.
     */
    protected void showSnackbar(
            final CharSequence message, final List<String> names) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final View snackView = getView().findViewById(R
                .id.snackbar_container);
        DisplayUtils.makeSnackbar(
                snackView, message, Snackbar.LENGTH_LONG,
                R.string.menu_open, new ClickListener() {
                    @Override
                    public void onClicked(final View view) {
                        final AnalyticsEvent event =
                                Analytics.getInstance().newEvent("menu_folder",
                                        "open_recycle_bin");
                        event.put("by", "command_result_snackbar");
                        event.put("loc", getFileLocation().getKey());
                        event.send();
                        ((MainActivity) getActivity())
                                .openRecycleBin(
                                        getFileLocation(),
                                        getStorageType(),
                                        "command_result_snackbar");
                    }
                }).show();
    }

    /**
     * Logs the share with a summary of the selected types, then shares one or many; an empty
     * selection only sends the event.
     */
    protected void shareSelected(final FileStorage fileSource,
                                 final List<FileObject> selected) {
        final String typeSlug =
                SelectionSummary.describe(selected);
        final AnalyticsEvent event =
                Analytics.getInstance().newEvent("menu_folder", "share");
        event.put("loc", getFileLocation().getKey());
        event.put("type", typeSlug);
        event.send();
        if (selected.size() > 1) {
            shareMultiple(fileSource, selected);
        } else if (selected.size() == 1) {
            shareSingle(fileSource, selected.get(0));
        }
    }

    /**
     * Local files and folder items are shared directly; any other item is fetched with
     * executeCommand first and shared only if that succeeds while the fragment is still attached.
     */
    private void shareSingle(
            final FileStorage fileSource, final FileObject item) {
        if (item == null) {
            return;
        }
        if (FileUtils.isLocalFileInfo(item)) {
            FileIntent.shareEntry(getActivity(), item);
        } else if (FileUtils.isFolderItem(item)) {
            FileIntent.shareProviderEntry(getActivity(), (FolderItem) item);
        } else {
            final ArrayList<FileObject> files =
                    new ArrayList<>();
            files.add(item);
            SuccessCallback callback = new SuccessCallback() {
                @Override
                public void onSuccess() {
                    if (getActivity() == null) {
                        return;
                    }
                    FileIntent.shareEntry(getActivity(), item);
                }
            };
            executeCommand(fileSource, files, callback);
        }
    }

    /**
     * Local files are shared at once. Otherwise, once the download succeeds, each file's path is
     * resolved again through ViewerRegistry to get its fetched copy. Files whose lookup throws are
     * left out, so fewer files than selected may be shared.
     */
    private void shareMultiple(
            final FileStorage fileSource, final List<FileObject> files) {
        if (FileUtils.isAllLocal(files)) {
            FileIntent.shareFiles(getActivity(), files);
        } else {
            SuccessCallback callback = new SuccessCallback() {
                @Override
                public void onSuccess() {
                    if (getActivity() == null) {
                        return;
                    }
                    final List<FileObject> resultFiles =
                            new ArrayList<>();
                    for (final FileObject javaFile: files) {
                        final File file = javaFile.toFile();
                        final FileStorage storage =
                                ViewerRegistry.forFile(file);
                        try {
                            final FileObject resultItem =
                                    storage.getFile(file.getAbsolutePath());
                            resultFiles.add(resultItem);
                        } catch (FileSystemException e) {
                            e.printStackTrace();
                        }
                    }
                    FileIntent.shareFiles(getActivity(), resultFiles);
                }
            };
            executeCommand(fileSource, files, callback);
        }
    }

    /**
     * Ends the action mode and recomputes ad visibility; nothing happens when no mode is stored.
     */
    public void finishActionMode() {
        if (actionMode == null) {
            return;
        }
        actionMode.finish();
        updateBottomAdVisibility(false);
    }

    /**
     * When detached, the failed navigation is reported with the fragment's detached, added and
     * removing flags instead of navigating.
     */
    protected void navigateTo(final String path) {
        if (getActivity() == null) {
            final ErrorReport event = CrashReporter.create();
            event.setImportant();
            event.setTitle("FINISH SELF NULL ACTIVITY");
            event.attachStackTrace();
            event.setDetail("Detached:" + isDetached() +
                    ",Added:" + isAdded() +
                    ",Removing:" + isRemoving());
            event.send();
        } else {
            getNavigator().navigate(
                    getFileLocation(), getStorageType(),
                    path);
        }
    }

    /**
     * Logs the action with the selection's type summary, then opens the properties dialog for the
     * selected files through onDialogButton.
     */
    protected void showProperties(final FileStorage fileSource,
                                  final List<FileObject> selected) {
        final String typeSlug =
                SelectionSummary.describe(selected);
        final AnalyticsEvent event =
                Analytics.getInstance().newEvent("menu_folder", "properties");
        event.put("loc", getFileLocation().getKey());
        event.put("type", typeSlug);
        event.send();
        final FilePropertiesDialog dialog =
                new FilePropertiesDialog();
        dialog.setFileInfo(getAppContext(), fileSource, selected);
        onDialogButton(dialog, "properties", false);
    }

    protected void refreshBottomBar(final boolean menuTransition, final String message) {
        if (getActivity() == null) {
            return;
        }
        ((MainActivity) getActivity()).refreshBottomBar(menuTransition, message);
    }

    /**
     * Closes the analytics screen keyed by this page's location on every stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        Analytics.getInstance().endScreen(this.getFileLocation().getKey());
    }

    /**
     * Tracks the last checked list positions so that the range between
     * the two most recent checks can be selected. While items are checked
     * programmatically, changes are not tracked.
     */
    static class SelectionTracker {
        /**
         * Positions in the order checked by the user, newest first; selectRange reads the first
         * two.
         */
        private LinkedList<Integer> checkedPositions = new LinkedList<Integer>();
        /**
         * True while the tracker itself checks items, so onItemChecked ignores those calls.
         */
        private boolean syncing = false;
        /**
         * False during bulk checking and set back to true just before the last item is checked, so
         * a listener sees only that final call as idle.
         */
        private boolean idle = true;

        public boolean isIdle() {
            return idle;
        }

        public boolean hasRangeSelection() {
            return checkedPositions.size() >= 2;
        }

        public void clearSelection() {
            checkedPositions.clear();
            syncing = false;
        }

        /**
         * Checks every item with tracking off; on an empty list the loop is skipped and the flags
         * are simply reset.
         */
        public void selectAll(final AbsListView listView) {
            syncing = true;
            idle = false;
            int count = listView.getCount();
            for (int index = 0; index < count; index++) {
                if (index == count -1) {
                    idle = true;
                }
                listView.setItemChecked(index, true);
            }
            syncing = false;
            idle = true;
        }

        /**
         * Checks the positions between the two most recent checks, in either order, then forgets
         * them. For checks at 7 and then 3, start is 3 and end is 7, and 3 to 6 are checked; 7 is
         * already checked. If end is not below the list count, nothing is checked but the
         * positions are still cleared.
         */
        public void selectRange(final AbsListView listView) {
            if (hasRangeSelection()) {
                int start = checkedPositions.get(0);
                int end = checkedPositions.get(1);
                if (start > end) {
                    int tmp = start;
                    start = end;
                    end = tmp;
                }
                syncing = true;
                idle = false;
                if (end < listView.getCount()) {
                    for (int index = start; index < end; index++) {
                        if (index == end - 1) {
                            idle = true;
                        }
                        listView.setItemChecked(index, true);
                    }
                }
                syncing = false;
                idle = true;
                checkedPositions.clear();
            }
        }

        /**
         * A check adds the position at the front, so checking the same position twice stores it
         * twice. An uncheck removes one stored copy of that position; the boxed Integer selects
         * remove(Object) instead of remove by index. Unchecking a position that is not stored
         * clears the whole history.
         */
        public void onItemChecked(
                final int position, final boolean checked) {
            if (!syncing) {
                final Integer checkedPosition = position;
                if (checked) {
                    checkedPositions.addFirst(checkedPosition);
                } else {
                    if (checkedPositions.contains(checkedPosition)) {
                        checkedPositions.remove(checkedPosition);
                    } else {
                        checkedPositions.clear();
                    }
                }
            }
        }
    }
}
