/*
 * Links one stream status request to the Audio570534 screen: the result goes to showTrackInfo
 * together with the item it was asked for. Because StreamInfoTask calls onError first,
 * lastErrorHtml already holds the failing uri when showTrackInfo runs.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

final class StreamStatusCallback implements StreamInfoTask.ResultCallback {
	final Audio570534 activity;
	final AudioItem audioItem;

	StreamStatusCallback (
			final Audio570534 audio570534,
			final AudioItem audioItem) {
		activity = audio570534;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(ShoutcastStatus status) {
		activity.showTrackInfo(audioItem, status);
	}

	/**
	 * Only these two codes keep the stream's uri; other codes are ignored.
	 */
	@Override
	public final void onError(String uri, int error) {
		switch (error) {
			case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
			case StreamInfoTask.ERROR_NO_PAGE:
				activity.lastErrorHtml = uri;
				break;
		}
	}
}
