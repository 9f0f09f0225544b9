/*
 * Simulates plugging a mass-storage USB device into the main activity under Robolectric and checks
 * the permission handshake before the USB page shows. The device has one interface of mass-storage
 * class; it is added to the shadow UsbManager without permission and announced with the attach
 * broadcast. After its tile is clicked there must be a receiver registered for PERMISSION and no
 * UsbLister. Granting in the shadow and sending PERMISSION must then open a UsbLister at "/" with
 * an empty list, and the receiver must be gone.
 */
package com.sollavex.filemanager.device;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.AbsListView;
import android.widget.GridView;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.activity.MainActivity;
import com.sollavex.filemanager.fragment.UsbLister;
import com.sollavex.filemanager.intents.StorageRoot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A USB mass-storage device attached in host mode: its tile on home asks for the device
 * permission, and once the user grants it the USB page opens and lists the device's root.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbStorageTest {

    /**
     * waitingForPermission looks for a receiver on this action, and the test sends it with the
     * granted extra.
     */
    static final String PERMISSION = "com.filemanager.action.USB_PERMISSION";

    private MainActivity activity;

    @Test
    public void tileAsksPermissionThenPageListsDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();

        // the user plugs the device in; the app looks again after giving the system time to mount
        UsbDevice device = massStorageDevice();
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Advances the main looper's clock by six seconds, so work posted with a delay when the
        // device is attached gets to run.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        GridView grid = activity.findViewById(R.id.grid);
        waitFor(() -> tile(grid) >= 0);
        grid.performItemClick(null, tile(grid), 0);
        idle();

        // the permission is asked: the page waits for the answer
        assertTrue(waitingForPermission(app));
        // While the answer is pending, the current page is not the USB lister.
        assertFalse(activity.getCurrentFragment() instanceof UsbLister);

        // the user grants it
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitFor(() -> activity.getCurrentFragment() instanceof UsbLister
                && ((UsbLister) activity.getCurrentFragment()).getCurrentFolder() != null);
        UsbLister page = (UsbLister) activity.getCurrentFragment();
        assertEquals("/", page.getCurrentFolder().getPath());
        AbsListView list = page.getView().findViewById(R.id.list);
        // The built device exposes no endpoints, and its root lists no entries.
        assertEquals(0, list.getCount());
        assertFalse(waitingForPermission(app));
    }

    /**
     * UsbInterface and UsbDevice.Builder are reached through ReflectionHelpers; the interface's
     * class is USB_CLASS_MASS_STORAGE and the device has a single configuration holding it.
     */
    private static UsbDevice massStorageDevice() {
        UsbInterface bulkOnly = ReflectionHelpers.callConstructor(UsbInterface.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "Mass Storage"),
                ClassParameter.from(int.class, UsbConstants.USB_CLASS_MASS_STORAGE),
                ClassParameter.from(int.class, 6), ClassParameter.from(int.class, 80));
        bulkOnly.setEndpoints(new Parcelable[0]);
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 100);
        config.setInterfaces(new Parcelable[]{bulkOnly});
        Object builder = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(), "android.hardware.usb.UsbDevice$Builder"),
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, 0x0781),
                ClassParameter.from(int.class, 0x5567), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "SanDisk"), ClassParameter.from(String.class, "Cruzer"),
                ClassParameter.from(String.class, "1.00"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{config}),
                ClassParameter.from(String.class, "0001"), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
        Class<?> reader = ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(),
                "android.hardware.usb.IUsbSerialReader");
        // build takes a serial reader; a Robolectric null proxy, whose methods return null or
        // default values, fills that argument.
        return ReflectionHelpers.callInstanceMethod(builder, "build",
                ClassParameter.from(reader, ReflectionHelpers.createNullProxy(reader)));
    }

    /**
     * True while any registered receiver's filter has PERMISSION; the test expects one after the
     * tile click and none after the grant.
     */
    private static boolean waitingForPermission(Application app) {
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(PERMISSION)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index of the first grid item whose StorageRoot location is USBSTORAGE, or -1.
     */
    private static int tile(GridView grid) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (((StorageRoot) grid.getItemAtPosition(i)).getLocation() == StorageLocation.USBSTORAGE) {
                return i;
            }
        }
        return -1;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Checks before each round, at most 200 rounds of idle and a 20 ms sleep, then asserts once
     * more with no message.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }
}
