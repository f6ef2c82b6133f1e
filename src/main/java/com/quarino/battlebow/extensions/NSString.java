/*
 * Makes the inherited CCFormatter format available under the name formatString.
 */
package com.quarino.battlebow.extensions;

import org.cocos2d.utils.CCFormatter;

public class NSString extends CCFormatter {
	public static String formatString(String format, Object... args) {
		return format(format, args);
	}
}
