/*
 * Passed to an InfoTask, it fills the activity's trackInfo fields from the item and the looked-up
 * info, then replaces the waiting dialog with DIALOG_TRACK_INFO.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

final class FileInfoCallback implements TrackInfoCallback {
	final Audio570534 activity;
	final AudioItem audioItem;

	FileInfoCallback (
			final Audio570534 audio570534,
			final AudioItem audioItem) {
		activity = audio570534;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The waiting dialog and the progress refresh end first, whatever the result.
		activity.removeDialog(Audio570534.DIALOG_GETTING_TRACK_INFO);
		activity.stopRefreshProgress();
		// The title and description come from the item, so they show even when the lookup returned
		// null.
		activity.trackInfoTitle = audioItem.title;
		// A null result blanks artist, album and year so the dialog shows no values left over from
		// an earlier track.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for local items.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.startBlinkingTime();
		activity.showDialog(Audio570534.DIALOG_TRACK_INFO);
	}
}
