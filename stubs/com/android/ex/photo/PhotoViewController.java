/*
 * Stand-in for the (app-modified) AOSP photo viewer library com.android.ex.photo (not served by
 * Maven Central): the bitmap loader base, its result type and the image helpers the viewer uses.
 * Called members only.
 */
package com.android.ex.photo;

/** Holds the largest edge, in pixels, a viewer photo is decoded to. */
public class PhotoViewController {
    public static int sMaxPhotoSize = 2048;
}
