package com.bratevio.LaguUpindanIpinTerbaru;

final class Audio570534$16 implements StreamInfoTask.ResultCallback {
	final Audio570534 _this;
	final AudioItem val$audioItem;

	Audio570534$16 (
			final Audio570534 audio570534,
			final AudioItem audioItem) {
		_this = audio570534;
		val$audioItem = audioItem;
	}

	@Override
	public final void onResult(ShoutcastStatus status) {
		Audio570534.showTrackInfoDialog(_this, val$audioItem, status);
	}

	/**
	 * Only codes -3 and -1 keep the returned html; other codes are ignored.
	 */
	@Override
	public final void onError(String html, int error) {
		switch (error) {
			case -3:
			case -1:
				_this.lastErrorHtml = html;
				break;
		}
	}
}
