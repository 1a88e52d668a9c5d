package com.bratevio.LaguUpindanIpinTerbaru;

/**
 * Same result as a lookup with no track info: only the item's title and description are shown in
 * dialog 2.
 */
final class Audio570533$18 implements Runnable
{
    final AudioItem        item;
    final Audio570533 this$0;

    Audio570533$18(Audio570533 audio507series, AudioItem audioitem)
    {
        this$0 = audio507series;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        AudioItem audioitem;
        this$0.removeDialog(3);
        Audio570533.access$5300(this$0);
        Audio570533.access$5500(this$0);
        audioitem = item;
        this$0.trackInfoTitle = audioitem.title;
        // Cleared explicitly so values from an earlier track are not shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioitem.description;
        Audio570533.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
