// Stand-in for libgdx's number helper under its obfuscated name (com.badlogic.gdx.utils.d): converts a
// double to its IEEE 754 bits and back, so com.badlogic.gdx.a.a's d.a(d.a(16385d) - 1) is the largest
// double below 16385.
package com.badlogic.gdx.utils;

public final class d {
    public static long a(double value) {
        return Double.doubleToLongBits(value);
    }

    public static double a(long bits) {
        return Double.longBitsToDouble(bits);
    }
}
