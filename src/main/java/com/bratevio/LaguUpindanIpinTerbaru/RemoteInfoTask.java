package com.bratevio.LaguUpindanIpinTerbaru;

// SKELETON: filled in by the track info work.
public class RemoteInfoTask extends InfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	public RemoteInfoTask(TrackInfoCallback callback) {
		this.callback= callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		throw new UnsupportedOperationException();
	}
}
