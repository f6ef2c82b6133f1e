// Stand-in for the Flurry analytics SDK's com.flurry.android.FlurryAgent: logs what it receives.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        // Only logged here; real Flurry starts a session and reports it to its servers.
        Log.d(TAG, "onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession");
    }

    public static void logEvent(String event) {
        Log.d(TAG, "logEvent " + event);
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        Log.d(TAG, "logEvent " + event + " " + parameters);
    }

    public static void logEvent(String event, Map<String, String> parameters, boolean timed) {
        Log.d(TAG, "logEvent " + event + " " + parameters + " timed=" + timed);
    }

    public static void endTimedEvent(String event) {
        Log.d(TAG, "endTimedEvent " + event);
    }
}
