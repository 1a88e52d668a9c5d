/*
 * Background service that loads a playlist from a file, expands a loaded playlist with tracks
 * taken from string-array resources, and saves it back to a file, reporting each outcome as a
 * local broadcast. Intents are handled one at a time on the IntentService worker thread by
 * onHandleIntent, while a cancel intent is caught earlier on the main thread in onStartCommand;
 * the volatile fields let the two threads see each other's writes. The current playlist lives in
 * the static loadedPlaylist, which a load sets, an expand reads and replaces, and a save writes
 * out, so expand and save need an earlier successful load. Every status change is also written to
 * private shared preferences, so the static helpers can report progress without a service
 * instance.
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

public class Audio570534_PlaylistManager extends IntentService {

    /**
     * Action strings that onHandleIntent and onStartCommand dispatch on; CANCEL is acted on only
     * in onStartCommand and matches no branch in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.action.LOAD",
        ACTION_EXPAND = "com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.action.EXPAND",
        ACTION_CANCEL = "com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.action.CANCEL",
        ACTION_SAVE = "com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME =
        "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
        "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.STATUS";

    /**
     * Result actions sent through the local broadcaster; each carries category DEFAULT, and ERROR
     * and NOT_LOADED also carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_EXPANDED =
            "com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED =
            "com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.broadcast.PLAYLIST_SAVED",
        BROADCAST_PLAYLIST_NOT_LOADED =
            "com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_ERROR =
            "com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager.broadcast.ERROR";

    /**
     * Preference file and key under which setStatus stores the status name and readStatus reads it
     * back.
     */
    private static final String SHARED_PREFERENCES_NAME =
        "com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager",
        AUDIO_STATE_SHARED_PREF_KEY_STATUS =
        "STATUS";

    /**
     * Static so it outlives each service instance and is shared with the static accessors; load
     * and expand replace it only when they succeed.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Kept in fields rather than locals so onDestroy and a cancel arriving on the main thread can
     * mark the file or builder cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public static String getActionPrefix() { return "com.bratevio.LaguUpindanIpinTerbaru.Audio570534.PlaylistManager."; }

    /**
     * Set only by a cancel intent; checked after a load and again before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Creates an intent that starts this service to load the Playlist saved in the file with the
     * given name, whatever the age of that file.
     * @param context The current Context
     * @param filename The relative (i.e. not fully qualified) filename containing the Playlist defn
     * @return An intent to load a playlist in a background IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip its age check, so a file of any age is accepted.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio570534_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Reads the persisted status, so callers need no running service; it returns UNKNOWN when
     * nothing has been stored yet. valueOf needs the stored text to be an exact constant name,
     * which holds for strings written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences savedStatusHash = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
            Context.MODE_PRIVATE);
        if (savedStatusHash != null && savedStatusHash.contains(AUDIO_STATE_SHARED_PREF_KEY_STATUS))
            playlistStatus = PlaylistStatus.valueOf(savedStatusHash.getString(AUDIO_STATE_SHARED_PREF_KEY_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public Audio570534_PlaylistManager() {
        super("Audio570534_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so they reach only receivers registered
        // with it inside this process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any file access or playlist expansion that is still under way
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isBuilding() || playlistExpander.isPaused()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier intent is still being handled on the worker; the cancel intent is still passed
        // to super and later reaches onHandleIntent, where it matches no action.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, used only when the extra is absent; intents built by
                // createLoadIntent always carry 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    // Load playlist without expanding it
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel signals wins over the result, so a playlist read
                    // before the cancel is discarded and never published.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // Notify caller of successful playlist load, but NOT expansion
                    if (playlist != null) {
                        Intent intentPlaylistLoaded = new Intent();
                        intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(intentPlaylistLoaded);
                    } else {
                        // EXTRA_STATUS tells receivers why: loadPlaylist sets STALE, NOT_FOUND or
                        // ERROR_LOADING, but when the file reports cancelled or an error right
                        // after open the status is still LOADING.
                        Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intentPlaylistNotLoaded);
                        return;
                    }
                    return;
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                String playlistID = null;

                if (playlist != null) {
                    final Playlist unexpandedPlaylist = playlist;
                    playlistID = playlist.id;
                    // Each ID names a string array and defaults to 0 when the extra is missing;
                    // addTracks receives the four arrays in the order files, titles, descriptions,
                    // types.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one passes this test: with
                    // filename null and the flag true, saveAfterExpanding is true and savePlaylist
                    // then broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist == null) {
                        playlist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // The builder is stored in the field before building so a cancel or
                            // onDestroy can stop it mid-build; it starts from the loaded
                            // playlist's id and name.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResID),
                                    titles = resources.getStringArray(titlesResID),
                                    desc = resources.getStringArray(descriptionsResID),
                                    types = resources.getStringArray(trackTypesResID);
                                // First, copy the playlist's properties into the builder
                                playlistExpander.title = playlist.title;
                                playlistExpander.description = playlist.description;
                                playlistExpander.subtitle = playlist.subtitle;
                                playlistExpander.extras = playlist.extras;
                                // Then add the tracks and build the expanded playlist
                                playlist = playlistExpander
                                    .addTracks(files, titles, desc, types)
                                    .build();
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // Checked before the result, so a build stopped by a cancel is reported as
                    // CANCELLED_EXPANDING with the old playlist id even when build returned a
                    // playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the playlist as it was before expansion, captured before the
                        // local variable was replaced by the built one.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        // Notify caller of successful playlist load AND expansion
                        Intent intentPlaylistExpanded = new Intent();
                        intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast, so
                        // receivers reading getLoadedPlaylist see the expanded version; any save
                        // runs only after receivers are notified.
                        loadedPlaylist = playlist;
                        intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(intentPlaylistExpanded);
                        if (saveAfterExpanding) { savePlaylist(playlist, filename); }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    return;
                } else {
                    // No loaded playlist exists, so an expand without an earlier successful load
                    // ends here.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is currently loaded, expanded or not; savePlaylist turns a null
                // playlist or filename into ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Status comes from the field, so each caller sets the failure status before calling; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        // Notify caller of the failure
        Intent intentPlaylistError = new Intent();
        intentPlaylistError.setAction(BROADCAST_ERROR);
        intentPlaylistError.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentPlaylistError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intentPlaylistError.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intentPlaylistError);
    }

    /**
     * Stores the given Playlist to a file with the given name and broadcasts whether this
     * succeeded or failed.
     * @param playlist The Playlist instance to store in a file
     * @param filename The name of the file where the Playlist is to be saved
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename is still attached to the error broadcast, a null one is not.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so a cancel can reach it; onDestroy leaves it alone while status is
        // SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) { return; }
        try {
            playlistFile.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVED is persisted before the broadcast, so a receiver that calls readStatus already
        // sees it.
        setStatus(PlaylistStatus.SAVED);
        // Notify caller of playlist save success
        Intent intentPlaylistSaved = new Intent();
        intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intentPlaylistSaved);
    }

    /**
     * Loads the Playlist stored in the file with the given name.
     * Returns null if loading was cancelled or failed, or if maxAgeMillisecs is positive and the
     * file is older than that.
     * @param filename The relative filename that refers to the file to load as a Playlist
     * @param maxAgeMillisecs The maximum accepted age of the file; zero or less accepts any age
     * @return an equivalent Playlist instance, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) { return playlist; }

        try {
            // The clock is read before open, so the file's age is measured from the start of this
            // call.
            final long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            if (playlistFile.isCancelled() || playlistFile.hasError()) return playlist;
            final long playlistAge = now - playlistFile.savedTime;
            // The age check runs only for a positive limit. Example: limit 86400000 and a file
            // saved 90000000 ms ago gives age 90000000, above the limit, so status becomes STALE
            // and nothing is read. A savedTime later than now gives a negative age and is treated
            // as stale too.
            if (maxAgeMillisecs > 0L && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH and the AudioService callback follow only a read that did not throw.
            playlist = playlistFile.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The field is updated first and then persisted; commit writes synchronously on the calling
     * thread, so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences savedStatusHash = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (savedStatusHash != null) {
            SharedPreferences.Editor editor = savedStatusHash.edit();
            if (editor != null) {
                editor.putString(AUDIO_STATE_SHARED_PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
