/*
 * Base for track-info lookups: RemoteInfoTask opens a MediaMetadataRetriever in doInBackground,
 * reads it with readTrackInfo and frees it with release in a finally block.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info off the main thread and delivers it in onPostExecute. A cancelled task
 * delivers nothing, since AsyncTask then calls onCancelled instead.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/**
	 * Reads artist, album and year from a retriever whose data source is set.
	 */
	static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
		TrackInfo info= new TrackInfo();
		// extractMetadata gives null for a tag the file lacks, so any of the three fields may be
		// null.
		info.artist= retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album= retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year= retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		// A failed release is only logged, so it cannot replace the result being returned.
		try {
			retriever.release();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
}
