// Stand-in for cocos2d-android's org.cocos2d.config.ccMacros: logging to android.util.Log and random helpers.
package org.cocos2d.config;

import android.util.Log;
import java.util.Random;

public class ccMacros {
    private static final Random random = new Random();

    public static void CCLOG(String tag, String msg) { Log.d(tag, msg); }
    public static void CCLOGINFO(String tag, String msg) { Log.i(tag, msg); }
    public static void CCLOGWARNING(String tag, String msg) { Log.w(tag, msg); }
    public static void CCLOGERROR(String tag, String msg) { Log.e(tag, msg); }

    /** In [0,1). */
    public static float CCRANDOM_0_1() { return random.nextFloat(); }

    /** In [-1,1). */
    public static float CCRANDOM_MINUS1_1() { return random.nextFloat() * 2 - 1; }
}
