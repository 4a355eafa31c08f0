package com.mivorio.dev513556.app473897;

import java.util.Locale;

/**
 * Formats a playback position or duration given in milliseconds for the screens' time labels:
 * "m:ss" below an hour (0 gives "0:00", 83000 gives "1:23"), "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(int milliseconds) {
		// Negatives count as 0. The division drops part seconds, so 1999 gives "0:01".
		int totalSeconds = Math.max(milliseconds, 0) / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			// Hours are not wrapped: 3723000 gives "1:02:03". Locale.US keeps ASCII digits.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
