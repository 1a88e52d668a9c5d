package com.bratevio.LaguUpindanIpinTerbaru;

/**
 * Callback for a RemoteInfoTask started for one item. Results are forwarded to the outer activity
 * with that item.
 */
final class Audio570533$16 implements RemoteInfoTask.ResultCallback
{
    final Audio570533 this$0;
    final AudioItem        item;

    Audio570533$16(Audio570533 audio507series, AudioItem audioitem)
    {
        this$0 = audio507series;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastStatus shoutcaststatus)
    {
        Audio570533.access$3300(this$0, item, shoutcaststatus);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the URL in lastInfoUrl. Any other error code is ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastInfoUrl = s;
            return;
        } else
        {
            return;
        }
    }
}
