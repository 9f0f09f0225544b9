/*
 * Stand-in for Google Play services / Firebase Remote Config (firebase-config is not served by
 * Maven Central). There is no server: a fetch fails, so the values read are the defaults the code
 * sets. Called members only.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
