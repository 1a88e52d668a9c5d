package com.bratevio.LaguUpindanIpinTerbaru;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports the error to the user.
 */
final class Audio570533$19 implements Runnable
{
    final Audio570533 this$0;

    Audio570533$19(Audio570533 audio507series)
    {
        this$0 = audio507series;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
