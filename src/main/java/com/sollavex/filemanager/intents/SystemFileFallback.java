package com.sollavex.filemanager.intents;

import java.util.List;

/**
 * Answers about system files that java.io cannot see (it reports them missing, empty or
 * unreadable) by asking the shell, which runs with other rights on some devices.
 */
public class SystemFileFallback {

    private SystemFileFallback() {
    }

    public static boolean existsFallback(String path) {
        return RootAccess.run(false, "[ -e " + RootAccess.quote(path) + " ]");
    }

    public static boolean isDirectoryFallback(String path) {
        return RootAccess.run(false, "[ -d " + RootAccess.quote(path) + " ]");
    }

    /** The size in bytes, 0 when unknown. */
    public static long sizeFallback(String path) {
        return statNumber("%s", path);
    }

    /** The modification time in milliseconds, 0 when unknown. */
    public static long lastModifiedFallback(String path) {
        return statNumber("%Y", path) * 1000L;
    }

    /**
     * Counts the entries of the folder: with skipRecycle only recycle-bin names are left out,
     * otherwise every dot name. -1 when the folder cannot be listed.
     */
    public static int countChildrenFallback(String path, boolean skipRecycle) {
        List<String> names = RootAccess.runForLines(false, "ls -a " + RootAccess.quote(path));
        if (names == null) {
            return -1;
        }
        int count = 0;
        for (String name : names) {
            if (name.isEmpty() || PathUtils.isDotOrDotDot(name)) {
                continue;
            }
            if (skipRecycle ? RecycleBinFileSystem.isRecycleBinName(name) : name.startsWith(".")) {
                continue;
            }
            count++;
        }
        return count;
    }

    private static long statNumber(String format, String path) {
        List<String> lines = RootAccess.runForLines(false, "stat -c " + format + " " + RootAccess.quote(path));
        if (lines == null || lines.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(lines.get(0).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
