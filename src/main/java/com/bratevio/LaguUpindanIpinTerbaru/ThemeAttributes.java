/*
 * Static helpers that resolve a Context's theme attributes into resource ids and colors, plus a
 * wrapper that applies another theme over a context. Each TypedArray obtained is recycled in a
 * finally block, so it is returned even when reading it throws.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme.
 */
public final class ThemeAttributes {
	private ThemeAttributes() {
	}

	/**
	 * The resource an attribute refers to, or 0 when the theme does not set it.
	 */
	public static int getResourceId(Context context, int attr) {
		TypedValue value= new TypedValue();
		// Passing true follows references, so an attribute that points at another attribute ends
		// at a concrete resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's color for an attribute, black when it sets none.
	 */
	public static int getColor(Context context, int attr) {
		TypedArray values= context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, Color.BLACK);
		} finally {
			values.recycle();
		}
	}

	public static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The color with its alpha scaled by the theme's disabled alpha. Example: opaque white with a
	 * disabled alpha of 0.5 gives white at alpha 127.
	 */
	public static int getDimmedColor(Context context, int color) {
		TypedArray values= context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		try {
			// A theme without disabledAlpha counts as 0.5, and the product is truncated: alpha 200
			// at 0.5 becomes 100, and 255 at 0.3 becomes 76.
			float alpha= values.getFloat(0, 0.5f);
			return Color.argb((int) (Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
		} finally {
			values.recycle();
		}
	}
}
