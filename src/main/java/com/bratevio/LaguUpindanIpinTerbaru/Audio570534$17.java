package com.bratevio.LaguUpindanIpinTerbaru;

final class Audio570534$17 implements TrackInfoCallback {
	final Audio570534 _this;
	final AudioItem val$audioItem;

	Audio570534$17 (
			final Audio570534 audio570534,
			final AudioItem audioItem) {
		_this = audio570534;
		val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		_this.removeDialog(3);
		Audio570534.stopRefreshProgress(_this);
		_this.trackInfoTitle = val$audioItem.title;
		// A null result blanks artist, album and year so the dialog shows no values left over from
		// an earlier track.
		if (trackInfo != null) {
			_this.trackInfoArtist = trackInfo.artist;
			_this.trackInfoAlbum = trackInfo.album;
			_this.trackInfoYear = trackInfo.year;
		} else {
			_this.trackInfoArtist = "";
			_this.trackInfoAlbum = "";
			_this.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for local items.
		_this.trackInfoShoutcast = "";
		_this.trackInfoDescription = val$audioItem.description;
		Audio570534.setTrackInfoVisible(_this);
		_this.showingTrackInfo = true;
		Audio570534.startBlinkingTime(_this);
		_this.showDialog(2);
	}
}
