/*
 * Formats a playback position in milliseconds as minutes and seconds, adding hours only when there
 * is at least one.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import java.util.Locale;

public final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * Formats a time in milliseconds. Example: 65000 gives "1:05" and 3725000 gives "1:02:05".
	 * A negative time gives "0:00".
	 */
	public static String format(int millis) {
		// Leftover milliseconds are dropped, so 999 gives "0:00".
		int seconds= Math.max(millis, 0) / 1000;
		int hours= seconds / 3600;
		int minutes= seconds / 60 % 60;
		if(hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
