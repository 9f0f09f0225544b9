package com.sollavex.filemanager.listener;

/** Told when an app package is added, removed or replaced, with the broadcast's action. */
public interface PackageChangeListener {
    void onPackageChanged(String packageName);
}
