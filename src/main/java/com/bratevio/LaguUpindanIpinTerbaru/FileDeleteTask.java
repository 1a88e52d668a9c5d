package com.bratevio.LaguUpindanIpinTerbaru;

import android.os.AsyncTask;

// SKELETON: filled in by the cache work.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onResult(boolean success);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback= callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		throw new UnsupportedOperationException();
	}
}
