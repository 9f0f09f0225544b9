package com.sollavex.filemanager.intents;

import android.content.Context;

import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.storage.AppSettings;
import com.sollavex.filemanager.storage.StorageAccount;

import java.util.ArrayList;
import java.util.List;

abstract public class StorageProviders {
    static public StorageProviders createCloudProvider(
            Context c, StorageLocation loc) {
        // Returns null for any location that is not one of the five cloud providers. ONEDRIVE is
        // served by CloudContext.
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

    static public List<StorageAccount> listCloudAccounts(Context c) {
        List<StorageAccount> locs = new ArrayList<StorageAccount>();
        locs.addAll(DropboxHandler.getInstance(c).listAccounts());
        locs.addAll(GoogleDriveHandler.getInstance(c).listAccounts());
        locs.addAll(CloudContext.getInstance(c).listAccounts());
        // Box accounts are listed only when Box is enabled, although createCloudProvider returns
        // the Box handler regardless. Accounts are listed per provider in this fixed order.
        if(AppSettings.isBoxEnabled()) {
            locs.addAll(BoxHandler.getInstance(c).listAccounts());
        }
        locs.addAll(YandexDiskHandler.getInstance(c).listAccounts());
        return locs;
    }

    static public RemoteFileSystem createServerProvider(
            Context c, StorageLocation loc) {
        // Returns null for any location other than FTP, SFTP, SMB or WebDAV.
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

    static public List<StorageAccount> listServerAccounts(Context c) {
        List<StorageAccount> locs = new ArrayList<StorageAccount>();
        // Accounts come out grouped by protocol in this fixed order: FTP, SFTP, SMB, then WebDAV.
        locs.addAll(FtpHandler.getInstance(c).listAccounts());
        locs.addAll(SftpFileHelper.getInstance(c).listAccounts());
        locs.addAll(SmbFileHelper.getInstance(c).listAccounts());
        locs.addAll(WebDavFileSystem.getInstance(c).listAccounts());
        return locs;
    }

    abstract public StorageAccount getAccount(int id);

    abstract public void remove(int id);

    abstract public void rename(int id, String name);
}
