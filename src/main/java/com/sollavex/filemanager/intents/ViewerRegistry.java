/*
 * Keeps one FileStorage per StorageRoot in a static map. On first use it creates the storage's
 * file-system handler by reflection from the location's handler class. The archive helpers fetch
 * or create the storage for an archive root, then open the given archive through its
 * ArchiveSessionImpl. forPath and forFile resolve a local path to its storage root first. release
 * drops an archive viewer's entry, so the next lookup builds a fresh handler.
 */
package com.sollavex.filemanager.intents;

import android.content.Context;
import android.net.Uri;

import com.sollavex.filemanager.ApplicationHolder;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.cache.LocalManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ViewerRegistry {
    private static Map<StorageRoot, FileStorage> viewers = new HashMap<>();
    private static Context appContext;

    public static FileStorage open(StorageRoot archiveRoot, Uri uri, LocalFileInfo info, int failOption) {
        FileStorage viewer = ViewerRegistry.getOrCreate(archiveRoot);
        // Expects the root's handler to be an ArchiveSessionImpl. Any other handler type fails the
        // cast.
        ArchiveSessionImpl session = (ArchiveSessionImpl) viewer.getFileSystem();

        session.openArchive(uri, info, failOption);
        return viewer;
    }

    public static FileStorage openWithType(StorageRoot archiveRoot, Uri uri, String archivePath,
                                           int type, int failOption) {
        FileStorage viewer = ViewerRegistry.getOrCreate(archiveRoot);
        ArchiveSessionImpl session = (ArchiveSessionImpl) viewer.getFileSystem();

        session.openArchiveWithType(uri, archivePath, type, failOption);
        return viewer;
    }

    public static Context getContext() {
        // The application context is fetched once and then reused for every handler created
        // afterwards.
        if (appContext == null) {
            appContext = ApplicationHolder.getInstance().getAppContext();
        }

        return appContext;
    }

    public static FileStorage getByType(StorageLocation type, int id) {
        StorageRoot root = StorageRoot.of(type, id);
        return getOrCreate(root);
    }

    public static FileStorage getOrCreate(StorageRoot root) {
        FileStorage viewer = viewers.get(root);
        StorageLocation type = root.getLocation();

        if (viewer == null) {
            AbstractFileSystem handler = null;

            // The handler class needs an accessible no-argument constructor. init must run before
            // the handler is wrapped. Reflection failures are only printed, and then lead to the
            // RuntimeException below.
            Class<?> handlerClass = type.getHandlerClass();
            if (handlerClass != null) {
                try {
                    handler = (AbstractFileSystem) handlerClass.newInstance();
                    handler.init(getContext(), root);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }

            if (handler != null) {
                viewer = new FileStorage(getContext(), handler);
                // Later calls with an equal root, as judged by StorageRoot's equals and hashCode,
                // return this same instance.
                viewers.put(root, viewer);
            } else {
                throw new RuntimeException("Not reachable : Not supported location");
            }
        }

        return viewer;
    }

    public static FileStorage forFile(File file) {
        return forPath(file.getAbsolutePath());
    }

    public static FileStorage forPath(String path) {
        // A path that isn't normalized is reported to the crash reporter with the path as detail.
        // It then resolves to main storage instead of failing.
        if (!PathUtils.isNormalizedPath(path)) {
            com.socialnmobile.commons.reporter.ErrorReport c = com.socialnmobile.commons.reporter.CrashReporter.newReport();
            c.setTitle("GLFONNP");
            c.begin();
            c.setDetail(path);
            c.send();
            return getOrCreate(StorageRoot.mainStorage);
        }

        return getOrCreate(LocalManager.getInstance().findLocation(path));
    }

    public static void release(StorageLocation type, int id) {
        // Only archive viewer entries may be released. Other storages stay cached for the life of
        // the process.
        com.sollavex.filemanager.util.Preconditions.assertTrue(type == StorageLocation.ARCHIVE_VIEWER);
        StorageRoot root = StorageRoot.of(type, id);
        viewers.remove(root);
    }

}
