/*
 * Stand-in for Firebase Crashlytics, which no registry here serves: records each message to
 * Logcat under the tag "FirebaseCrashlytics" instead of sending it.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.w("FirebaseCrashlytics", message);
    }
}
