/*
 * Static switches that the rest of the app reads through the three getters; they start with
 * downloads allowed on any network and kept files allowed.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

/**
 * The rules the offline cache follows. They are settings of the whole app.
 */
public final class CachePolicy {
	/**
	 * Whether new downloads into the cache are allowed.
	 */
	static volatile boolean enabled= true;
	/**
	 * Whether downloads are meant for Wi-Fi; the screen's sync then queues waiting tracks again.
	 */
	static volatile boolean wifiOnly= false;
	/**
	 * Whether downloaded files may still be kept; once it is over the screen's sync unpins them.
	 */
	static volatile boolean gracePeriod= true;

	/**
	 * There are no instances: everything here is static.
	 */
	private CachePolicy() {
	}

	/**
	 * The fields are volatile, so a value set on one thread is seen by the next read on another.
	 */
	static boolean isEnabled() {
		return enabled;
	}

	static boolean isWifiOnly() {
		return wifiOnly;
	}

	static boolean withinGracePeriod() {
		return gracePeriod;
	}
}
