package com.bratevio.LaguUpindanIpinTerbaru;

// SKELETON: filled in by the track info work.
public class ShoutcastStatus {
	private static final ShoutcastStatus EMPTY= new ShoutcastStatus();

	int streamStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle= "";

	static ShoutcastStatus empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
