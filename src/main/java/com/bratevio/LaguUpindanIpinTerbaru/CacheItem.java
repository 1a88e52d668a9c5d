package com.bratevio.LaguUpindanIpinTerbaru;

// SKELETON: filled in by the cache work.
public class CacheItem {
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	CacheState state= CacheState.NONE;
	String filePath;
	boolean cached;

	static CacheItem empty() {
		return new CacheItem();
	}
}
