/*
 * String helpers for the app's normalized paths, meaning non-empty paths that start with the
 * separator and end without one, with "/" alone as the root. Most helpers assert that form through
 * Preconditions. Where a bad path is tolerated, they send a crash report and carry on.
 * getFileName, getParentPath and getLowerCaseExtension report and recover instead of asserting
 * while FeatureFlags.isEnabled() is false. Other helpers join, split and trim paths, take names,
 * extensions and parents, turn paths into display form relative to a StorageRoot, and sanitize
 * names into FAT-valid characters within 255 bytes. No state is held and every method is static.
 */
package com.sollavex.filemanager.intents;

import android.text.TextUtils;

import com.sollavex.filemanager.Analysis;
import com.sollavex.filemanager.FeatureFlags;
import com.sollavex.filemanager.StorageLocation;
import com.sollavex.filemanager.VolumeManager;
import com.sollavex.filemanager.cache.LocalManager;
import com.sollavex.filemanager.util.Logger2;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.sollavex.filemanager.util.Preconditions;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathUtils {
    /**
     * On Android this is "/", so it matches the literal "/" checks used elsewhere in this class.
     */
    public static final String SEPARATOR = File.separator;

    public static boolean isSafeName(String name){
        // A name is safe only when sanitizing leaves it unchanged. For example "a:b" becomes "a_b"
        // and so fails; null also fails.
        return (name != null) && name.equals(PathUtils.sanitizeFileName(name));
    }

    // 경로에 / 붙이기
    public static String withTrailingSeparator(String fullPath) {
        // "/a" becomes "/a/" and "/a/" stays as it is. The root "/" already ends with the
        // separator and is returned unchanged.
        if (!fullPath.endsWith(SEPARATOR)) {
            return fullPath + SEPARATOR;
        }
        return fullPath;
    }
    /**
     * Combine 2 paths.
     *
     * @param parentPath : Possibly normalized parent directory path (MUST BE)
     * @param subPath    : Possibly normalized path (MUST BE)
     */
    public static String joinPath(String parentPath, String subPath) {
        Preconditions.assertTrue(isNormalizedPath(parentPath));
        Preconditions.assertTrue(isNormalizedPath(subPath));
        // Because subPath starts with "/", plain concatenation inserts exactly one separator: "/a"
        // and "/b" give "/a/b". A root parent adds nothing.
        if (SEPARATOR.equals(parentPath)) {
            return subPath;
        }
        return parentPath + subPath;
    }

    /**
     * Normalized path is guaranteed.
     */
    public static String resolveChildPath(String parentPath, String name) {

        Preconditions.assertTrue(isNormalizedPath(parentPath));

        // A name with a leading slash is reported with both inputs before the assertion below
        // stops it.
        if(name.startsWith("/")){
            ErrorReport report = CrashReporter.newReport();
            report.title("MPTH1:");
            report.withStackTrace();
            report.detail(parentPath + ":" + name);
            report.send();
        }

        Preconditions.assertFalse(name.startsWith("/"));
        String path;
        // The root gets no extra separator: "/" and "x" give "/x", while "/a" and "x" give "/a/x".
        if (SEPARATOR.equals(parentPath)) {
            path = SEPARATOR + name;
        } else {
            path = parentPath + SEPARATOR + name;
        }
        // A name ending in "/" yields a trailing separator, which is reported here and then
        // rejected by the assertion.
        if ( !isNormalizedPath(path) ){
            ErrorReport report = CrashReporter.newReport();
            report.title("!!!!MPTH2");
            report.withStackTrace();
            report.detail(parentPath + ":" + name);
            report.send();
        }
        Preconditions.assertTrue(isNormalizedPath(path));
        return path;
    }

    // Combine 2 paths.
    public static String combinePath(String lhs, String rhs) {
        // Only one leading slash of rhs is dropped and the result is never checked: "/a/" and "/b"
        // give "/a/b", and "/a" and "b" give "/a/b".
        if(rhs.startsWith("/")){
            rhs = rhs.substring(1); // ignore "/"
        }
        if (lhs.endsWith(SEPARATOR)) {
            return lhs + rhs;
        }
        return lhs + SEPARATOR + rhs;
    }
    public static String removeTrailingSeparator(String path){
        Preconditions.assertNotNull(path);
        String value;
        // Only one trailing separator is removed, and "/" is kept whole. "/a//" becomes "/a/",
        // which is still not normalized, so it is reported but still returned.
        if( path.endsWith(SEPARATOR) && path.length() > 1 ){
            int len = path.length();
            value = path.substring(0, len-1);
        } else {
            value = path;
        }
        if ( !isNormalizedPath(value) ){
            ErrorReport report = CrashReporter.newReport();
            report.severe();
            report.title("RLSISNOT!!:");
            report.withStackTrace();
            report.detail(path);
            report.send();
        }
        return value;
    }

    public static String addLeadingSeparator(String path){
        Preconditions.assertNotNull(path);
        String value;
        // A separator is added at the front first, then one is cut from the end: "a/" becomes
        // "/a/" and then "/a".
        if(!path.startsWith(SEPARATOR) ){
            value = SEPARATOR + path;
        } else {
            value = path;
        }

        if(value.endsWith(SEPARATOR) && value.length()>1){
            int len = value.length();
            value = value.substring(0, len-1);
        }

        if ( !isNormalizedPath(value) ){
            ErrorReport report = CrashReporter.newReport();
            report.severe();
            report.title("NFPISNOT!!:");
            report.withStackTrace();
            report.detail(path);
            report.send();
        }
        return value;
    }
    public static String normalizePath(String path){
        Preconditions.assertNotNull(path);
        String value = path;

        // All trailing separators are stripped but at least one character is kept: "a//" becomes
        // "a" and then "/a", while "///" becomes "/".
        while ( value.endsWith(SEPARATOR) && value.length() > 1 ){
            int len = value.length();
            value = value.substring(0, len-1);
        }

        if(!value.startsWith(SEPARATOR)){
            value = SEPARATOR + value;
        }

        if ( !isNormalizedPath(value) ){
            ErrorReport report = CrashReporter.newReport();
            report.severe();
            report.title("NFPISNOT 2 !!:");
            report.withStackTrace();
            report.detail(path);
            report.send();
        }
        return value;
    }

    // /storage/emulated/0 + /외장 = /storage/emulated/0/외장 : normalized path
    public static String buildRootedPath(StorageRoot storageRoot, String normalizedPath) {
        // A root with no path yields null. The normalized root "/" maps to the root path itself.
        // Otherwise the two are joined: "/storage/emulated/0" and "/Music" give
        // "/storage/emulated/0/Music".
        Preconditions.assertTrue(PathUtils.isNormalizedPath(normalizedPath));
        String path = storageRoot.getRootPath();
        if (path == null) {
            return null;
        }
        if ("/".equals(normalizedPath)) {
            return path;
        }
        return path + normalizedPath;
    }

    // 입력 변수 경로를 '/' 로 분할하여 배열에 저장하여 반환
    public static String[] splitPathSegments(String value) {
        Preconditions.assertTrue(PathUtils.isNormalizedPath(value));
        // "/" has no segments. "/a/b" loses its leading separator before splitting, giving ["a",
        // "b"] with no empty first element.
        if (value.equals(SEPARATOR)) {
            return new String[0];
        }
        return value.substring(1).split(SEPARATOR);
    }

    // Shortens the text to at most maxBytes bytes by cutting out its middle and inserting "..."
    private static void truncateMiddle(StringBuilder out, int maxBytes) {
        // Size is measured in bytes of the default charset (UTF-8 on Android), so multi-byte
        // characters count by their encoded length.
        byte[] bytes = out.toString().getBytes(Charset.defaultCharset());

        if (bytes.length > maxBytes) {
            int maxUsableSize = maxBytes - 3;

            // One character is removed from the middle per pass until the bytes fit maxBytes - 3,
            // leaving room for the three-byte "...". A 260-byte ASCII name loses 8 characters to
            // reach 252 and ends at 255.
            while (bytes.length > maxUsableSize) {
                // remove in the middle, removal point in the middle of the middle of the string
                out.deleteCharAt((out.length() / 2));
                bytes = out.toString().getBytes(Charset.defaultCharset());
            }

            out.insert((out.length() / 2), "...");
        }
    }

    // true when all paths share the same extension
    public static boolean haveSameExtension(List<String> paths) {
        // The first path sets the reference. getExtension never returns null, so after one path
        // every later one is compared. The comparison is case-sensitive: "a.jpg" and "b.JPG" give
        // false. An empty list gives true.
        String extension = null;

        for (String p : paths) {
            if (extension == null) {
                extension = getExtension(p);
            } else if (!extension.equals(getExtension(p))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Replaces characters that are not valid in a FAT filesystem filename with '_'.
     * Empty names, "." and ".." give "(invalid)".
     */
    public static String sanitizeFileName(String fileName) {
        if (TextUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
            return "(invalid)";
        }

        StringBuilder buffer = new StringBuilder(fileName.length());
        for (int i = 0; i < fileName.length(); ++i) {
            char c = fileName.charAt(i);
            // Each invalid character becomes one '_', so the length is unchanged until
            // truncateMiddle runs.
            if (isValidFileNameChar(c)) {
                buffer.append(c);
            } else {
                buffer.append('_');
            }
        }

        // limit length of filename. Some filesystems might have
        // a limit on the maximum filename length.
        truncateMiddle(buffer, 255);
        return buffer.toString();
    }

    public static boolean containsInvalidChars(String name) {
        // Matches a narrower set than isValidFileNameChar: control characters and DEL are not
        // matched here. The pattern is compiled on every call.
        Pattern p = Pattern.compile("([\\\\/:*?\"<>|])");
        Matcher m = p.matcher(name);
        return m.find();
    }

    /*
    ** Extension after the last '.' of the last segment.
    ** if none, it is ""
    */
    public static String getExtension(String path){
        String extension = "";
        if(path == null){
            ErrorReport report = CrashReporter.newReport();
            report.title("EXTREXT!!!: ");
            report.withStackTrace();
            report.send();
            return "";
        }
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        // A dot counts only after the last slash: "/a.b/c" gives "", "/a/b.tar.gz" gives "gz",
        // "/a/.hidden" gives "hidden", and "/a/b." gives "".
        if(dot >= 0){
            if(dot > slash){
                extension = path.substring(dot + 1);
            }
        }
        return extension;
    }


    /*
    ** 경로로부터 확장자를 제외한 이름만 빼 내어 반환하는 함수
    */
    public static String removeExtension(String path){
        // Takes a single name, not a path; everything from the last dot onward is cut. "a.b.c"
        // gives "a.b" and ".x" gives "".
        Preconditions.assertTrue(PathUtils.isSingleSegment(path));
        int dot = path.lastIndexOf('.');
        if( dot >= 0){
            return path.substring(0, dot);
        }
        return path;
    }

    /*
    ** 경로로부터 파일 이름만 반환
    */
    public static String getFileName(String path){
        // While the flag is off, an empty path is reported and returned unchanged, and a
        // non-normalized one is reported but still cut after its last separator. While the flag is
        // on, the assertion below handles both.
        if(!FeatureFlags.isEnabled()){
            if(TextUtils.isEmpty(path)){
                ErrorReport report = CrashReporter.newReport();
                report.severe();
                report.title("ENF1:");
                report.withStackTrace();
                report.detail("PATH:" + path);
                report.send();
                return path;
            }
            else if(!isNormalizedPath(path)) {
                ErrorReport report = CrashReporter.newReport();
                report.severe();
                report.title("ENF2:");
                report.withStackTrace();
                report.detail("PATH:" + path);
                report.send();
                if(path.endsWith(SEPARATOR)){
                    path = path.substring(0, path.length() - 1);
                }
                int slash = path.lastIndexOf(SEPARATOR);
                String fileName = path.substring(slash + 1);
                return fileName;
            }
        }

        Preconditions.assertTrue(PathUtils.isNormalizedPath(path));

        if(path.endsWith(SEPARATOR)){
            path = path.substring(0, path.length()-1);
        }
        // For "/a/b" the last slash is at index 2, so the name is "b".
        int slash = path.lastIndexOf(SEPARATOR);
        String fileName = path.substring(slash + 1);
        return fileName;
    }

    /**
     * No checks are made: one trailing separator is dropped, so "a/b/" gives "b" and "abc" gives
     * "abc".
     */
    public static String getLastSegment(String value) {
        String path = value;
        if (path.endsWith(SEPARATOR)) {
            path = path.substring(0, path.length() - 1);
        }
        int slash = path.lastIndexOf(SEPARATOR);
        String name = path.substring(slash + 1);
        return name;
    }

    /*
    *   Get Extension and convert to lower case string.
    * */
    public static String getLowerCaseExtension(String path) {
        // With the flag off, a multi-segment path is only reported and still handled, since
        // getExtension ignores dots before the last slash.
        if(!FeatureFlags.isEnabled() && !isSingleSegment(path)){
            ErrorReport report = CrashReporter.newReport();
            report.title("ENEX:");
            report.detail(path);
            report.send();
            return getExtension(path).toLowerCase(Locale.ROOT);
        }
        Preconditions.assertTrue(isSingleSegment(path));
        return getExtension(path).toLowerCase(Locale.ROOT);
    }

    public static String getLowerCaseExtensionQuiet(String path){
        // Skips both the single-segment check and the report, so it accepts full paths such as
        // those in DocumentTreeFileSystem.openThumbnail.
        return getExtension(path).toLowerCase(Locale.ROOT);
    }

    /*
    ** 입력 변수가 file이라 몇 번째 슬래시 뒤에 확장자를 붙일 수 있는
    ** 것을 전제로 하고 확장자가 있을 경우 확장자를 제외한 path를 반환
    Input): /storage/99ED-13F0/first_depth/hi.mp3
    Output: /storage/99ED-13F0/first_depth/hi
    */
    public static String getPathWithoutExtension(String path){
        Preconditions.assertTrue(PathUtils.isNormalizedPath(path));

        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');

        // Works like getExtension but keeps the part before the dot: "/storage/x/hi.mp3" gives
        // "/storage/x/hi", and "/a.b/c" is returned whole.
        if( dot >= 0){
            if(dot > slash){
                return path.substring(0, dot);
            }
        }
        return path;
    }
    /**
     * For case as /storageRoot...:path/.../...
     */
    public static String stripLeadingSeparator(String path) {

        // Non-normalized input throws, so every accepted path starts with the separator and loses
        // exactly one character: "/a/b" gives "a/b".
        if (!isNormalizedPath(path)) {
            throw new IllegalArgumentException("extractPathWithoutStartingSeparator path is not normalized");
        }

        String pathWithoutSeparator;

        if(path.startsWith(PathUtils.SEPARATOR)){
            pathWithoutSeparator = path.substring(1);
        } else {
            pathWithoutSeparator = path;
        }
        return pathWithoutSeparator;
    }

    public static String getRelativePath(String normalizedRoot, String normalizedPath) {
        return getRelativePathCase(normalizedRoot, normalizedPath, false);
    }

    public static String getRelativePathCase(String normalizedRoot, String normalizedPath,
                                             boolean ignoreCase) {

        Preconditions.assertTrue(isNormalizedPath(normalizedRoot));

        if ( !isNormalizedPath(normalizedPath) ){
            throw new IllegalArgumentException("extractSubPath path is not normalized");
        }

        // When the path is not under the root, a lowercased root is tried. If that matches, the
        // lowercased root is used and a report is sent. Otherwise a report and a warning are sent,
        // the cut below still runs, and the assertion checks its result.
        if ( !isSubdirectoryCase(normalizedRoot, normalizedPath, ignoreCase)) {
            if ( isSubdirectory( normalizedRoot.toLowerCase(), normalizedPath) ) {
                // 소문자만은 일치 시킨다.
                normalizedRoot = normalizedRoot.toLowerCase();
                // ignore case, relative case
                ErrorReport report = CrashReporter.newReport();
                report.title("ESP1:");
                report.withStackTrace();
                report.detail(normalizedRoot + ":" + normalizedPath);
                report.send();
            } else {
                ErrorReport report = CrashReporter.newReport();
                report.title("!!ESP2:");
                report.withStackTrace();
                report.detail(normalizedRoot + ":" + normalizedPath);
                report.send();

                Logger2.warn("NOT SUB DIRECTORY");
            }
        }

        String relativePath;
        // Under the root "/", the path is already relative and is returned as it is.
        if (normalizedRoot.equals(SEPARATOR)) {
            return normalizedPath;
        }

        // The root's length is cut off: root "/storage/emulated/0" and path
        // "/storage/emulated/0/Music/a" give "/Music/a". A path equal to the root leaves an empty
        // string, which the assertion rejects.
        relativePath = normalizedPath.substring(normalizedRoot.length(), normalizedPath.length());

        Preconditions.assertTrue(isNormalizedPath(relativePath));
        return relativePath;
    }

    /*
    Keeps the first relativeDepth + 1 segments of the path.
    */
    public static String getLeadingSegments(String inputPath, int relativeDepth) {
        String outputPath;
        // Splitting a leading-slash path gives an empty first element. "/a/b/c/d" gives 5 parts.
        // With relativeDepth 1, 5 > 3, so parts 1 and 2 are rebuilt as "/a/b". Shorter paths are
        // returned unchanged.
        String[] split = inputPath.split(File.separator);
        if (split.length <= relativeDepth + 2) {
            outputPath = inputPath;
        } else {
            StringBuilder res = new StringBuilder();
            for (int i = 1; i < relativeDepth + 2; i++) {
                res.append(SEPARATOR);
                res.append(split[i]);
            }
            outputPath = res.toString();
        }

        return outputPath;
    }

    /**
     * Parent directory of a path; "/" for top-level entries.
     */
    public static String getParentPath(String path) {
        // While the flag is off, an empty path is reported and returned as it is. A non-normalized
        // path is reported and then handled with the same steps as the normal case below.
        if(!FeatureFlags.isEnabled()){
            if (TextUtils.isEmpty(path)) {
                ErrorReport report = CrashReporter.newReport();
                report.title("GPP1:");
                report.detail(path);
                report.send();
                return path;
            } else if (!isNormalizedPath(path)) {
                ErrorReport report = CrashReporter.newReport();
                report.severe();
                report.title("GPP2:");
                report.withStackTrace();
                report.detail(path);
                report.send();

                if(path.endsWith(SEPARATOR)){
                    path = path.substring(0, path.length() - 1);
                }
                int index = Math.max(path.lastIndexOf(SEPARATOR), 0);
                String str = path.substring(0, index);
                if (str.isEmpty()) {
                    return SEPARATOR;
                }
                return str;
            }
        }

        Preconditions.assertTrue(isNormalizedPath(path));

        if(path.endsWith(SEPARATOR)){
            path = path.substring(0, path.length() - 1);
        }

        // Math.max keeps the cut valid when no separator is found. "/a/b" gives "/a", while "/a"
        // and "/" both cut down to an empty string, which becomes "/".
        int index = Math.max(path.lastIndexOf(SEPARATOR), 0);
        String str = path.substring(0, index);
        if (str.isEmpty()) {
            return SEPARATOR;
        }
        return str;
    }

    // 파일 경로를 사용자에게 보여주기 위한 절대 경로로 변환하는 함수
    public static String getDisplayPath(final FileObject fileObject){

        // Analysis entries are always shown in flat view, relative to the root that Analysis picks
        // for their path.
        if (StorageLocation.isStorageAnalysis(fileObject.getLocation()) == true){



            return PathUtils.toDisplayPath(
                    Analysis.rootFor(fileObject.getPath()),
                    fileObject.getPath(),
                    true);


        }

        else if ( StorageLocation.isLibraryCategory(fileObject.getLocation()) ){
            // In library categories, a path equal to the main or SD card root shows as "/"
            // followed by its last name. Other paths use the root LocalManager finds for them.
            String relativePath = fileObject.getPath();
            StorageRoot main = StorageRoot.mainStorage;
            if (relativePath.equals(main.getRootPath()) ){
                return "/" + getFileName(relativePath);
            }

            StorageRoot sdCard = StorageRoot.sdCard;
            if (relativePath.equals(sdCard.getRootPath()) ){
                return "/" + getFileName(relativePath);
            }
            StorageRoot root = LocalManager.getInstance().findLocation(relativePath);
            return PathUtils.toDisplayPath(root, relativePath, fileObject.isDirectory());

        } else if ( FileUtils.isSafBacked(fileObject) ) {
            StorageRoot root = LocalManager.getInstance().findLocation(fileObject.getPath());
            return PathUtils.toDisplayPath(root, fileObject.getPath(), fileObject.isDirectory());
        }

        return PathUtils.toDisplayPath(
                fileObject.getStorageRoot(),
                fileObject.getPath(),
                fileObject.isDirectory());
    }

    public static String toDisplayPath(StorageRoot storageRoot, String normalizedPath, boolean isFlatView) {

        // A path that is not normalized, null included since isNormalizedPath rejects it, is
        // reported and returned unchanged.
        if(!isNormalizedPath(normalizedPath)){
            ErrorReport report = CrashReporter.newReport();
            report.severe();
            report.title("Broken Path : relativePath");
            report.withStackTrace();
            report.detail(normalizedPath);
            report.send();
            return normalizedPath;
        }

        if (normalizedPath == null) {
            return null;
        }
        String rootPath = storageRoot.getRootPath();

        if (rootPath == null) {

            return null;
        }
        // Library roots show at most two levels. The root shows as "/", flat view shows "/name",
        // and other paths show "/parent/name", so "/storage/emulated/0/DCIM/x.jpg" shows as
        // "/DCIM/x.jpg".
        if (StorageLocation.isLibraryCategory(storageRoot.getLocation())){

            if ( normalizedPath.equals(rootPath)){
                return "/";
            }
            if(isFlatView) {
                return "/" + getFileName(normalizedPath);
            }

            return "/" + getFileName(getParentPath(normalizedPath)) + "/" + getFileName(normalizedPath);
        }
        if(normalizedPath.equals(rootPath)){
            return "/";
        }

        // The root prefix is removed, keeping one separator: root "/storage/x/" or "/storage/x"
        // with "/storage/x/a" both give "/a". Paths outside the root are shown unchanged.
        if (normalizedPath.startsWith(rootPath)) {
            String displayPath;
            if (rootPath.endsWith("/")) {
                displayPath = normalizedPath.substring(rootPath.length() - 1);
            } else {
                displayPath = normalizedPath.substring(rootPath.length());
            }
            return displayPath;

        } else {
            return normalizedPath;
        }
    }

    /**
     * Examples:
     * "a" -> yes.
     * "ab" -> yes
     * "a/" -> no
     * "a/b" -> no
     */
    public static boolean isSingleSegment(String path) {
        // True only when the separator does not appear anywhere, so indexOf returns -1.
        return 0 > path.indexOf(SEPARATOR);
    }

    // '/' 로 시작하고 '/' 로 끝내지 않는 경로 검사 함수
    public static boolean isNormalizedPath(String value) {
        if(TextUtils.isEmpty(value)){
            return false;
        }
        if ( !value.startsWith(SEPARATOR) ) {
            return false;
        }
        // A trailing separator is allowed only when the whole path is "/".
        if ( value.endsWith(SEPARATOR) && value.length()>1 ){
            return false;
        }
        return true;
    }

    public static boolean isDotOrDotDot(String name) {
        return ".".equals(name) || "..".equals(name);
    }

    public static boolean isRootFile(FileObject fileObject){
        // A null object is reported and treated as not a root.
        if(fileObject == null){
            ErrorReport report = CrashReporter.newReport();
            report.title("ISROOT:");
            report.withStackTrace();
            report.send();
            return false;
        }
        return isRootPath(fileObject.getStorageRoot(), fileObject.getPath());
    }

    // 루트 경로인지 확인
    public static boolean isRootPath(StorageRoot storageRoot, String path) {
        // An empty root path is reported, together with the secondary volume status, and the
        // answer is false. Otherwise the comparison is an exact, case-sensitive match.
        String rootPath = storageRoot.getRootPath();
        if(TextUtils.isEmpty(rootPath)){
            ErrorReport report = CrashReporter.newReport();
            report.severe();
            report.title("ISROOT2");
            report.withStackTrace();
            report.reason("getRootPath == null");
            report.detail(storageRoot.toString() + "," + rootPath + "," + VolumeManager.getSecondaryStatus());
            report.send();
            return false;
        }
        return rootPath.equals(path);
    }

    // Compares two names ignoring case.
    public static boolean isSameNameIgnoreCase(String name1, String name2) {
        return name1.equalsIgnoreCase(name2);
    }


    /**
     * Both paths are reported before asserting, so a failure leaves a record of the offending
     * value. The final test is plain, case-sensitive equality.
     */
    public static boolean isSamePath(String path1, String path2){
        if(!isNormalizedPath(path1)){
            ErrorReport report = CrashReporter.newReport();
            report.title("ISFP 1:");
            report.withStackTrace();
            report.detail(path1);
            report.send();
        }
        if(!isNormalizedPath(path2)){
            ErrorReport report = CrashReporter.newReport();
            report.title("ISFP 2:");
            report.withStackTrace();
            report.detail(path2);
            report.send();
        }

        Preconditions.assertTrue(isNormalizedPath(path1));
        Preconditions.assertTrue(isNormalizedPath(path2));
        return path1.equals(path2);
    }

    /**
     * if subPath starts from normalizedPath, return true. startswith, same path also true.
     *
     * @return is subpath of normalized path
     */
    public static boolean isSubdirectory(String normalizedPath, String subPath) {

        Preconditions.assertTrue(isNormalizedPath(normalizedPath));

        if(!isNormalizedPath(subPath)){
            throw new IllegalArgumentException("isSubdirectory sub path is not normalized : " + subPath);
        }
        // case as /storage/99ED-13F0/Docs/test/a.a   & /storage/99ED-13F0/Docs/aaa/
        if(subPath.startsWith(normalizedPath)){
            if(normalizedPath.equals(SEPARATOR)){
                return true;
            }
            String remains = subPath.substring(normalizedPath.length(), subPath.length());
            if(remains.startsWith(SEPARATOR)){
                return true;
            }
        }
        return false;
    }

    public static boolean isSubdirectoryCase(String root, String leaf, boolean ignoreCase){
        if (ignoreCase) {
            // Both sides are lowercased with the default locale, which can differ from Locale.ROOT
            // as used for extensions.
            return isSubdirectory(root.toLowerCase(), leaf.toLowerCase());
        }
        return isSubdirectory(root, leaf);
    }
    private static boolean isValidFileNameChar(char c) {
        // Control characters from 0x00 to 0x1f are rejected before the switch checks the reserved
        // characters and DEL.
        if ((0x00 <= c && c <= 0x1f)) {
            return false;
        }

        switch (c) {
            case '"':       // 0x22
            case '*':       // 0x2a
            case '/':       // 0x2f
            case ':':       // 0x3a
            case '<':       // 0x3c
            case '\\':      // 0x5c
            case '|':       // 0x7c
            case 0x7f:      // del
            case '>':       // 0x3e
            case '?':       // 0x3f
                return false;

            default:
                return true;
        }
    }
}
