/*
 * Binds a Playlist to a RecyclerView. The row count comes from the playlist size, each row is
 * inflated from the layout id given at construction, and onBindViewHolder fills it from the
 * AudioItem at that position. setPlaylist swaps the data and rebinds every row. The ViewHolder
 * sends clicks and context-menu requests to the two listeners, with the adapter position read when
 * the event happens.
 */
package com.fennenix.maneledemanele;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list of a station screen: one row per playlist item, in the row layout the screen
 * passes (ids row_title, row_description, row_state). The current track's row shows the player
 * state. A click and a row's context menu go to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	private final int rowLayoutId;
	/**
	 * Not final so setPlaylist can replace it; null is allowed and counts as an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
			Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new playlist may differ in size and order, so every row is invalidated; without this
		// the list would keep rows bound to the old playlist.
		notifyDataSetChanged();
	}

	/** The AudioItem at a position, or null outside the playlist. */
	public Object getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist yields 0 rows, so onBindViewHolder, which dereferences playlist
		// directly, is never called while it is null.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final AudioItem item = playlist.getItem(position);
		// TextUtils.isEmpty covers both null and "", so an item with title "" and a non-empty uri
		// shows its uri instead.
		holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		// 0 means no icon. Only the current row in the Playing, Paused or Preparing state gets a
		// resource; every other row and state keeps 0.
		int icon = 0;
		if (position == playlist.getCurrentIndex()) {
			switch (playlist.playerState) {
			case Playing:
				icon = android.R.drawable.ic_media_play;
				break;
			case Paused:
				icon = android.R.drawable.ic_media_pause;
				break;
			case Preparing:
				icon = android.R.drawable.ic_popup_sync;
				break;
			default:
				break;
			}
		}
		if (icon != 0) {
			holder.state.setImageResource(icon);
		}
		// Visibility is set on every bind because holders are recycled and may still show an icon
		// from an earlier row.
		holder.state.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		ViewHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			state = row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position is read at click time, so it matches the row's current place even if
			// items moved after binding.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
