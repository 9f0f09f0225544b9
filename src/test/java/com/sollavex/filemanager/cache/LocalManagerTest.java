/*
 * Checks how LocalManager sees Robolectric's emulated shared storage and the absent SD card,
 * covering root paths, mount state, mapping a path to its storage, and the used ratio. It also
 * verifies that system media unmount and mount broadcasts flip main storage's availability. Each
 * change must be re-announced on LocalBroadcaster with the ids of the changed storages.
 */
package com.sollavex.filemanager.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.intents.StorageRoot;
import com.sollavex.filemanager.util.LocalBroadcaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The storage states the home screen's tiles and the drawer show. */
@RunWith(RobolectricTestRunner.class)
public class LocalManagerTest {

    @Test
    public void mountedSharedStorageIsMainStorageAndNoCardIsNoDevice() {
        LocalManager manager = LocalManager.getInstance();
        // LocalManager and StorageRoot must both report this Environment root as main storage.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();

        assertEquals(root, manager.getPrimaryPath());
        assertEquals(root, StorageRoot.mainStorage.getRootPath());
        assertTrue(manager.isAvailable(StorageRoot.mainStorage));
        assertTrue(StorageLocation.isMounted(StorageRoot.mainStorage, true));
        assertFalse(manager.isPrimaryReadOnly());

        // The test environment has no SD card, so its state is NO_DEVICE and every availability
        // check is false.
        assertEquals(StorageState.NO_DEVICE, manager.getStatus(StorageRoot.sdCard));
        assertFalse(manager.isSdCardAvailable());
        assertFalse(manager.isSdCardPresent());
        assertFalse(StorageLocation.isMounted(StorageRoot.sdCard, true));

        // A path under the root resolves to main storage, while /system resolves to the system
        // root.
        assertSame(StorageRoot.mainStorage, manager.findLocation(root + "/DCIM/a.jpg"));
        assertSame(StorageRoot.system, manager.findLocation("/system/etc"));
        float used = manager.getUsedRatio(StorageRoot.mainStorage);
        File f = new File(root);
        // Expected value is used bytes over total as a percent: total 1000 and usable 250 give 75.
        // A one-point tolerance allows for the space changing between the two reads.
        assertEquals(100f * (f.getTotalSpace() - f.getUsableSpace()) / f.getTotalSpace(), used, 1f);
    }

    @Test
    public void unmountAndMountOfSharedStorageAreBroadcast() {
        Context app = RuntimeEnvironment.getApplication();
        LocalManager manager = LocalManager.getInstance();
        File root = Environment.getExternalStorageDirectory();
        // Each local broadcast appends its CHANGED_STORAGES list, so the size of changes counts
        // the broadcasts.
        final List<ArrayList<String>> changes = new ArrayList<>();
        LocalBroadcaster.getInstance().register("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED",
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        changes.add(intent.getStringArrayListExtra("CHANGED_STORAGES"));
                    }
                });

        // The shadow state is changed before broadcasting, so the storage state reads as unmounted
        // when the broadcast is handled.
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_UNMOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(root)));
        // Idling the main looper delivers the system broadcast and the local broadcast that
        // follows it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isAvailable(StorageRoot.mainStorage));
        // Exactly one change broadcast so far, naming main storage by its id "main#0".
        assertEquals(List.of(List.of("main#0")), changes);

        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isAvailable(StorageRoot.mainStorage));
        // Remounting produces a second change broadcast.
        assertEquals(2, changes.size());
    }
}
