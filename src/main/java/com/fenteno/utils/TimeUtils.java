package com.fenteno.utils;

import java.util.Locale;

public class TimeUtils {

	/**
	 * Formats a duration in milliseconds as "mm:ss", or as "h:mm:ss" from one hour on. For
	 * example, 65000 gives "01:05" and 3725000 gives "1:02:05".
	 */
	public static String toFormattedTime(int milliseconds) {
		int seconds = milliseconds / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}
}
