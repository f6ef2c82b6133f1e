/*
 * Converts dates and durations into seconds and clock parts with plain integer arithmetic on
 * milliseconds.
 */
package com.quarino.battlebow.utils;

import java.util.Date;

/**
 * Date arithmetic for the daily reward, the rune (blessing) timer and the rare-shop restock.
 */
public class GunnarDateUtils {

	/**
	 * Whole seconds from now until the date; negative once the date has passed.
	 */
	public static int getSecondsUntil(Date date) {
		// Division truncates toward zero, so 1.9 s left reads 1 and 0.9 s past reads 0 rather than
		// -1.
		return (int) ((date.getTime() - System.currentTimeMillis()) / 1000L);
	}

	/**
	 * One part of a duration given in milliseconds. Units: 0 the seconds (0-59), 1 the minutes
	 * (0-59), 2 the hours (0-23), 4 whole seconds. For example, 1 h 2 min 3 s gives 3, 2, 1
	 * and 3723.
	 */
	public static long getDurationPart(int unit, long millis) {
		long seconds = millis / 1000L;
		switch (unit) {
		case 0:
			return seconds % 60L;
		case 1:
			return seconds / 60L % 60L;
		case 2:
			// The modulo drops whole days, so 25 hours gives 1.
			return seconds / 3600L % 24L;
		default:
			return seconds;
		}
	}
}
