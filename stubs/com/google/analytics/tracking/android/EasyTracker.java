// Stand-in for Google Analytics v3's com.google.analytics.tracking.android.EasyTracker: logs what it receives.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static final EasyTracker instance = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        // Context ignored here; real EasyTracker reads its settings from the app's resources.
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "activityStart " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "activityStop " + activity.getClass().getSimpleName());
    }

    public void send(Map<String, String> hit) {
        Log.d(TAG, "send " + hit);
    }
}
