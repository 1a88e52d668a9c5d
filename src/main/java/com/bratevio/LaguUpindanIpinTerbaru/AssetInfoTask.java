/*
 * Reads the metadata of one asset descriptor off the main thread. It hands the resulting TrackInfo
 * to the callback on the main thread, or null when the retriever cannot read the data.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's metadata. The task owns the descriptor it is given and closes it.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback= callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever= new MediaMetadataRetriever();
		try {
			// The offset and length limit the retriever to this asset's range within the packed
			// file that the descriptor opens.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTrackInfo(retriever);
		} catch(RuntimeException e) {
			// setDataSource throws for a file it cannot read.
			return null;
		} finally {
			// Runs on every path, so the retriever is released and the descriptor is closed even
			// when the result is null.
			release(retriever);
			try {
				files[0].close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
