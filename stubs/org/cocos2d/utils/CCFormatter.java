// Stand-in for cocos2d-android's org.cocos2d.utils.CCFormatter (String.format in Locale.US).
package org.cocos2d.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CCFormatter {
    private static final Pattern SPEC = Pattern.compile("%[-#+ 0,(]*\\d*(?:\\.\\d+)?([a-zA-Z%])");

    /** A number of the wrong kind for its conversion (%d on a float, %f on an integer) is coerced. */
    public static String format(String fmt, Object... args) {
        args = args.clone();
        Matcher m = SPEC.matcher(fmt);
        for (int i = 0; m.find() && i < args.length; ) {
            char c = m.group(1).charAt(0);
            if (c == '%' || c == 'n') continue;
            Object a = args[i];
            if (c == 'd' && (a instanceof Float || a instanceof Double)) args[i] = (long) ((Number) a).doubleValue();
            else if (c == 'f' && (a instanceof Integer || a instanceof Long || a instanceof Short || a instanceof Byte)) {
                args[i] = ((Number) a).doubleValue();
            }
            i++;
        }
        return String.format(Locale.US, fmt, args);
    }
}
