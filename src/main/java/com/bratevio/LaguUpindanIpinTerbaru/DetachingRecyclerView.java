/*
 * Clears the adapter whenever the list leaves its window, so a detached RecyclerView keeps no
 * adapter or item views.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true removes and recycles the current item views along with dropping the
		// adapter.
		swapAdapter(null, true);
	}
}
