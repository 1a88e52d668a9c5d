package com.bratevio.LaguUpindanIpinTerbaru;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad service, which is not part of this build: it loads no ads and
 * leaves the ad layout empty.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	public static void resetAd() {
	}
}
