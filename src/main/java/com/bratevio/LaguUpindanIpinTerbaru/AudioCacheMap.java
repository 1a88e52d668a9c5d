package com.bratevio.LaguUpindanIpinTerbaru;

// SKELETON: filled in by the cache work.
public class AudioCacheMap {
	interface DeleteListener {
		void onDeleteResult(String fromUri, String toPath, boolean deleteSucceeded);
	}

	static final AudioCacheMap EMPTY= new AudioCacheMap(null);

	AudioCacheController.StatusListener statusChangeListener;
	DeleteListener deleteListener;

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener= deleteListener;
	}

	CacheItem getItem(String fromUri) { throw new UnsupportedOperationException(); }
	CacheItem.CacheState getState(String fromUri) { throw new UnsupportedOperationException(); }
	String createPath(String fromUri) { throw new UnsupportedOperationException(); }
	String getCacheDirectory() { throw new UnsupportedOperationException(); }
	String getPath(String fromUri) { throw new UnsupportedOperationException(); }
	boolean isCached(String fromUri) { throw new UnsupportedOperationException(); }
	boolean isTracked(String fromUri) { throw new UnsupportedOperationException(); }
	void merge(AudioCacheMap other) { throw new UnsupportedOperationException(); }
	void setPath(String fromUri, String path) { throw new UnsupportedOperationException(); }
	void setPinned(String fromUri, boolean pinned) { throw new UnsupportedOperationException(); }
	void setProgress(String fromUri, int progress) { throw new UnsupportedOperationException(); }
	void setState(String fromUri, CacheItem.CacheState state) { throw new UnsupportedOperationException(); }
}
