package com.sollavex.filemanager.intents;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * File work on the system location that the app user may not do, run as shell commands: through
 * "su" in root mode, through the plain shell for the read fallback. Every method answers
 * false / null when the command cannot be run or fails.
 */
public class RootAccess {

    private RootAccess() {
    }

    /** Single-quotes s for the shell. */
    static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static Process start(boolean root, String command) throws IOException {
        if (root) {
            return new ProcessBuilder("su", "-c", command).redirectErrorStream(false).start();
        }
        return new ProcessBuilder("sh", "-c", command).redirectErrorStream(false).start();
    }

    /** Runs command and answers whether it exited with 0. */
    static boolean run(boolean root, String command) {
        try {
            Process p = start(root, command);
            p.getOutputStream().close();
            drain(p.getInputStream());
            return p.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Runs command and answers its output lines, or null when it failed. */
    static List<String> runForLines(boolean root, String command) {
        try {
            Process p = start(root, command);
            p.getOutputStream().close();
            List<String> lines = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } finally {
                reader.close();
            }
            return p.waitFor() == 0 ? lines : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        try {
            while (in.read(buffer) >= 0) {
                // discard
            }
        } finally {
            in.close();
        }
    }

    public static ArrayList<LocalFileInfo> listRootChildren(LocalFileHelper helper, StorageRoot root, String path) {
        List<String> names = runForLines(true, "ls -a " + quote(path));
        if (names == null) {
            return null;
        }
        ArrayList<LocalFileInfo> result = new ArrayList<>();
        for (String name : names) {
            if (name.isEmpty() || PathUtils.isDotOrDotDot(name)) {
                continue;
            }
            result.add(new LocalFileInfo(helper, new File(path, name), root));
        }
        return result;
    }

    public static boolean mkdirRoot(String path) {
        return run(true, "mkdir " + quote(path));
    }

    public static boolean createFileRoot(String path) {
        return run(true, "touch " + quote(path));
    }

    public static boolean deleteRoot(String path) {
        return run(true, "rm -f " + quote(path) + " || rmdir " + quote(path));
    }

    /** Renames src to dst; with overwrite false an existing dst is kept and the rename fails. */
    public static boolean renameRoot(String src, String dst, boolean overwrite) {
        if (!overwrite) {
            return run(true, "[ ! -e " + quote(dst) + " ] && mv " + quote(src) + " " + quote(dst));
        }
        return run(true, "mv -f " + quote(src) + " " + quote(dst));
    }

    public static boolean setRootLastModified(String path, long time) {
        // touch -d takes "@seconds" in toybox and coreutils.
        return run(true, "touch -d @" + (time / 1000) + " " + quote(path));
    }

    /**
     * Makes the file (created if missing) writable for everyone through root, opens it, then
     * puts its former mode back.
     */
    public static FileOutputStream openRootOutput(FileObject file, boolean append) {
        String path = file.getPath();
        if (!run(true, "touch " + quote(path))) {
            return null;
        }
        List<String> mode = runForLines(true, "stat -c %a " + quote(path));
        if (!run(true, "chmod 666 " + quote(path))) {
            return null;
        }
        try {
            return new FileOutputStream(path, append);
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            if (mode != null && !mode.isEmpty()) {
                run(true, "chmod " + quote(mode.get(0).trim()) + " " + quote(path));
            }
        }
    }

    /** Reads the file through "su cat", skipping offset bytes. */
    public static InputStream openRootInput(FileObject file, long offset) {
        return openCat(true, file.getPath(), offset);
    }

    /** Reads the file through the plain shell's cat, for files java.io cannot open. */
    public static InputStream openRootInputFallback(FileObject file, long offset) {
        return openCat(false, file.getPath(), offset);
    }

    private static InputStream openCat(boolean root, String path, long offset) {
        if (!run(root, "[ -r " + quote(path) + " ]")) {
            return null;
        }
        try {
            final Process p = start(root, "cat " + quote(path));
            p.getOutputStream().close();
            InputStream in = new FilterInputStream(p.getInputStream()) {
                @Override
                public void close() throws IOException {
                    super.close();
                    p.destroy();
                }
            };
            long left = offset;
            while (left > 0) {
                long n = in.skip(left);
                if (n <= 0) {
                    break;
                }
                left -= n;
            }
            return in;
        } catch (IOException e) {
            return null;
        }
    }
}
