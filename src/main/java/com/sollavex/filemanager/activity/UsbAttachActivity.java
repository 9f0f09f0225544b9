/*
 * Opens the main activity when a USB device is attached, unless USB is disabled or the device
 * booted less than five minutes ago; it always finishes without a UI.
 */
package com.sollavex.filemanager.activity;

import android.os.Bundle;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import com.sollavex.filemanager.storage.DeviceCapabilities;
import com.sollavex.filemanager.intents.FileIntent;

public class UsbAttachActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 5 * 60 * 1000 is 300000 ms; elapsedRealtime counts from boot, including time asleep.
        if (!DeviceCapabilities.isUsbDisabled() && SystemClock.elapsedRealtime() >= 5 * 60 * 1000) {
            FileIntent.startMainActivity(this);
            finish();
        } else {
            finish();
        }
    }
}
