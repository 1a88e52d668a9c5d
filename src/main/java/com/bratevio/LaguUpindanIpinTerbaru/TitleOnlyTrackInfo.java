/*
 * A Runnable bound to one item that ends the track-info wait on the Audio570534 screen and opens
 * its info dialog with nothing beyond the item's own title and description.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

final class TitleOnlyTrackInfo implements Runnable {
	final Audio570534 activity;
	final AudioItem audioItem;

	TitleOnlyTrackInfo (
			final Audio570534 audio570534,
			final AudioItem audioItem) {
		activity = audio570534;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Shows the info dialog using only the item's title and description; every other field is
		// blanked.
		activity.removeDialog(Audio570534.DIALOG_GETTING_TRACK_INFO);
		activity.stopRefreshProgress();
		activity.startBlinkingTime();
		// Every field is assigned before showDialog, so nothing from an earlier track's info is
		// left in them when the dialog opens.
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio570534.DIALOG_TRACK_INFO);
	}
}
