/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a PlaylistStatus name in
 * shared preferences so other components can poll it through the static helpers. A load reads a
 * saved playlist file, checks its age, and keeps the result in a static field. An expand builds a
 * new playlist from that stored playlist plus four string-array resources, then may save it, and a
 * save writes the stored playlist to a file. Expand and save therefore need a prior successful
 * load or a setLoadedPlaylist call. Cancel intents are handled in onStartCommand on the main
 * thread, which sets flags that the running job checks.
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

public class Audio570532_PlaylistManager extends IntentService {
    /**
     * The trailing dot is what updateStatus strips to name its preferences file, giving the same
     * name that getSavedStatus spells out in full.
     */
    private static final String PREFIX = "com.bratevio.LaguUpindanIpinTerbaru.Audio570532.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX +  "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX +  "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX +  "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX +  "action.CANCEL";
    /**
     * The extra keys use a namespace without the Audio570532 segment, so they are written out in
     * full rather than built from PREFIX, and receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME =
            "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.bratevio.LaguUpindanIpinTerbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This is 86,400,000 ms, used only when a load intent has no max-age extra. createLoadIntent
     * always supplies 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Mirrors the last status written to preferences. It is volatile because onDestroy and
     * onStartCommand read it on the main thread while a job writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives each service instance, since the IntentService stops once
     * its queue is empty. Expand and save read it, and load and expand replace it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Holds the file reader during a load and the writer during a save. The main thread may set
     * its state to CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public Audio570532_PlaylistManager() {
        super("Audio570532_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio570532_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null and sets STALE, NOT_FOUND or ERROR_LOADING when the file is unusable. For
     * example, with maxAgeMillis 86,400,000 and savedTime two days back, age is 172,800,000, which
     * exceeds the limit, so the file is STALE. A negative age, meaning savedTime is later than
     * now, is also STALE. If the loader is still running or was cancelled after open, it returns
     * null without changing the status. On success it sets FRESH and notifies AudioService before
     * returning.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (! loader.isRunning() && ! loader.isCancelled()) {
                    long age = now - loader.savedTime;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        result = loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                        return result;
                    }
                } else {
                    return null;
                }
            } catch (FileNotFoundException fnfe) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            updateStatus(newStatus);
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context
     * without a service instance. A stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.bratevio.LaguUpindanIpinTerbaru.Audio570532.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String pref = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(pref);
        }
        return result;
    }

    // Prefix shared by this service's action and broadcast names
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets callers supply the playlist that later expand and save jobs use, without running a
     * load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends with ERROR_SAVING and an error broadcast.
     * Otherwise the status goes SAVING then SAVED, and the saved broadcast carries the file name.
     * A cancel that arrives during the write marks this writer, because it replaces the loader
     * field.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.write(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Uses commit, which writes synchronously, so a status check made after this returns sees the
     * new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell failure kinds apart. Callers set the
     * status with updateStatus first.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getSavedStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain a reference to the singleton LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left alone while SAVING so a file write in progress is not marked cancelled. In
     * every other state an active or finished loader is marked CANCELLED, and a running or
     * finished expander is cancelled.
     */
    @Override
    public void onDestroy () {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isActive() || loader.isFinished())) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isFinished()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // The cancel checks below override the result even when a playlist was read, and
                // in that case loadPlaylist has already notified AudioService.
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Don't broadcast if cancelled or loader running or expander cancelled
                if (cancelled || (loader != null && loader.isRunning()) ||
                        (expander != null && expander.isCancelled()))
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // No playlist means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or left
                // LOADING when the loader was interrupted, and that status is what gets reported.
                if (playlist == null) {
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra(EXTRA_STATUS, status.name());
                    intent1.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent1);
                } else {
                    if (playlist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is set before broadcasting so receivers calling
                        // getLoadedPlaylist get this playlist.
                        loadedPlaylist = playlist;
                        intent1.putExtra(EXTRA_FILENAME, fileName);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = Audio570532_PlaylistManager.loadedPlaylist;
                String playlistId = null;
                if (loadedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = loadedPlaylist.id;
                }
                Playlist playlist = null;
                // Each resource id defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException, so expand intents must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name disables saving. A null name with the flag set gets through
                // here, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding =
                    (! "".equals(fileName)) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                            false;
                // A cancel received before the build starts stops the job here. Cancels received
                // during the build are caught by the expander check further on.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistBuilder(
                                loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = loadedPlaylist.title;
                            expander.author = loadedPlaylist.author;
                            expander.description = loadedPlaylist.description;
                            expander.url = loadedPlaylist.url;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Don't broadcast if expander was cancelled
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Playlist expanded?
                if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, because the
                    // static field is replaced only afterwards.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    if (playlist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio570532_PlaylistManager.loadedPlaylist = playlist;
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                    // The save runs after the expanded broadcast, so receivers see EXPANDED and
                    // then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is stored, and savePlaylist reports ERROR_SAVING when
                // none is loaded.
                updateStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = Audio570532_PlaylistManager.loadedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onHandleIntent would see the intent only after the
        // current job finished. The flag stays set for the rest of this instance, so jobs already
        // queued report cancellation. The cancel intent is still passed to super, which queues it,
        // and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
