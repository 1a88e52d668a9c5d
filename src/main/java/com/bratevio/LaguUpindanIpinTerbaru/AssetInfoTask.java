package com.bratevio.LaguUpindanIpinTerbaru;

import android.content.res.AssetFileDescriptor;

// SKELETON: filled in by the track info work.
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback= callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		throw new UnsupportedOperationException();
	}
}
