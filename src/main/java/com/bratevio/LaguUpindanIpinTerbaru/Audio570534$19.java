package com.bratevio.LaguUpindanIpinTerbaru;

import android.widget.Toast;

final class Audio570534$19 implements Runnable {
	final Audio570534 _this;

	Audio570534$19 (
			final Audio570534 audio570534) {
		_this = audio570534;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast instead of the info dialog.
		_this.removeDialog(3);
		Toast.makeText(_this, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
