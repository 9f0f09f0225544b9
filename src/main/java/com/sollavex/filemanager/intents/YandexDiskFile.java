package com.sollavex.filemanager.intents;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Yandex Disk entry: a resource of the disk's REST API (name, type "dir"/"file", size, modified,
 * mime_type), or the path alone for a missing one ("/" is the disk's root and always a folder).
 */
public class YandexDiskFile extends FileObject {
    final String path;
    final JSONObject resource;

    YandexDiskFile(YandexDiskHandler fs, String path, JSONObject resource) {
        super(fs);
        this.path = path;
        this.resource = resource;
    }

    @Override
    public String getName() {
        return PathUtils.getFileName(path);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public boolean isDirectory() {
        return "/".equals(path) || resource != null && "dir".equals(resource.optString("type"));
    }

    @Override
    public boolean isHidden() {
        return getName().startsWith(".");
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public boolean exists() {
        return "/".equals(path) || resource != null;
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public long getSize() {
        return resource == null ? 0 : resource.optLong("size");
    }

    @Override
    public long getLastModified() {
        String modified = resource == null ? "" : resource.optString("modified");
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(modified).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    @Override
    public int countChildren(boolean showHidden) {
        return isDirectory() ? getDefaultChildCount() : -2;
    }

    @Override
    public String getMimeType() {
        String mime = resource == null ? "" : resource.optString("mime_type");
        return mime.isEmpty() ? FileUtils.resolveMime(this, "application/octet-stream") : mime;
    }

    @Override
    public String getId() {
        return path;
    }
}
