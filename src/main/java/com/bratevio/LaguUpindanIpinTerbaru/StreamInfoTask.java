package com.bratevio.LaguUpindanIpinTerbaru;

// SKELETON: filled in by the track info work.
public class StreamInfoTask extends InfoTask<String, ShoutcastStatus> {
	public interface ResultCallback {
		void onResult(ShoutcastStatus status);
		void onError(String uri, int error);
	}

	private final ResultCallback callback;

	public StreamInfoTask(ResultCallback callback) {
		this.callback= callback;
	}

	@Override
	protected ShoutcastStatus doInBackground(String... uris) {
		throw new UnsupportedOperationException();
	}
}
