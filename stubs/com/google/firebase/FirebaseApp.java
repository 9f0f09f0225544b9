/*
 * Stand-in for Google Play services / Firebase Remote Config (firebase-config is not served by
 * Maven Central). There is no server: a fetch fails, so the values read are the defaults the code
 * sets. Called members only.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
