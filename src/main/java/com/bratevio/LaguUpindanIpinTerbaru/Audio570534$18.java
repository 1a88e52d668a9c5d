package com.bratevio.LaguUpindanIpinTerbaru;

final class Audio570534$18 implements Runnable {
	final Audio570534 _this;
	final AudioItem val$audioItem;

	Audio570534$18 (
			final Audio570534 audio570534,
			final AudioItem audioItem) {
		_this = audio570534;
		val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Shows the info dialog using only the item's title and description; every other field is
		// blanked.
		_this.removeDialog(3);
		Audio570534.stopRefreshProgress(_this);
		Audio570534.startBlinkingTime(_this);
		_this.trackInfoTitle = val$audioItem.title;
		_this.trackInfoArtist = "";
		_this.trackInfoAlbum = "";
		_this.trackInfoYear = "";
		_this.trackInfoShoutcast = "";
		_this.trackInfoDescription = val$audioItem.description;
		Audio570534.setTrackInfoVisible(_this);
		_this.showingTrackInfo = true;
		_this.showDialog(2);
	}
}
