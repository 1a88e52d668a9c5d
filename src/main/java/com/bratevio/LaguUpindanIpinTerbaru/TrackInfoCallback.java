/*
 * A single-method callback through which a track file's metadata lookup reports back.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

/**
 * Receives a track file's info on the main thread: null when the file's metadata could not be
 * read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
