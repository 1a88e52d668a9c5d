package com.bratevio.LaguUpindanIpinTerbaru;

/**
 * Fills the track info fields from a lookup result for item, then swaps dialog 3 for dialog 2.
 */
final class Audio570533$17 implements TrackInfoCallback
{
    final AudioItem        item;
    final Audio570533 this$0;

    Audio570533$17(Audio570533 audio507series, AudioItem audioitem)
    {
        this$0 = audio507series;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        AudioItem audioitem;
        this$0.removeDialog(3);
        Audio570533.access$5300(this$0);
        audioitem = item;
        this$0.trackInfoTitle = audioitem.title;
        // A null result clears artist, album and year to empty strings, so values from an earlier
        // track never show.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, since this path never has Shoutcast details.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioitem.description;
        Audio570533.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio570533.access$5500(this$0);
        // Shown only after every field is set and showingTrackInfo is true.
        this$0.showDialog(2);
    }
}
