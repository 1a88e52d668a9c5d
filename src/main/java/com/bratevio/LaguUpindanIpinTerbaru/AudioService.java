/*
 * Plays one playlist's tracks on the main thread. Commands arrive through onStartCommand,
 * MediaPlayer callbacks arrive on the main thread, and the playlist managers' threads post into
 * the Handler through the static instance. Each track gets a new MediaPlayer prepared
 * asynchronously; onPrepared starts it and onCompletion moves on. Every state change goes through
 * setState, which copies the state into the playlist and broadcasts it. An asset plays from the
 * APK; a remote track plays from the cache file when the map marks it cached, otherwise it streams
 * its URL.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist, started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions
 * and bound by the screens, which read its state and hear of changes through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * Actions, extras and broadcasts are these prefixes plus a suffix, for example ACTION +
	 * "PLAY".
	 */
	private static final String ACTION= "com.bratevio.LaguUpindanIpinTerbaru.audio.action.";
	private static final String EXTRA= "com.bratevio.LaguUpindanIpinTerbaru.extra.";
	private static final String BROADCAST= "com.bratevio.LaguUpindanIpinTerbaru.broadcast.";
	/**
	 * The cache file the screens switch the cache service to; a downloaded track plays from it.
	 */
	private static final String CACHE_FILE_NAME= "audio_cache.dat";

	/**
	 * The running service; the playlist managers' threads reach it through onPlaylistLoaded.
	 */
	static volatile AudioService instance;

	/**
	 * Where the next prepared track starts, in ms; it is used once.
	 */
	int startPosition;

	/**
	 * Bound to the main looper, so work posted from the managers' threads runs on the same thread
	 * as commands and player callbacks, and the fields need no locking.
	 */
	private final Handler handler= new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private Playlist playlist;
	/**
	 * The track the player holds; it stays after a stop so that PLAY can tell it from another.
	 */
	private AudioItem item;
	private PlaybackState state= PlaybackState.Stopped;
	/**
	 * Chooses between playlist.playPosition and startPosition in onPrepared.
	 */
	private boolean resumeEnabled;
	private boolean streaming;
	/**
	 * Kept across PLAY requests that carry no PLAYER_TYPE and sent in every STATE_CHANGED
	 * broadcast.
	 */
	private int playerType;
	/**
	 * A PLAY for a playlist the service does not hold waits here until its playlist is loaded.
	 * Its title finds the track again when the playlist was rebuilt meanwhile.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	private String pendingTitle;

	/**
	 * Called on a playlist manager's thread once it has read a saved playlist.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		final AudioService service= instance;
		// Does nothing when the service is not running. Otherwise playLoaded runs later on the
		// main thread.
		if(service != null && playlist != null)
			service.handler.post(() -> service.playLoaded(playlist));
	}

	/**
	 * Called on a playlist manager's thread with a playlist, as it was, that it has rebuilt from
	 * the arrays: a track index taken from the old tracks no longer counts.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		final AudioService service= instance;
		if(service != null && playlist != null)
			service.handler.post(() -> {
				// Setting -1 makes playLoaded find the track by its title instead.
				if(service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id))
					service.pendingIndex= -1;
			});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster= LocalBroadcastManager.getInstance(this);
		instance= this;
	}

	@Override
	public void onDestroy() {
		release();
		// Drops any posted playLoaded or index reset so it cannot run after destruction.
		handler.removeCallbacksAndMessages(null);
		instance= null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which matches none of the branches.
		String action= intent != null ? intent.getAction() : null;
		if(getPlayAction().equals(action))
			play(intent);
		else if(getPauseAction().equals(action))
			pause();
		else if(getStopAction().equals(action))
			stop();
		else if(getPreviousAction().equals(action)) {
			// previous() and next() report whether the current index moved; only then is a new
			// track prepared.
			if(playlist != null && playlist.previous())
				prepareCurrent();
		} else if(getNextAction().equals(action)) {
			if(playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL))
				prepareCurrent();
		}
		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY that names a playlist the service does not hold asks its manager to load it first.
	 * A newer PLAY replaces one that waits.
	 */
	private void play(Intent intent) {
		// Cleared first, so any waiting PLAY is dropped even when this one plays at once.
		pendingPlaylistId= null;
		// Without the extra, the last player type stays.
		playerType= intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		// -1 when absent, which playIndex treats as the current track.
		int index= intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId= intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId= playlistId;
			pendingIndex= index;
			pendingTitle= intent.getStringExtra(EXTRA + "TITLE");
			try {
				((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
			} catch(PendingIntent.CanceledException e) {
				pendingPlaylistId= null;
			}
			return;
		}
		playIndex(index);
	}

	private void playLoaded(Playlist loaded) {
		// Ignores loads of other playlists, and loads arriving after a newer PLAY dropped the
		// wait.
		if(pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id))
			return;
		pendingPlaylistId= null;
		int index= pendingIndex;
		// Example: pendingIndex -1 with tracks "A", "B", "C" and title "B": i=1 sets index 1 and
		// the loop stops. If no title matches, the playlist is still set but nothing plays.
		for(int i= 0; !loaded.isValidIndex(index) && i < loaded.size(); ++i)
			if(loaded.getItem(i).title.equals(pendingTitle))
				index= i;
		setPlaylist(loaded);
		if(loaded.isValidIndex(index))
			playIndex(index);
	}

	/**
	 * An index that is not a track's plays the current track, or the first one when there is
	 * none. The track that is already playing goes on; a paused one resumes.
	 */
	private void playIndex(int index) {
		if(playlist == null)
			return;
		AudioItem track= playlist.isValidIndex(index) ? playlist.getItem(index) : playlist.getCurrentItem();
		// For the same track that is not stopped, a Preparing or Playing track is left alone and a
		// Paused one resumes.
		if(track != null && AudioItem.same(track, item) && state != PlaybackState.Stopped) {
			if(state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		// With an invalid index and no current track, next() in MANUAL mode picks the track to
		// start.
		if(playlist.isValidIndex(index))
			playlist.setCurrentIndex(index);
		else if(track == null)
			playlist.next(Playlist.AdvanceMode.MANUAL);
		prepareCurrent();
	}

	private void prepareCurrent() {
		// The old player is released first. item is updated even to null, so getCurrentItem
		// matches the playlist.
		release();
		item= playlist.getCurrentItem();
		if(item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		player= new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if(item.isAsset()) {
				streaming= false;
				// An asset's uri is relative to the playlist's folder; an empty folder means the
				// assets root.
				AssetFileDescriptor fd= getAssets().openFd(playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer does not need the descriptor after setDataSource returns, so it is
				// closed here.
				fd.close();
			} else {
				AudioCacheMap cache= AudioCacheService.findMap(CACHE_FILE_NAME);
				// Streams unless the map marks the uri as cached, which is the pinned flag; a
				// missing map always streams.
				streaming= cache == null || !cache.isCached(item.uri);
				player.setDataSource(streaming ? item.uri : cache.getPath(item.uri));
			}
			// The state and track broadcasts go out before prepareAsync, so screens show Preparing
			// and the new title at once.
			setState(PlaybackState.Preparing);
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
			// Either onPrepared or onError follows later on the main thread.
			player.prepareAsync();
		} catch(IOException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// startPosition is reset even when resume supplies the position, so it is used at most
		// once.
		int position= resumeEnabled ? playlist.playPosition : startPosition;
		startPosition= 0;
		// A position of 0 starts from the beginning without a seek.
		if(position > 0)
			mp.seekTo(position);
		mp.start();
		setState(PlaybackState.Playing);
		broadcastPosition(position);
	}

	/**
	 * The end of a track moves on as the playlist's repeat mode says, or stops at the end.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC lets the playlist apply its repeat mode; false means the list has ended.
		if(playlist.next(Playlist.AdvanceMode.AUTOMATIC))
			prepareCurrent();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void fail() {
		release();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, item.title)));
	}

	/**
	 * The paused position is kept in the playlist, where a play with resume enabled starts.
	 */
	private void pause() {
		// Only a Playing track pauses; a PAUSE during Preparing is ignored.
		if(state == PlaybackState.Playing) {
			player.pause();
			playlist.playPosition= player.getCurrentPosition();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		release();
		// Avoids a second STATE_CHANGED broadcast when the service is already stopped.
		if(state != PlaybackState.Stopped)
			setState(PlaybackState.Stopped);
		// Ends the started service; screens still bound keep it alive until they unbind.
		stopSelf();
	}

	private void release() {
		if(player != null) {
			player.release();
			player= null;
		}
	}

	private void setState(PlaybackState newState) {
		state= newState;
		// playlist.playerState is what the list adapter shows in the current track's row.
		if(playlist != null)
			playlist.playerState= newState;
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void broadcastPosition(int position) {
		broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * A screen whose playlist is not loaded yet passes null, which leaves the service's own.
	 */
	void setPlaylist(Playlist playlist) {
		if(playlist != null)
			this.playlist= playlist;
	}

	AudioItem getCurrentItem() {
		return item;
	}

	PlaybackState getState() {
		return state;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if(playlist != null)
			playlist.repeatMode= mode;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	String getPlayAction() { return ACTION + "PLAY"; }
	String getPauseAction() { return ACTION + "PAUSE"; }
	String getStopAction() { return ACTION + "STOP"; }
	String getPreviousAction() { return ACTION + "PREVIOUS"; }
	String getNextAction() { return ACTION + "NEXT"; }

	/**
	 * Example: title "Song" by artist "A" gives "Song (A)", as the screen writes a track's details.
	 */
	String getNowPlayingText() {
		if(item == null)
			return "";
		return item.artist != null && item.artist.length() > 0 ? item.title + " (" + item.artist + ")" : item.title;
	}

	boolean isPlaying() { return state == PlaybackState.Playing; }
	boolean isPaused() { return state == PlaybackState.Paused; }
	boolean isStopped() { return state == PlaybackState.Stopped; }
	boolean isPrepared() { return isPlaying() || isPaused(); }

	boolean isStreaming() {
		// False once stopped, even though streaming keeps the last track's value.
		return streaming && state != PlaybackState.Stopped;
	}

	int getCurrentPosition() {
		// -1 unless a track is Playing or Paused, where the player holds a position; the same rule
		// holds for getDuration and seekTo.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	void seekTo(int position) {
		if(isPrepared()) {
			player.seekTo(position);
			broadcastPosition(position);
		}
	}

	/**
	 * With resume enabled, a track starts where the playlist last left it rather than at
	 * startPosition.
	 */
	void setResumeEnabled(boolean enabled) {
		resumeEnabled= enabled;
	}
}
