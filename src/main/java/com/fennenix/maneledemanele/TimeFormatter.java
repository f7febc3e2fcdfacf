/*
 * Formats a playback position in milliseconds for display.
 */
package com.fennenix.maneledemanele;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; a negative time gives "0:00". */
	public static String format(int millis) {
		if (millis < 0) {
			return "0:00";
		}
		// Sub-second remainders are dropped. 3,725,999 ms gives 3725 s, which is hours 1, minutes
		// 2 and seconds 5, so the result is "1:02:05".
		final int seconds = millis / 1000;
		final int hours = seconds / 3600;
		final int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
