package com.bratevio.LaguUpindanIpinTerbaru;

import android.os.AsyncTask;

// SKELETON: filled in by the track info work.
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
