/*
 * Keeps a map of cached audio downloads for one named cache file at a time and drives separate
 * downloader, saver, loader and updater services through intents. It learns their results from
 * local broadcasts and reports its own AudioCache events the same way. Requests arrive through the
 * AudioCacheController methods or through start-command actions; download() fills the current map,
 * starts the downloader and keeps the service in the foreground while activeDownloads is above
 * zero. Four inner receivers update the map, the pending set and that counter from the helpers'
 * broadcasts, and when the counter reaches zero they save the map if it changed and leave the
 * foreground. Maps are shared with the saver and loader through a static registry keyed by cache
 * file name, and onCreate must run before any listener or receiver fires, because it sets the
 * broadcast and notification managers they use.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, through onStartCommand actions, and as a bound one, through
 * onBind. All of its state except the static registry belongs to one instance and is cleared or
 * dropped in onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Static, so it is shared by every instance and outlives onDestroy. It is created lazily on
     * the first registration, which means findMap returns null until then.
     */
    private static Map<String, AudioCacheMap> mapRegistry = null;

    /**
     * A null or empty name is ignored. A non-null map replaces any entry under the name, and a
     * null map removes it, so registerMap("a", null) drops "a".
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (mapRegistry == null) {
            mapRegistry = new ConcurrentHashMap<>();
        }
        if (mapRegistry != null) {
            if (map != null) {
                mapRegistry.put(fileName, map);
            } else {
                mapRegistry.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was ever registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap findMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || mapRegistry == null) {
            return null;
        }
        return mapRegistry.get(fileName);
    }

    /**
     * Assigned only in onCreate; every broadcast below goes through it, so only receivers in this
     * process hear them.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Map of the cache file named by currentFileName. switchCache and the merge-load branch
     * replace it, and onDestroy sets it to null, which is why the controller methods check it.
     */
    AudioCacheMap cacheMap;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight, or "" when none. startSaver uses it to refuse a
     * second save of the same file, and the saver receiver uses it to ignore results for other
     * files.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file being loaded through loadFile, or "" when none; loads started by
     * loadAndMerge do not set it.
     */
    private String loadingFileName;
    /**
     * Stays "" until switchToFile or switchCache sets it. It travels as the AUDIO_CACHE_FILENAME
     * extra with downloads and cancels, so the receivers can tell their own events apart.
     */
    private String currentFileName = "";
    /**
     * A file to load once the in-flight save ends; "" means nothing is queued.
     */
    private String queuedFileName = "";
    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor passes it to the first map. A failed delete is reported as an error whose
     * message includes the target path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean deleteSucceeded) {
            if (deleteSucceeded) {
                broadcastDeleted(fromUri, toPath);
            } else {
                // Failed to delete file
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Each state change stamps lastChangeTime, which keeps hasChanged true until a save started
     * afterwards completes. Then a STATUS_CHANGE broadcast carries the state's enum name and the
     * URI, and only after it is sent is the bound client's listener called.
     */
    private AudioCacheController.StatusListener statusChangeListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            // Broadcast status change
            Intent statusChangedIntent = new Intent();
            statusChangedIntent.setAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.broadcast.STATUS_CHANGE");
            statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusChangedIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.STATUS", state.name());
            statusChangedIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(statusChangedIntent);
            // Also notify the status listener
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    };
    // Used to save the cache only if it changed
    private long lastChangeTime;
    /**
     * Set only when a SAVED broadcast for savingFileName arrives, and then to the save's start
     * time rather than its arrival time.
     */
    private long lastSaveTime;
    /**
     * Stamped by startSaver just before the saver starts and copied into lastSaveTime on success.
     */
    private long savingStartTime;
    /**
     * Handles the five downloader events. Each one counts only when its cache file name is the
     * current one or when the current map tracks the URI; the DOWNLOADED branch also forwards
     * downloads that belong to other cache files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUDIO_CACHE_FILENAME");
            // With currentFileName "songs", an extra of "songs" gives true, while a missing extra
            // or "other" gives false and leaves the decision to isTracked.
            boolean thisCache = (fileName != null && fileName.equals(currentFileName));
            if ("com.bratevio.LaguUpindanIpinTerbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The URI joins the pending set even when the download was started elsewhere,
                    // so its later events count as an active download here.
                    if (thisCache || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        // Broadcast downloading event
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
                return;
            }
            // Success path: pin the item, mark it downloaded, fire autoplay, settle the pending
            // set and the counter, then broadcast.
            if ("com.bratevio.LaguUpindanIpinTerbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (thisCache || cacheMap.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TO_PATH");
                    cacheMap.setPinned(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentToRun = intent.getParcelableExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUTOPLAY_INTENT");
                        if (intentToRun != null) {
                            try {
                                // A PendingIntent that was cancelled in the meantime is skipped
                                // silently.
                                intentToRun.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    boolean activeDownload = false;
                    // Must be read before the URI is removed from the pending set below, or
                    // isPending would always be false by then.
                    if (thisCache || isPending(fromUri)) {
                        activeDownload = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Broadcast downloaded event
                    broadcastDownloaded(fromUri, toPath);
                    if (activeDownload) {
                        // Update active downloads count
                        activeDownloads--;
                        // The counter is floored at zero because pending entries can also come
                        // from DOWNLOADING events of downloads that download() never counted. When
                        // it reaches zero, the map is saved if changed and stopForeground(true)
                        // also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Stop foreground status
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs whether or not the URI was handled above. Example: a download started while
                // the current file was "a" finishes after a switch to "b", so the updater is asked
                // to record it in "a".
                if (!thisCache) {
                    // Let the updater service record the download in its cache file
                    String savePath = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TO_PATH");
                    if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                            savePath != null && !savePath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras are copied first, autoplay ones
                            // included, and the three puts after this overwrite any keys they
                            // share.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.PATH", savePath);
                        // The started service has to call startForeground itself soon after a
                        // start made this way on API 26 and later.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }
            if ("com.bratevio.LaguUpindanIpinTerbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisCache || cacheMap.isTracked(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TO_PATH");
                        // The name shown is the part after the last '/' or, failing that, the last
                        // '\\': "/data/cache/song.mp3" gives "song.mp3", "C:\\x\\y.mp3" gives
                        // "y.mp3", and "song.mp3" stays as it is.
                        String toFileName = "";
                        if (toPath != null) {
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                toFileName = toPath.substring(lastSlash + 1);
                            } else {
                                toFileName = toPath;
                            }
                        }
                        // Update notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(toFileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // The same id as startForeground in download(), so each update replaces
                        // the foreground notification in place. The byte counts are cast to int
                        // for the progress bar, and the builder is shared, so these values stay on
                        // it for later builds.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // Same accounting as DOWNLOADED but with no pinning, autoplay or broadcast; the item
            // only moves to CANCELLED.
            if ("com.bratevio.LaguUpindanIpinTerbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisCache || cacheMap.isTracked(fromUri)) {
                        boolean activeDownload = false;
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        // Read before the removal below, as in the DOWNLOADED branch.
                        if (thisCache || isPending(fromUri)) {
                            activeDownload = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (activeDownload) {
                            // Update active downloads count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Stop foreground status
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // The item moves to ERROR and the error is broadcast, with its message when the
            // downloader sent one; the counter is then settled as in the other end states.
            if ("com.bratevio.LaguUpindanIpinTerbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisCache || cacheMap.isTracked(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        // Broadcast the error
                        String errorMessage = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        // Read before the removal below, as in the DOWNLOADED branch.
                        boolean activeDownload = false;
                        if (thisCache || isPending(fromUri)) {
                            activeDownload = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (activeDownload) {
                            // Update active downloads count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Stop foreground status
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered once in onCreate and set back to null in onDestroy, which also serves as the
     * guard against registering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Reacts only to results for savingFileName. Each of the three outcomes clears it, so a later
     * save of the same file can start, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save counts from when the saver started, so hasChanged still sees changes
                    // made while it ran.
                    lastSaveTime = savingStartTime;
                    // Saving completed
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // A queued file name is loaded only after the save in flight has ended,
                    // whatever its outcome.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            // lastSaveTime is left alone, so hasChanged stays true and the next saveIfChanged
            // tries again.
            if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Saving cancelled
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            // As with a cancel, lastSaveTime is unchanged, so the unsaved changes are retried by
            // the next saveIfChanged.
            if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Saving failed
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loads started both by loadFile and by loadAndMerge; the MERGE_AND_DELETE extra tells
     * the two apart in every branch except CANCELLED.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        // A merge of the current file is skipped; otherwise the file currently in
                        // use would be deleted below.
                        if (fileName != null && fileName.length() > 0 &&
                                !fileName.equals(currentFileName)) {
                            // Merge the current map into the loaded one and delete the loaded file
                            AudioCacheMap newMap = findMap(fileName);
                            // Without a map registered under the loaded name nothing changes, no
                            // LOADED is broadcast and the file is neither deleted nor marked.
                            if (newMap != null) {
                                newMap.deleteListener = mapDeleteListener;
                                newMap.statusChangeListener = statusChangeListener;
                                // Merge all items from the current map
                                if (newMap != cacheMap && cacheMap != null) {
                                    newMap.merge(cacheMap);
                                }
                                // Switch to the loaded map
                                cacheMap = newMap;
                                // The merged map takes the current file's registry slot, so the
                                // next save under currentFileName writes the merged items.
                                registerMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. Deletion runs asynchronously with its result ignored,
                                // and the not-found mark below keeps loadAndMerge from reading the
                                // file again even if deletion fails.
                                File currentFile = getFileStreamPath(fileName);
                                String currentPath = currentFile.getAbsolutePath();
                                if (currentFile.exists()) {
                                    // Delete
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            // Result is ignored
                                        }
                                    }).execute(currentPath);
                                }
                                // The file has been merged, so it need not be loaded again
                                markNotFound(AudioCacheService.this, fileName);
                                // Remove the new map from the registry
                                if (mapRegistry != null) {
                                    // Only the registry entry under the loaded name goes; the same
                                    // map object stays registered under currentFileName.
                                    mapRegistry.remove(fileName);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Stamping the change time makes hasChanged true, so the merged map is
                            // written by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }
                    // switchCache finds the registered map here. When it is the map switchCache
                    // registered earlier, newMap equals cacheMap and the merge is skipped; if a
                    // different map is registered under the name, the current items are merged
                    // into it.
                    if (fileName.equals(currentFileName)) {
                        // Switch to the loaded map, merging the current items into it
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                    // Cleared only after switchCache; while it still names this file, a loadFile
                    // from switchCache's no-map branch returns without starting a second loader.
                    if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
                return;
            }
            // Only a loadFile load can match loadingFileName here; merge loads are not tracked by
            // it.
            if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            // A missing merge file is marked so loadAndMerge never asks for it again; a missing
            // file for a plain load is reported but not marked, so it can be retried.
            if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME");
                if (intent.getBooleanExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            // Merge-load errors are dropped without a broadcast or a not-found mark, so a later
            // loadAndMerge tries the file again.
            if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME");
                if (!intent.getBooleanExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the results of the SET_DOWNLOADED requests the downloader receiver forwards for
     * other cache files. Keys that are still pending here belong to downloads this service
     * counted, such as one started under file "a" whose URI the map of "b" no longer tracks after
     * a switch.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUTOPLAY", false);
                // The autoplay extras reach this intent only if the updater sends them along; a
                // cancelled PendingIntent is skipped.
                if (autoplay) {
                    PendingIntent intentToRun = intent.getParcelableExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUTOPLAY_INTENT");
                    if (intentToRun != null) {
                        try {
                            intentToRun.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // A pending key settles the pending set and the counter as the downloader receiver
                // does; any other key is only broadcast as downloaded.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Broadcast downloaded event
                    broadcastDownloaded(key, path);
                    // Update active downloads count
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Stop foreground status
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }
                // Not a pending download
                broadcastDownloaded(key, path);
                return;
            }
            // Only pending keys matter; the counter is settled without any broadcast.
            if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (!isPending(key)) {
                    // Not a pending download, ignore
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                // Update active downloads count
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    // Stop foreground status
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }
            // Handled like a cancel: no error is broadcast, and only the pending set and counter
            // change.
            if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (!isPending(key)) {
                    // Not a pending download, ignore
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                // Update active downloads count
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    // Stop foreground status
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Set in onCreate; used for the channel and for progress updates.
     */
    private NotificationManager notificationManager;

    /**
     * Created lazily by getNotificationBuilder and then reused, so fields set on it persist
     * between builds.
     */
    private NotificationCompat.Builder notificationBuilder;
    private StatusListener statusListener;

    /**
     * The listener hears each state change after its broadcast, on the thread that made it.
     */
    final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * A map exists from construction, so controller calls work before any file is chosen; it gets
     * its status listener only in onCreate, after the broadcast manager is set.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mapDeleteListener);
    }

    /**
     * Saves under currentFileName, so nothing is written while it is "", since startSaver rejects
     * an empty name.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Both times start at 0, so a new service reports no change. With a change at 1000 and a save
     * that started at 900 and then finished, lastSaveTime is 900 and the result is true.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always writes the current map, whatever name it is given; a SAVE_CACHE action with another
     * file name writes the current items under that name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * With no registered map for the file, a new map is registered under its name and filled
     * asynchronously by the loader. Otherwise the registered map is reused. With merge, either map
     * takes the old map's items; without, they stay in the old map.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap newMap = findMap(fileName);
        if (newMap == null) {
            AudioCacheMap oldMap = cacheMap;
            // The old map is left as it is, and stays in the registry if it was registered under
            // its own name.
            cacheMap = new AudioCacheMap(mapDeleteListener);
            if (merge && oldMap != null) {
                cacheMap.merge(oldMap);
            }
            cacheMap.statusChangeListener = statusChangeListener;
            // Make sure this one is registered
            registerMap(fileName, cacheMap);
            // Async load into the new cache map
            loadFile(fileName);
        } else {
            newMap.deleteListener = mapDeleteListener;
            newMap.statusChangeListener = statusChangeListener;
            if (merge && cacheMap != null && newMap != cacheMap) {
                // Merge items from existing cacheMap
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set only after the map is chosen; the LOADED handler compares against it when the async
        // load finishes.
        currentFileName = fileName;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. setOnlyAlertOnce keeps repeated progress
     * updates from alerting again, and setOngoing stops the user from swiping the notification
     * away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * One save per file at a time: a second request for the same file while a save is in flight is
     * dropped, not queued, and the change it carried is caught by a later saveIfChanged. Saves of
     * other files replace savingFileName, so the results of the earlier save are then ignored.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            return;
        }
        Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // Register the map so that the saver can find it
        registerMap(fileName, map);
        saveIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME", fileName);
        savingFileName = fileName;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
    }

    /**
     * A repeat request for the file already loading is dropped. A plain startService is used here,
     * unlike the saver and updater, which are started as foreground services.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Records the file in the "AudioCacheService" preferences, e.g. "old.cache" sets
     * "notfound_old.cache" to true; apply() writes to disk asynchronously, and loadAndMerge reads
     * the flag back.
     */
    private static void markNotFound(Context cx, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences pref = cx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * URIs with a download in progress that this service counts; null whenever it is empty, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads holding the service in the foreground. download() raises it, the end-state
     * handlers lower it, and it never drops below zero.
     */
    private int activeDownloads;

    /**
     * The controller methods below delegate to the current map and do nothing, or return empty
     * values, once onDestroy has set it to null.
     */
    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, status);
        }
    }

    @Override
    public final void setPinned(String fromUri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(fromUri, pinned);
        }
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * With no map the caller gets CacheItem.empty() rather than null.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * With no map an empty string is returned rather than null.
     */
    @Override
    public final String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * An item's path is its file's name in the cache directory, as the map keeps it.
     */
    final String getCacheFilePath(String path) {
        if (cacheMap != null) {
            return new File(cacheMap.getCacheDirectory(), path).getPath();
        }
        return "";
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cacheMap != null && cacheMap.isCached(fromUri);
    }

    @Override
    public final boolean isTracked(String fromUri) {
        return cacheMap != null && cacheMap.isTracked(fromUri);
    }

    /**
     * Carries an empty FILE and no message; broadcastErrorMessage sends the same action, so
     * receivers tell the two apart by the message extra.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sent from the downloader receiver and from both paths of the updater's SAVED handling.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Each bind gets a new ServiceBinder constructed around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast and notification managers are set first because the listeners and receivers
     * registered below use them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels are required from API 26 on; this one is low importance, hidden on
        // the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Create a cache map if there is none
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusChangeListener = statusChangeListener;
        // Each receiver is registered only while its field is null, so a repeated onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.bratevio.LaguUpindanIpinTerbaru.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.bratevio.LaguUpindanIpinTerbaru.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.bratevio.LaguUpindanIpinTerbaru.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.bratevio.LaguUpindanIpinTerbaru.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.bratevio.LaguUpindanIpinTerbaru.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The in-flight name starts as "" so the comparisons in startSaver and the saver
                // receiver see no save running.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, no load is in flight when the loader receiver starts listening.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers go first, so no late result touches the service while it shuts down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after savingFileName was reset, so a save still in flight does not block this one,
        // although its result is no longer heard. startSaver registers the map, which keeps it
        // reachable by name after cacheMap is dropped below.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusChangeListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on, the controller methods return their defaults.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returns false when there is no map, the URI is empty, the policy is disabled or the item is
     * not cached. Returns true when the item has no path, without changing it; otherwise the item
     * is unpinned and reset to READY once its file is gone.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !CachePolicy.isEnabled()) {
            return false;
        }
        if (!cacheMap.isCached(fromUri)) {
            return false;
        }
        final String path = cacheMap.getPath(fromUri);
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        if (!file.exists()) {
            // The file is already gone; just unpin it and reset its state
            cacheMap.setPinned(fromUri, false);
            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            return true;
        }
        // Deletion is asynchronous. The true returned below only means deletion started, and
        // failure is reported by broadcast. The result goes to this map, which outlives onDestroy.
        final AudioCacheMap map = cacheMap;
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public final void onResult(boolean success) {
                if (!success) {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                } else {
                    map.setPinned(fromUri, false);
                    map.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastDeleted(fromUri, path);
                }
            }
        }).execute(path);
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The set is created on first use; adding a URI twice keeps one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe for both the set and the URI, so isPending(null) is false.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true when a download is pending, the file is already cached or a new download was
     * started, and false for an empty URI, a missing map or a disabled cache policy.
     */
    @Override
    public final boolean download(String fromUri, boolean force, boolean autoplay, PendingIntent
            autoplayIntent) {
        // Checked before the argument checks; since isPending(null) is false, a null URI still
        // reaches the false return below.
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // force only skips this shortcut; the downloader is still started with OVERWRITE set to
        // false.
        if (!force) {
            if (cacheMap.isCached(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    // Already cached: mark it ready and tell the caller
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent msg = new Intent();
                    msg.setAction("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI", fromUri);
                    msg.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(msg);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                    return true;
                }
            }
        }
        // Checked after the cache shortcut, so already cached items still report READY while the
        // policy is off.
        if (!CachePolicy.isEnabled()) {
            return false;
        }
        // The item is QUEUED before its path is created and stored, and TO_PATH is read back from
        // the map so it matches what was stored.
        cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
        new File(cacheMap.getCacheDirectory()).mkdirs();
        // Prepare the destination path
        String toPath = cacheMap.createPath(fromUri);
        cacheMap.setPath(fromUri, toPath);
        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI", fromUri);
        serviceIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TO_PATH", cacheMap.getPath(fromUri));
        serviceIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.ACCEPT_HEADER", "audio/*");
        serviceIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUTOPLAY", autoplay);
        // This name makes the downloader's broadcasts count as thisCache while the current file
        // stays the same.
        serviceIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUDIO_CACHE_FILENAME", currentFileName);
        serviceIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            serviceIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        serviceIntent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.OVERWRITE", false);
        // Reject HTML responses
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        serviceIntent.putStringArrayListExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        // Start a foreground download
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Only a download that is started raises the count and enters the foreground. The count
        // falls again only in the completion, cancel and error handlers.
        activeDownloads++;
        // Same notification id as the progress updates, which then replace this notification.
        startForeground(R.id.audio_download_notification, notification);
        startService(serviceIntent);
        // The URI joins the pending set only after the downloader is started, so a repeat call
        // from now on returns true at the top.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * A null name throws at length(); an empty one or the current one is ignored.
     */
    @Override
    public final void switchToFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (fileName.equals(currentFileName)) {
                // Ignore, already pointing to this file
                return;
            }
            // With no current file yet, the items gathered so far are merged into the new file's
            // map.
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(fileName, true);
                return;
            }
            // Keep storing the active map in the registry and save it
            registerMap(currentFileName, cacheMap);
            // The current map is saved under its own name before the switch, and its items are not
            // merged into the next file's map.
            saveCache(currentFileName);
        }
        // Also reached when the map is null after onDestroy; switchCache then starts a fresh map
        // for the file.
        switchCache(fileName, false);
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING are cancelled; the state change and counter update
     * arrive later through the downloader's CANCELLED broadcast.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = cacheMap.getState(fromUri);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
            // Not in queued state or downloading
            return;
        }
        Intent intent = new Intent("com.bratevio.LaguUpindanIpinTerbaru.FileDownloader.action.CANCEL", null, getApplicationContext(),
                FileDownloader.class);
        intent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.TIMESTAMP", System.currentTimeMillis());
        // Register for callback
        intent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    /**
     * A file marked not found is skipped, as is the current file. loadingFileName is left alone,
     * so this load does not block or match loadFile loads, and its result is handled only by the
     * MERGE_AND_DELETE branches.
     */
    @Override
    public final void loadAndMerge(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        boolean loadFile = true;
        if (fileName.length() > 0) {
            SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                loadFile = !pref.getBoolean("notfound_" + fileName, false);
            }
        }
        if (!loadFile) {
            return;
        }
        if (fileName != null && fileName.equals(currentFileName)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME", fileName);
        intent.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Every action returns START_NOT_STICKY, so the system does not restart the service with these
     * intents if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // Starting the service is the only effect of this action.
        if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.action.START".equals(action)) {
            return START_NOT_STICKY;
        }
        // A missing name falls back to currentFileName. With ONLY_IF_CHANGED the save happens only
        // if hasChanged is true; if both names are empty, startSaver ignores the request.
        if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.action.SAVE_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Save the current one
                    fileName = currentFileName;
                }
            }
            // Check if we've changed since. Otherwise, ignore!
            boolean onlyIfChanged = intent.getBooleanExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }
            return START_NOT_STICKY;
        }
        // A missing name falls back to currentFileName, and loadFile ignores a name that is still
        // empty.
        if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.action.LOAD_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Load the current one
                    fileName = currentFileName;
                }
            }
            loadFile(fileName);
            return START_NOT_STICKY;
        }
        // Accepted and ignored apart from starting the service.
        if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.action.SET_ITEM".equals(action)) {
            return START_NOT_STICKY;
        }
        // The OVERWRITE extra becomes download's force flag, which only skips the already-cached
        // shortcut.
        if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.action.DOWNLOAD".equals(action)) {
            final String fromUri = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUTOPLAY_INTENT");
            download(fromUri, force, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        // The boolean result of deleteCachedFile is not reported; outcomes reach listeners through
        // the DELETED and ERROR broadcasts.
        if ("com.bratevio.LaguUpindanIpinTerbaru.AudioCache.action.DELETE".equals(action)) {
            final String fromUri = intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FROM_URI");
            deleteCachedFile(fromUri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

}
