package com.sollavex.filemanager;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

/**
 * Finds an attached USB mass-storage device (interface class 8, SCSI transparent subclass 6,
 * bulk-only protocol 80) through the UsbManager. The last device found is kept until reset or
 * refresh looks again.
 */
public class UsbDetector {
    private static UsbDetector instance;

    private UsbDevice device;
    private boolean scanned;
    private Context appContext;

    public static synchronized UsbDetector getInstance() {
        if (instance == null) {
            instance = new UsbDetector();
        }
        return instance;
    }

    /**
     * Returns the mass-storage device, scanning the device list when none was scanned since the
     * last reset. Null when no such device is attached.
     */
    public synchronized UsbDevice findDevice(Context context) {
        appContext = context.getApplicationContext();
        if (!scanned || device == null) {
            device = scan(context);
            scanned = true;
        }
        return device;
    }

    public boolean hasPermission(Context context, UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null || device == null) {
            return false;
        }
        return manager.hasPermission(device);
    }

    /**
     * Forgets the device found before, so the next findDevice looks again.
     */
    public synchronized void reset() {
        device = null;
        scanned = false;
    }

    /**
     * Scans the device list again now.
     */
    public synchronized void refresh() {
        Context context = appContext;
        if (context == null && ApplicationHolder.isInitialized()) {
            context = ApplicationHolder.getInstance().getAppContext();
        }
        if (context == null) {
            reset();
            return;
        }
        device = scan(context);
        scanned = true;
    }

    /**
     * True when the last scan found a mass-storage device.
     */
    public synchronized boolean isAttached() {
        return device != null;
    }

    private static UsbDevice scan(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return null;
        }
        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        if (devices == null) {
            return null;
        }
        for (UsbDevice d : devices.values()) {
            if (isMassStorage(d)) {
                return d;
            }
        }
        return null;
    }

    private static boolean isMassStorage(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface intf = d.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
                    && intf.getInterfaceSubclass() == 6
                    && intf.getInterfaceProtocol() == 80) {
                return true;
            }
        }
        return false;
    }
}
