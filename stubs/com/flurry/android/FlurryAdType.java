// Stand-in for the Flurry ads SDK's com.flurry.android.FlurryAdType (a parameter type only; the project names no constant).
package com.flurry.android;

public enum FlurryAdType {
}
