/*
 * Provides static factories that map a StorageLocation to the singleton handler for a cloud
 * service or a server protocol. It also provides helpers that merge every handler's saved accounts
 * into one list. Subclasses supply the per-provider account operations. newAccountKey is built on
 * listAccounts to choose the next free account index.
 */
package com.sollavex.filemanager.intents;

import android.content.Context;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.cache.LocationItem;

import java.util.ArrayList;
import java.util.List;

abstract public class StorageProviders {
    static public StorageProviders createCloudProvider(
            Context c, StorageLocation loc) {
        // Returns null for any location outside the five cloud kinds, so callers must check the
        // result.
        if (loc == StorageLocation.DROPBOX) {
            return DropboxHandler.getInstance(c);
        }
        if (loc == StorageLocation.GOOGLEDRIVE) {
            return GoogleDriveHandler.getInstance(c);
        }
        if (loc == StorageLocation.ONEDRIVE) {
            return CloudContext.getInstance(c);
        }
        if (loc == StorageLocation.YANDEX) {
            return YandexDiskHandler.getInstance(c);
        }
        if (loc == StorageLocation.BOX) {
            return BoxHandler.getInstance(c);
        }
        return null;
    }

    static public List<LocationItem> listCloudAccounts(Context c) {
        List<LocationItem> locs = new ArrayList<LocationItem>();
        locs.addAll(DropboxHandler.getInstance(c).listAccounts());
        locs.addAll(GoogleDriveHandler.getInstance(c).listAccounts());
        locs.addAll(CloudContext.getInstance(c).listAccounts());
        // Box accounts are listed only when the setting is enabled, but createCloudProvider
        // returns the Box handler either way.
        if(AppSettings.isBoxEnabled()) {
            locs.addAll(BoxHandler.getInstance(c).listAccounts());
        }
        locs.addAll(YandexDiskHandler.getInstance(c).listAccounts());
        return locs;
    }

    static public AccountStoreBase createServerProvider(
            Context c, StorageLocation loc) {
        if (loc == StorageLocation.FTP) {
            return FtpHandler.getInstance(c);
        }
        if (loc == StorageLocation.SFTP) {
            return SftpFileHelper.getInstance(c);
        }
        if (loc == StorageLocation.SMB) {
            return SmbFileHelper.getInstance(c);
        }
        if (loc == StorageLocation.WEBDAV) {
            return WebDavFileSystem.getInstance(c);
        }
        return null;
    }

    static public List<LocationItem> listServerAccounts(Context c) {
        List<LocationItem> locs = new ArrayList<LocationItem>();
        // The merged list is ordered by provider: FTP, then SFTP, SMB and WebDAV.
        locs.addAll(FtpHandler.getInstance(c).listAccounts());
        locs.addAll(SftpFileHelper.getInstance(c).listAccounts());
        locs.addAll(SmbFileHelper.getInstance(c).listAccounts());
        locs.addAll(WebDavFileSystem.getInstance(c).listAccounts());
        return locs;
    }

    /** Every saved account of this provider, in index order. */
    abstract public List<LocationItem> listAccounts();

    abstract public LocationItem getAccount(int id);

    abstract public void remove(int id);

    /** The index a new account gets: one past the highest one in use. */
    public int newAccountKey() {
        // Example: with indices 0 and 3 in use, the result is 4. With no accounts it is 0. Gaps
        // such as 1 and 2 are not reused.
        int key = 0;
        for (LocationItem account : listAccounts()) {
            key = Math.max(key, account.getVolume().getIndex() + 1);
        }
        return key;
    }

    abstract public void rename(int id, String name);
}
