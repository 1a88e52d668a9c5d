package com.bratevio.LaguUpindanIpinTerbaru;

// SKELETON: filled in by the track info work.
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
