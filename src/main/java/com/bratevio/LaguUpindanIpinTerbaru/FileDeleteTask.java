/*
 * Runs as an AsyncTask: execute is given the paths, doInBackground tries each one, and
 * onPostExecute hands the combined result to the callback.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether they are
 * all gone. A file that is gone already counts as deleted.
 */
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
		boolean deleted= true;
		for(String path : paths) {
			File file= new File(path);
			// The &= still tries every path after a failure; with no paths the result stays true.
			deleted&= file.delete() || !file.exists();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
