/*
 * Declares the cache operations a screen calls, each keyed by a track's source uri, together with
 * the listener that hears an item's state change.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.app.PendingIntent;

/**
 * What a screen may ask of the audio cache: the cached copies of remote tracks, each tracked by
 * its source uri.
 */
public interface AudioCacheController {
	interface StatusListener {
		/**
		 * As AudioCacheMap.setState shows, this is called only when the state really changes, and
		 * outside the map's lock, so it may call back into the map.
		 */
		void onStatusChanged(String fromUri, CacheItem.CacheState state);
	}

	/**
	 * From a map, an untracked uri gives an empty item rather than null.
	 */
	CacheItem getItem(String fromUri);
	String getCachePath(String fromUri);
	boolean isCached(String fromUri);
	boolean isTracked(String fromUri);
	void setStatus(String fromUri, CacheItem.CacheState status);
	void setPinned(String fromUri, boolean pinned);
	void setProgress(String fromUri, int progress);
	boolean download(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent);
	boolean queueDownload(String fromUri);
	void cancelDownload(String fromUri);
	boolean deleteCachedFile(String fromUri);
	void switchToFile(String fileName);
	void loadAndMerge(String fileName);
}
