/*
 * A Runnable bound to one Audio570534 screen that ends the wait for track info with a long toast;
 * it touches dialogs and shows a toast, so it belongs on the main thread.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
	final Audio570534 activity;

	TrackInfoFailure (
			final Audio570534 audio570534) {
		activity = audio570534;
	}

	@Override
	public final void run() {
		// Closes the progress dialog and shows a toast instead of the info dialog.
		activity.removeDialog(Audio570534.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
