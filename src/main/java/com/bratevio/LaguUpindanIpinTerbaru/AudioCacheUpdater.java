/*
 * Handles one request at a time on its worker thread. It takes the registered map, or reads the
 * file into a fresh one, and records the key's new path, pin and DOWNLOADED state. It then writes
 * the whole map back to the file. A registered map is changed in place, so readers of that map see
 * the download at once.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download, KEY saved at PATH, in the cache file AUDIO_CACHE_FILENAME that is
 * not the service's current one: in its registered map if it has one, else in the file's items.
 * It answers SAVED, CANCELLED (stopped before recording) or ERROR with the request's extras, so
 * the autoplay request comes back too.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * volatile because onDestroy writes it on the main thread while the worker thread reads it.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * It is started as a foreground service, so it must enter the foreground at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Foreground start with the "audio_cache" channel and a non-zero resource id as the
		// notification id.
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled= true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName= intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.AUDIO_CACHE_FILENAME");
		String key= intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.KEY");
		String result= "SAVED";
		try {
			AudioCacheMap map= AudioCacheService.findMap(fileName);
			// With no registered map, a new one is filled from the file. A file that does not
			// exist yet leaves the map empty, so the file written below holds only this record.
			if(map == null) {
				// No delete listener: setPath still deletes a replaced file, but nothing hears the
				// result.
				map= new AudioCacheMap(null);
				if(getFileStreamPath(fileName).exists()) {
					try(InputStream in= openFileInput(fileName)) {
						map.read(in);
					}
				}
			}
			// Checked after the read but before any change, so a cancelled request leaves both the
			// map and the file untouched.
			if(cancelled)
				result= "CANCELLED";
			else {
				// setPath runs first and creates the item that setPinned and setState then update.
				// It also deletes the key's previous file when the name differs.
				map.setPath(key, intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.PATH"));
				map.setPinned(key, true);
				// Only a changed state notifies; a registered map's status listener thus hears
				// DOWNLOADED once.
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				// Writes the whole map, replacing the file's contents.
				try(OutputStream out= openFileOutput(fileName, MODE_PRIVATE)) {
					map.write(out);
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
			result= "ERROR";
		}
		Intent broadcast= new Intent("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
