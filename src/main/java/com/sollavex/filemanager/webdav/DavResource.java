package com.sollavex.filemanager.webdav;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * One &lt;response&gt; of a PROPFIND answer. Properties outside the standard DAV set are kept by
 * local name in getCustomProps().
 */
public class DavResource {
    private final String href;
    private final long contentLength;
    private final Date modified;
    private final boolean directory;
    private final String contentType;
    private final Map<String, String> customProps;

    DavResource(String href, long contentLength, Date modified, boolean directory, String contentType,
                Map<String, String> customProps) {
        this.href = href;
        this.contentLength = contentLength;
        this.modified = modified;
        this.directory = directory;
        this.contentType = contentType;
        this.customProps = customProps == null ? Collections.<String, String>emptyMap() : customProps;
    }

    /** The href as the server sent it (a path or a full URL, percent-encoded). */
    public String getHref() {
        return href;
    }

    /** getcontentlength, 0 when the server sent none (folders). */
    public long getContentLength() {
        return contentLength;
    }

    /** getlastmodified, or null. */
    public Date getModified() {
        return modified;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getContentType() {
        return contentType;
    }

    public Map<String, String> getCustomProps() {
        return customProps;
    }

    /** Custom property "visible" (1 = shown), or null when not sent. */
    public String getVisibleFlag() {
        return customProps.get("visible");
    }

    /** Custom property "favorite" (1 = marked), or null when not sent. */
    public String getFavoriteFlag() {
        return customProps.get("favorite");
    }

    /** Custom property "isreadonly" ("true" = read-only), or null when not sent. */
    public String getReadOnlyFlag() {
        return customProps.get("isreadonly");
    }
}
