/*
 * Answers whether any decoder on the device lists a given MIME type. It scans the regular codec
 * list at most once per type and keeps each answer in a map guarded by the class lock, since
 * isSupported is static synchronized.
 */
package com.sollavex.filemanager.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.HashMap;
import java.util.Map;

/** Whether the platform has a decoder for a MIME type (answers are remembered). */
public final class CodecSupport {
    private static final Map<String, Boolean> cache = new HashMap<>();

    private CodecSupport() {
    }

    public static synchronized boolean isSupported(String mimeType) {
        Boolean known = cache.get(mimeType);
        if (known != null) {
            return known;
        }
        boolean found = false;
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    // Types are compared ignoring case; a null mimeType matches nothing and is
                    // cached as false.
                    if (type.equalsIgnoreCase(mimeType)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        } catch (RuntimeException e) {
            // A failed codec query counts as unsupported, and that answer is cached too, so the
            // list is not queried again for that type.
            found = false;
        }
        cache.put(mimeType, found);
        return found;
    }
}
