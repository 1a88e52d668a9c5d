/*
 * STREAM is the only constant, so it is all that PodcastPreferences.getPlayerType can return.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

/**
 * How the audio screen plays its tracks: streamed by AudioService.
 */
public enum PlayerType {
	STREAM
}
