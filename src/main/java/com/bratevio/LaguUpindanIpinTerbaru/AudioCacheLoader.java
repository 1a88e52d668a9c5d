/*
 * Handles one request at a time on the IntentService worker thread. Reading into a fresh map means
 * a missing or failed read never touches a map that is already registered. Only a complete,
 * uncancelled read reaches the registry.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name for the service,
 * which decides whether to merge it. It answers LOADED, FILE_NOT_FOUND, CANCELLED (stopped before
 * registering) or ERROR with the request's extras, so MERGE_AND_DELETE comes back too.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled= true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName= intent.getStringExtra("com.bratevio.LaguUpindanIpinTerbaru.extra.FILENAME");
		// With no delete listener, nothing hears of file deletions made later through this map.
		AudioCacheMap map= new AudioCacheMap(null);
		String result= "LOADED";
		// try-with-resources closes the stream on the success path and on both failure paths.
		try(InputStream in= openFileInput(fileName)) {
			map.read(in);
		} catch(FileNotFoundException e) {
			result= "FILE_NOT_FOUND";
		} catch(IOException e) {
			e.printStackTrace();
			result= "ERROR";
		}
		// Checked once, after the read, so a map read while the service is being destroyed is
		// dropped rather than registered.
		if(cancelled)
			result= "CANCELLED";
		else if(result.equals("LOADED"))
			AudioCacheService.registerMap(fileName, map);
		Intent broadcast= new Intent("com.bratevio.LaguUpindanIpinTerbaru.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, FILENAME included, so the receiver knows which file
		// was loaded.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
