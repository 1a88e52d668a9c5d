/*
 * Reads the player type from the app's private shared preferences, where it is kept by name.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.content.Context;

public final class PodcastPreferences {
	private static final String PREFERENCES_NAME= "com.bratevio.LaguUpindanIpinTerbaru.PodcastPreferences";
	private static final String KEY_PLAYER_TYPE= "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * The stored player type, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name= context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		// A stored name that is not a PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
