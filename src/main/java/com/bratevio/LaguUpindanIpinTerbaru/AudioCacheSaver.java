/*
 * Handles one request at a time on its worker thread. It looks the map up in AudioCacheService's
 * registry when the request is handled, so the file gets the map's state at that moment. A name
 * with no registered map reports ERROR and leaves the file untouched.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files, then answers
 * SAVED, CANCELLED (stopped before writing) or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * volatile because onDestroy writes it on the main thread and onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * It is started as a foreground service, so it must enter the foreground at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Uses the "audio_cache" notification channel and a resource id as the notification id,
		// which startForeground needs to be non-zero.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled= true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName= intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME");
		AudioCacheMap map= AudioCacheService.findMap(fileName);
		// Starts as ERROR so that both a missing map and a failed write report it.
		String result= "ERROR";
		if(cancelled)
			result= "CANCELLED";
		else if(map != null) {
			// MODE_PRIVATE replaces the file's previous contents instead of appending.
			try(OutputStream out= openFileOutput(fileName, MODE_PRIVATE)) {
				map.write(out);
				result= "SAVED";
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast= new Intent("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the file name is echoed, whereas the loader and the updater copy all of the
		// request's extras.
		broadcast.putExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
