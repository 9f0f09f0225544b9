/*
 * Checks PathUtils' string rules on fixed inputs: joining and splitting paths, normalising,
 * containment, FAT-safe names, locale-independent extension lowercasing, and display paths
 * relative to a StorageRoot. The last test also goes through ViewerRegistry to show that
 * FileObject.getDisplayPath follows the same display rule.
 */
package com.sollavex.filemanager.intents;

import android.os.Environment;

import com.sollavex.filemanager.StorageLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The path rules the path bar, the drawer and every file operation build on. */
@RunWith(RobolectricTestRunner.class)
public class PathUtilsTest {

    @Test
    public void pathsJoinAndSplitIntoParentNameAndExtension() {
        assertEquals("/a/b", PathUtils.resolveChildPath("/a", "b"));
        assertEquals("/b", PathUtils.resolveChildPath("/", "b"));
        assertEquals("/a", PathUtils.getParentPath("/a/b"));
        assertEquals("/", PathUtils.getParentPath("/a"));
        // The root is its own parent, and its file name is the empty string.
        assertEquals("/", PathUtils.getParentPath("/"));
        assertEquals("b.txt", PathUtils.getFileName("/a/b.txt"));
        assertEquals("", PathUtils.getFileName("/"));
        // Only the part after the last dot of the last segment counts: a.tar.gz gives "gz", and a
        // dot in a folder name such as "/a.b/c" gives no extension.
        assertEquals("gz", PathUtils.getExtension("/x/a.tar.gz"));
        assertEquals("", PathUtils.getExtension("/a.b/c"));
        // normalizePath adds the missing leading slash and drops doubled and trailing slashes; a
        // path lacking either rule fails isNormalizedPath.
        assertEquals("/a", PathUtils.normalizePath("a//"));
        assertEquals("/a/b", PathUtils.getRelativePath("/s/0", "/s/0/a/b"));
        assertFalse(PathUtils.isNormalizedPath("/a/"));
        assertFalse(PathUtils.isNormalizedPath("a"));

        assertTrue(PathUtils.isSubdirectory("/a", "/a/b"));
        assertTrue(PathUtils.isSubdirectory("/", "/a"));
        // Containment is by whole segment, so "/ab" is not under "/a", and a path is not its own
        // subdirectory.
        assertFalse(PathUtils.isSubdirectory("/a", "/ab"));
        assertFalse(PathUtils.isSubdirectory("/a", "/a"));
    }

    @Test
    public void extensionsLowerCaseAlikeUnderATurkishLocale() {
        Locale saved = Locale.getDefault();
        // Under Turkish rules the default-locale lowercase of "I" is a dotless i, so these checks
        // only pass if extensions are lowercased independently of the default locale; finally
        // restores the locale for later tests.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("avi", PathUtils.getLowerCaseExtensionQuiet("/Movies/TRIP.AVI"));
            assertEquals("image/gif", FileUtils.mimeFromName("GIF"));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void namesAreMadeSafeForFat() {
        // Each character unsafe on FAT becomes an underscore, while an empty name and ".." both
        // become "(invalid)".
        assertEquals("a_b_.txt", PathUtils.sanitizeFileName("a:b?.txt"));
        assertEquals("(invalid)", PathUtils.sanitizeFileName(""));
        assertEquals("(invalid)", PathUtils.sanitizeFileName(".."));
        assertTrue(PathUtils.isSafeName("ok name.txt"));
        assertFalse(PathUtils.isSafeName("a|b"));

        StringBuilder longName = new StringBuilder();
        for (int i = 0; i < 300; i++) longName.append('x');
        // A 300-character name is cut to at most 255 bytes in the default charset, with "..."
        // marking where it was shortened.
        String cut = PathUtils.sanitizeFileName(longName.toString());
        assertTrue(cut.getBytes(Charset.defaultCharset()).length <= 255);
        assertTrue(cut.contains("..."));
    }

    @Test
    public void displayPathsAreRelativeToTheirRoot() throws Exception {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        StorageRoot main = StorageRoot.mainStorage;
        // Under main storage paths show relative to the root, with the root itself as "/"; a path
        // outside the root is shown unchanged.
        assertEquals("/", PathUtils.toDisplayPath(main, root, false));
        assertEquals("/DCIM/a.jpg", PathUtils.toDisplayPath(main, root + "/DCIM/a.jpg", false));
        assertEquals("/other/x", PathUtils.toDisplayPath(main, "/other/x", false));

        StorageRoot images = StorageRoot.of(StorageLocation.IMAGE, 0);
        // For the image library the boolean changes how much of the path is kept: false gives
        // "/Camera/a.jpg" and true gives "/a.jpg" for the same file.
        assertEquals("/Camera/a.jpg", PathUtils.toDisplayPath(images, "/s/DCIM/Camera/a.jpg", false));
        assertEquals("/a.jpg", PathUtils.toDisplayPath(images, "/s/DCIM/Camera/a.jpg", true));

        FileStorage storage = ViewerRegistry.getOrCreate(main);
        FileObject file = storage.getFile(root + "/Docs/a.txt");
        assertEquals("/Docs/a.txt", file.getDisplayPath());
        assertTrue(PathUtils.isRootFile(storage.getFile(root)));
    }
}
