// Stands in for Firebase Crashlytics (not served): writes its breadcrumbs to the log while
// collection is enabled.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean enabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void log(String message) {
        if (enabled)
            Log.i(TAG, message);
    }

    public void setUserId(String id) {
        if (enabled)
            Log.i(TAG, "userId = " + id);
    }
}
