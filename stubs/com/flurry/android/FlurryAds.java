// Stand-in for the Flurry ads SDK's com.flurry.android.FlurryAds: logs what it receives and serves no ads.
package com.flurry.android;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

public final class FlurryAds {
    private static final String TAG = "FlurryAds";

    public static void initializeAds(Context context) {
        Log.d(TAG, "initializeAds");
    }

    public static void setAdListener(FlurryAdListener listener) {
        // Listener dropped here; real Flurry calls it back, such as spaceDidReceiveAd.
        Log.d(TAG, "setAdListener " + listener);
    }

    public static void getAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size, long timeout) {
        Log.d(TAG, "getAd " + adSpace + " " + size + " timeout=" + timeout);
    }

    public static void removeAd(Context context, String adSpace, ViewGroup container) {
        Log.d(TAG, "removeAd " + adSpace);
    }
}
