package com.bratevio.LaguUpindanIpinTerbaru;

// SKELETON: filled in by the track info work.
public class TrackInfo {
	String artist;
	String album;
	String year;
}
