/*
 * Runs with one URL: doInBackground fetches the metadata off the main thread, and onPostExecute
 * passes the info, or null on failure, to the callback on the main thread.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track file's metadata from its URL.
 */
public class RemoteInfoTask extends InfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	public RemoteInfoTask(TrackInfoCallback callback) {
		this.callback= callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		// Only the first URL is read; any others are ignored.
		MediaMetadataRetriever retriever= new MediaMetadataRetriever();
		try {
			// A URL takes the call with headers: the one-argument call reads only local paths.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTrackInfo(retriever);
		} catch(RuntimeException e) {
			// setDataSource throws for a file it cannot read.
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
