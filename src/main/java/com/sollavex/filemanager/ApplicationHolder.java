/*
 * Holds the process-wide singleton that starts the app's subsystems once and keeps app-level
 * state. initInstance creates the instance under a shared lock and runs setUpComponents, which
 * starts logging, licensing, session, ads, theme, analytics and the network and storage monitors.
 * setUpComponents also registers a package-change receiver and activity lifecycle callbacks.
 * initialize is a fallback path that builds the instance from any context and always files a crash
 * report. Other code reads the instance through getInstance, asks for the foreground state, and
 * adds listeners that package broadcasts fan out to.
 */
package com.sollavex.filemanager;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.sollavex.filemanager.intents.FileIntent;
import com.sollavex.filemanager.appinfo.AppCache;
import com.sollavex.filemanager.ads.GdprConsentHelper;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.billing.LicenseManager;
import com.sollavex.filemanager.util.LocalBroadcaster;
import com.sollavex.filemanager.util.StartupTasks;
import com.sollavex.filemanager.user.AdsConfig;
import com.sollavex.filemanager.user.AppSession;
import com.sollavex.filemanager.user.SettingsStore;
import com.sollavex.filemanager.listener.PackageChangeListener;
import com.sollavex.filemanager.network.NetworkMonitor;
import com.sollavex.filemanager.receiver.StorageCheckReceiver;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ApplicationHolder {
    /**
     * Written only inside initInstance while holding lock, and null until the first call there.
     */
    static ApplicationHolder instance;
    static final Object lock = new Object();
    /**
     * Set by markOnCreateCalled, including from initialize when it builds the instance itself;
     * nothing here resets it.
     */
    static boolean onCreateCalled;
    private Context appContext;

    /**
     * Net count of resumes minus pauses across all activities. One activity pauses before the next
     * resumes, so moving from A to B goes 1, 0, 1.
     */
    private final AtomicInteger foregroundCount = new AtomicInteger(0);
    /**
     * Kept in registration order, and both duplicates and null entries are allowed.
     */
    private List<PackageChangeListener> listeners = new ArrayList<PackageChangeListener>();

    public ApplicationHolder(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Does nothing once an instance exists. Otherwise it sets up the reporter, builds the instance
     * from the application context when there is one, and marks onCreate as called. A report is
     * sent in every other case: an event with the context flag and class name ("none" without an
     * application context) for a non-null context, or a message for a null one.
     */
    public static void initialize(Context context) {
        if (!ApplicationHolder.isInitialized()) {
            ApplicationReporter.init(context);
            if (context != null) {
                Context app = context.getApplicationContext();
                boolean getApplicationContextNull = (app != null);
                String className = "none";
                if (getApplicationContextNull) {
                    className = app.getClass().getSimpleName();
                    ApplicationHolder.initInstance(app);
                    ApplicationHolder.markOnCreateCalled();
                }
                ErrorReport report = CrashReporter.create();
                report.important();
                report.event("!!Application onCreate was not called");
                report.extra("getApplicationContext:" + getApplicationContextNull + ", className:" + className);
                report.withStack();
                report.send();
            } else {
                ErrorReport report = CrashReporter.create();
                report.important();
                report.message("!Check application null context");
                report.withStack();
                report.send();
            }
        }
    }

    /**
     * Never creates the instance. When it is missing, this sends a report and returns null, so
     * callers must initialize first or handle null.
     */
    public static ApplicationHolder getInstance() {
        if (ApplicationHolder.instance == null) {
            ApplicationReporter.init(null);
            ErrorReport report = CrashReporter.create();
            report.message("ApplicationHolder not initialized");
            report.withStack();
            report.send();
        }
        return ApplicationHolder.instance;
    }

    public static boolean isOnCreateCalled() {
        return ApplicationHolder.onCreateCalled;
    }

    public static void initInstance(Context context) {
        // The null check and the whole setup both run under lock. isInitialized on another thread
        // therefore waits until setup finishes, and a second caller finds the instance and skips
        // setup.
        synchronized (lock) {
            if (ApplicationHolder.instance == null) {
                ApplicationReporter.init(context);
                ApplicationHolder.instance = new ApplicationHolder(context);
                ApplicationHolder.instance.setUpComponents();
            }
        }
    }

    /**
     * Runs once per instance, in this fixed order. The cast passed to registerActivityCallbacks
     * requires the application context to be an Application.
     */
    private void setUpComponents() {
        AppLogger.initLogging();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        LocalBroadcaster.init(appContext);
        LicenseManager.init(appContext);
        AppSession.init(appContext);
        StartupTasks.run();
        AdsConfig.getInstance().initRemoteConfig(appContext);
        GdprConsentHelper.getInstance().init(appContext);
        AppCompatDelegate.setDefaultNightMode(SettingsStore.getNightMode(appContext));
        LocalManager.initialize(appContext);
        Analytics.getInstance().init(appContext);
        registerPackageReceiver(appContext);
        registerActivityCallbacks((Application) appContext);
        NetworkMonitor.getInstance().register(appContext);
        StorageCheckReceiver.register(appContext);
    }

    public static boolean isInitialized() {
        synchronized (lock) {
            return ApplicationHolder.instance != null;
        }
    }

    public static void markOnCreateCalled() {
        ApplicationHolder.onCreateCalled = true;
    }

    private void registerActivityCallbacks(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {
                foregroundCount.decrementAndGet();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Paired with the decrement in onActivityPaused, and read through
                // hasForegroundActivity.
                foregroundCount.incrementAndGet();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}
        });
    }

    private void registerPackageReceiver(Context context) {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // getAction must be non-null or equals throws. The app cache and plugin cache are
                // refreshed before any listener is called.
                if (action.equals(Intent.ACTION_PACKAGE_ADDED) ||
                    action.equals(Intent.ACTION_PACKAGE_REPLACED) ||
                    action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    AppCache.getInstance(appContext).onPackageChanged(intent);
                    FileIntent.resetPluginCache();
                    if (listeners != null && listeners.size() > 0) {
                        for (PackageChangeListener listener : listeners) {
                            if (listener != null)
                                listener.onPackageChanged(action);
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry package: data URIs, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Recreates the list if it is null. A listener added twice is called twice per broadcast.
     */
    public void addListener(PackageChangeListener listener) {
        if (listeners == null)
            listeners = new ArrayList<>();
        listeners.add(listener);
    }

    public Context getAppContext() {
        return appContext;
    }

    /** Returns true if any activity in this process is currently in the foreground (resumed). */
    public boolean hasForegroundActivity() {
        return foregroundCount.get() > 0;
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice stays
     * registered once.
     */
    public void removeListener(PackageChangeListener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }
}
