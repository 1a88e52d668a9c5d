/*
 * Supplies the single station's id and display name; the name is the application label read
 * through the package manager, and every id other than 0 gets no name.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.content.Context;

/**
 * The app is its one station: its id is 0 and its name is the app's name.
 */
public final class StationInfo {
	private static final int DEFAULT_ID= 0;

	private StationInfo() {
	}

	public static int getDefaultId(Context context) {
		return DEFAULT_ID;
	}

	/**
	 * An unknown id gives an empty name.
	 */
	public static String getName(Context context, int id) {
		return id == DEFAULT_ID ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : "";
	}
}
