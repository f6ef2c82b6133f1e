// Stand-in for the Chartboost SDK's com.chartboost.sdk.Chartboost: logs what it is asked to show.
package com.chartboost.sdk;

import android.util.Log;

public class Chartboost {
    private static final Chartboost instance = new Chartboost();

    public static Chartboost sharedChartboost() {
        return instance;
    }

    public void showMoreApps() {
        // Only logged; Chartboost opens its more-apps page.
        Log.d("Chartboost", "showMoreApps");
    }
}
