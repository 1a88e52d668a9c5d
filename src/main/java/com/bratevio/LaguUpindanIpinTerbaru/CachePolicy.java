package com.bratevio.LaguUpindanIpinTerbaru;

// SKELETON: filled in by the cache work.
public final class CachePolicy {
	static boolean isEnabled() { return true; }
	static boolean isWifiOnly() { return false; }
	static boolean withinGracePeriod() { return true; }
}
