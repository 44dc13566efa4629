/*
 * Stand-in for Firebase Analytics, which no registry here serves: records each event to Logcat
 * under the tag "FirebaseAnalytics" instead of sending it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Objects;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    /** The one instance; like the service's own, it needs a context. */
    public static FirebaseAnalytics getInstance(Context context) {
        Objects.requireNonNull(context, "context");
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", params == null ? name : name + " " + params);
    }
}
