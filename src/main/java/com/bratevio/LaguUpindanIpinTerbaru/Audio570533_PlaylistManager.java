/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves a playlist, handling one queued request at a time on its
 * worker thread. Each step records a status both in a volatile field and in private shared
 * preferences under "STATUS", so other components can poll it through readStatus and the is*
 * helpers. Results go out as local broadcasts, and a loaded or expanded playlist becomes the
 * static currentPlaylist that later EXPAND and SAVE requests read. A CANCEL intent is caught in
 * onStartCommand on the calling thread, so it can stop a request that is already running.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is responsible for loading, expanding, and saving playlists.
 * It runs in the background (i.e. in a different thread) so that playlist
 * operations that require a significant amount of time do not block the user
 * interface.
 */
public class Audio570533_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy may set its state to CANCELLED while the
	 * worker thread is using it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Holds the last value given to setStatus; the error and not-loaded broadcasts copy its name
	 * into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; once true, a LOAD result is reported as CANCELLED_LOADING and an
	 * EXPAND stops before building.
	 */
	private volatile boolean cancelled; // if the user has cancelled this
										// operation

	// the most recently loaded or expanded playlist
	private static Playlist currentPlaylist;

	// local broadcast manager used to send the results to the rest of the app
	private LocalBroadcastManager broadcastManager;

	/**
	 * Action names are built from this prefix, for example prefix + "action.LOAD" and prefix +
	 * "broadcast.ERROR".
	 */
	static final String prefix = "com.bratevio.LaguUpindanIpinTerbaru.Audio570533.PlaylistManager.";

	// intent extras use a prefix without the class number
	static final String extraPrefix = "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.";

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
	 * maxAgeMillisecs is greater than 0.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// create intent to load the playlist
		final Intent intent = new Intent(prefix + "action.LOAD", null, context,
				Audio570533_PlaylistManager.class);
		intent.putExtra(extraPrefix + "FILENAME", filename); // file for
																// playlist
		// 0 means the playlist is loaded regardless of its age
		intent.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// status information *****************************************************
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet; a stored string that is not a
		// constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.bratevio.LaguUpindanIpinTerbaru.Audio570533.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
	 * expansion.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// PlaylistManager ********************************************************
	public static String getActionPrefix() {
		return prefix;
	}

	public Audio570533_PlaylistManager() {
		super("Audio570533_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * While saving, the loader is left alone so the write is not cut off; a pending or running
	 * expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// cancel whatever is running now
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD sets LOADING first; a null or empty filename ends with ERROR_LOADING and an
			// error broadcast without loading anything.
			if ((prefix + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// load the playlist given in the arguments
				final String filename = intent.getStringExtra(extraPrefix
						+ "FILENAME");
				// Without the extra, the default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms,
				// which is one day.
				final long maxAgeMillisecs = intent.getLongExtra(extraPrefix
						+ "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Cancellation is checked after loading, so a cancel that arrived during the
					// read replaces whatever status loadPlaylist set with CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null)
							broadcastPlaylistLoaded(filename, playlist);
						else {
							// A null playlist that was not cancelled carries the status
							// loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
							// why nothing was loaded.
							final Intent notLoaded = new Intent();
							notLoaded.setAction(prefix
									+ "broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							notLoaded.putExtra(extraPrefix + "STATUS",
									status.name());
							notLoaded.putExtra(extraPrefix + "FILENAME", filename);
							broadcastManager.sendBroadcast(notLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ((prefix + "action.EXPAND").equals(action)) {
				// Expansion works on currentPlaylist from an earlier load or setCurrentPlaylist;
				// without one, it reports ERROR_EXPANDING with neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				// expand the current playlist with the tracks from the resources
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResourceId = intent.getIntExtra(
							extraPrefix + "FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra(
							extraPrefix + "TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent
							.getIntExtra(
									extraPrefix
											+ "DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResourceId = intent
							.getIntExtra(
									extraPrefix
											+ "TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra(extraPrefix
									+ "FILENAME");
					// Saving after expansion needs both the flag and a non-empty filename; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)
							&& intent
									.getBooleanExtra(
											extraPrefix
													+ "SAVE_AFTER_EXPANDING",
											false) ? true : false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id,
									playlist.title);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResourceId);
								final String[] titles = resources
										.getStringArray(titlesResourceId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResourceId);
								// Copying the current track, modes and play position keeps
								// playback where it was in the playlist before expansion.
								expander.currentTrack = playlist.currentTrack;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.playPosition = playlist.playPosition;
								expandedPlaylist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// The cancel check comes before the success check because CANCEL can reach the
					// expander while addTracks is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// AudioService is passed the playlist from before expansion, while the
						// broadcast names the expanded one and broadcastPlaylistExpanded stores it
						// as currentPlaylist.
						setStatus(PlaylistStatus.EXPANDED);
						// notify others that the playlist changed
						AudioService
								.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(
								expandedPlaylist.id,
								expandedPlaylist);
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((prefix + "action.SAVE").equals(action)) { // save
																// playlist
																// as filename
																// given in the
																// arguments
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(extraPrefix
						+ "FILENAME");
				savePlaylist(playlist, filename);
			} else if ((prefix + "action.CANCEL").equals(action)) { // cancel
																	// operation
				// cancellation is handled in the on start command so do nothing
				// here
			}
		}
	}

	/**
	 * Returns the playlist only when the file opens cleanly and is fresh enough; currentPlaylist
	 * is not set here but in broadcastPlaylistLoaded. The time is read before open so that age is
	 * measured from when the request started.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					// Example: with a max age of 86,400,000 ms and a file saved 90,000,000 ms ago,
					// age exceeds the limit and the status becomes STALE. A negative age, meaning
					// a saved time later than now, is also treated as stale.
					final long age = now - loader.savedTime;
					if (maxAgeMillisecs > 0
							&& (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// load the playlist if it was modified within the max
						// age
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// notify others that the playlist changed
						AudioService.onPlaylistLoaded(
								playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass and
				// would otherwise fall into the general case.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new PlaylistFile and stores it in loader, so a CANCEL during the
	 * write reaches it. Any rejected argument or write failure falls through to ERROR_SAVING and
	 * an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(prefix
							+ "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(extraPrefix + "FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here skips the error status and error broadcast below.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this method returns already
	 * sees the new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.bratevio.LaguUpindanIpinTerbaru.Audio570533.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(final String filename,
			final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(prefix
					+ "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before broadcasting so that receivers calling
			// getCurrentPlaylist get the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(extraPrefix + "FILENAME", filename);
			intent.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(final String playlistId,
			final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(prefix
					+ "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The filename and playlist id are added only when they are non-null; the status is always
	 * included.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(prefix + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraPrefix + "STATUS", status.name());
		if (filename != null)
			intent.putExtra(extraPrefix + "FILENAME", filename);
		if (playlistId != null)
			intent.putExtra(extraPrefix + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio570533_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is still working on an earlier request. The CANCEL intent is then passed on
	 * to the queue, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((prefix + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
