/*
 * Builds the list of open source libraries and their license links for display, returning a newly
 * allocated list on every call, ordered by the natural ordering of the license entries.
 */
package com.sollavex.filemanager;

import com.sollavex.filemanager.oss.OssLicense;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenSourceLicenses {

    /**
     * Build the list of open source library licenses used in the app.
     */
    public static List<OssLicense> getLicenses() {
        // A fresh list per call, so a caller that edits the result leaves later calls unaffected.
        List<OssLicense> licenses = new ArrayList<>();

        // One link string reused by every entry under that license.
        final String APACHE = "http://www.apache.org/licenses/LICENSE-2.0.txt";

        licenses.add(new OssLicense("Android Open Source Project", APACHE));
        licenses.add(new OssLicense("Apache Commons", APACHE));
        licenses.add(new OssLicense("Google APIs Client Library", APACHE));
        licenses.add(new OssLicense("ExoPlayer", APACHE));

        licenses.add(new OssLicense("JSch", "http://www.opensource.org/licenses/bsd-license"));
        licenses.add(new OssLicense("Box Android SDK", APACHE));
        licenses.add(new OssLicense("JCIFS", "http://www.gnu.org/licenses/lgpl-2.1.txt"));
        licenses.add(new OssLicense("smbj", APACHE));
        licenses.add(new OssLicense("libaums", APACHE));
        licenses.add(new OssLicense("Microsoft Graph SDK for Android", "http://opensource.org/licenses/MIT"));
        licenses.add(new OssLicense("Dropbox Core SDK", "http://opensource.org/licenses/MIT"));
        licenses.add(new OssLicense("Glide", "https://github.com/bumptech/glide/blob/master/LICENSE"));

        licenses.add(new OssLicense("Universal Image Loader", APACHE));
        licenses.add(new OssLicense("Subsampling Scale Image View", APACHE));
        licenses.add(new OssLicense("Juniversalchardet", "https://www.mozilla.org/en-US/MPL/1.1/"));

        // Requires OssLicense to be Comparable; the add order above only survives among entries
        // that compare equal, since Collections.sort is stable.
        Collections.sort(licenses);
        return licenses;
    }
}
