/*
 * A plain holder, written whole into the cache file by Java serialization, that other classes read
 * and change through its package-private fields.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import java.io.Serializable;

/**
 * What the audio cache knows of one track: its download or playback state and its cached file.
 * Items are saved as they are in the cache file, so they are Serializable.
 */
public class CacheItem implements Serializable {
	/**
	 * A fixed serial version lets items saved earlier still be read after the class is rebuilt.
	 */
	private static final long serialVersionUID= 1L;

	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	CacheState state= CacheState.NONE;
	/**
	 * The file's name in the cache directory; AudioCacheService.getCacheFilePath resolves it.
	 */
	String filePath;
	/**
	 * True while a downloaded file is kept for the track.
	 */
	boolean cached;
	/**
	 * The stored position in the track.
	 */
	int progress;

	/**
	 * The empty item is in state NONE, with no file name, not cached and at position 0.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
