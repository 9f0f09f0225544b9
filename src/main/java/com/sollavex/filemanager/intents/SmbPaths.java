package com.sollavex.filemanager.intents;

import jcifs.smb.SmbFile;

/**
 * Turns a jcifs SmbFile back into the helper's item path: the URL path without the server part
 * and without a folder's trailing "/", so "smb://nas/share/dir/" gives "/share/dir".
 */
public class SmbPaths {

    public static String pathOf(SmbFileHelper helper, SmbFile file) {
        String path = file.getURL().getPath();
        if (path == null || path.isEmpty()) {
            return "/";
        }
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }
}
