package com.bratevio.LaguUpindanIpinTerbaru;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: filled in by the playback work.
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static AudioService instance;

	int startPosition;

	static void onPlaylistLoaded(Playlist playlist) {}
	static void onPlaylistExpanded(Playlist playlist) {}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	Playlist getPlaylist() { return null; }
	void setPlaylist(Playlist playlist) {}
	AudioItem getCurrentItem() { return null; }
	PlaybackState getState() { return PlaybackState.Stopped; }
	Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	void setRepeatMode(Playlist.RepeatMode mode) {}
	Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	String getPlayAction() { return ""; }
	String getPauseAction() { return ""; }
	String getStopAction() { return ""; }
	String getPreviousAction() { return ""; }
	String getNextAction() { return ""; }
	String getNowPlayingText() { return ""; }
	boolean isPlaying() { return false; }
	boolean isPaused() { return false; }
	boolean isStopped() { return true; }
	boolean isPrepared() { return false; }
	boolean isStreaming() { return false; }
	int getCurrentPosition() { return -1; }
	int getDuration() { return -1; }
	void seekTo(int position) {}
	void setResumeEnabled(boolean enabled) {}
}
