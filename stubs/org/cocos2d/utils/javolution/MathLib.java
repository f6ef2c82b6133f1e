// Stand-in for cocos2d-android's org.cocos2d.utils.javolution.MathLib (static math helpers).
package org.cocos2d.utils.javolution;

import org.cocos2d.config.ccMacros;

public final class MathLib {
    private MathLib() {}

    public static float CCRANDOM_0_1() { return ccMacros.CCRANDOM_0_1(); }
    public static float CCRANDOM_MINUS1_1() { return ccMacros.CCRANDOM_MINUS1_1(); }
    public static int abs(int a) { return Math.abs(a); }
    public static float abs(float a) { return Math.abs(a); }
    public static int max(int a, int b) { return Math.max(a, b); }
    public static float max(float a, float b) { return Math.max(a, b); }
    public static double max(double a, double b) { return Math.max(a, b); }
    public static int min(int a, int b) { return Math.min(a, b); }
    public static float min(float a, float b) { return Math.min(a, b); }
    public static double min(double a, double b) { return Math.min(a, b); }
    public static double floor(double a) { return Math.floor(a); }
    public static double pow(double a, double b) { return Math.pow(a, b); }
    public static int round(float a) { return Math.round(a); }
    public static double toRadians(double a) { return Math.toRadians(a); }
    public static double toDegrees(double a) { return Math.toDegrees(a); }
    public static boolean inRangeInclusive(int v, int lo, int hi) { return v >= lo && v <= hi; }
}
