/*
 * Binds a Playlist to RecyclerView rows. The current track's row is activated, drawn in bold
 * italic and shows playlist.playerState. Every other row shows the state from the
 * "audio_cache.dat" map in AudioCacheService's registry, read at bind time. A click or a
 * context-menu request passes the row's adapter position to the screen's listener.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title, description, and the row's state. The current
 * track's row is activated and shows the player's state; any other row shows its cache state.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
	/**
	 * The cache file that the screens switch the cache service to.
	 */
	private static final String CACHE_FILE_NAME= "audio_cache.dat";

	public interface ItemClickListener {
		void onItemClick(int listIndex);
	}

	public interface ContextMenuCreator {
		void onCreateContextMenu(ContextMenu contextMenu, int listIndex);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayoutResId;
	/**
	 * May be null, which gives zero rows, so onBindViewHolder is then never called.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayoutResId) {
		this.inflater= LayoutInflater.from(context);
		this.clickListener= clickListener;
		this.menuCreator= menuCreator;
		this.playlist= playlist;
		this.rowLayoutResId= rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist= playlist;
		// The whole list is redrawn, since the new playlist may differ in every row.
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Called only for positions below getItemCount, so playlist is non-null here.
		AudioItem item= playlist.getItem(position);
		boolean current= playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD_ITALIC : Typeface.BOLD);
		holder.description.setText(item.description);
		// Activation lets the row's background state list highlight the current track.
		holder.itemView.setActivated(current);
		String status= "";
		if(current)
			status= playlist.playerState.name();
		else {
			// Looked up on each bind, so a row shows the state from its last bind until it is
			// bound again. With no registered map, the row shows nothing.
			AudioCacheMap map= AudioCacheService.findMap(CACHE_FILE_NAME);
			CacheItem.CacheState state= map != null ? map.getState(item.uri) : CacheItem.CacheState.NONE;
			// NONE leaves the status empty rather than printing the name.
			if(state != CacheItem.CacheState.NONE)
				status= state.name();
		}
		holder.status.setText(status);
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView status;

		RowHolder(View row) {
			super(row);
			title= row.findViewById(R.id.title);
			description= row.findViewById(R.id.description);
			status= row.findViewById(R.id.status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
			// or before a pending layout, and the listener receives that value as is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Same position rule as a click; -1 can reach the menu creator.
			menuCreator.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
