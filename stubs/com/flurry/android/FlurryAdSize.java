// Stand-in for the Flurry ads SDK's com.flurry.android.FlurryAdSize (only the size the project asks for).
package com.flurry.android;

public enum FlurryAdSize {
    BANNER_BOTTOM
}
