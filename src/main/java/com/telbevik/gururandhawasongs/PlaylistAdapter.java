/*
 * Binds each track of a Playlist to a row view with a title, a description and a state icon; the
 * icon shows whether the row's track is current and playing, paused or otherwise. Row clicks and
 * context-menu requests are passed on to the two listener interfaces with the row's adapter
 * position.
 */
package com.telbevik.gururandhawasongs;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the tracks of a playlist, one row each, with the state of the current track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextListener {
		void onRowContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextListener contextListener;
	private final int rowLayoutRes;
	/**
	 * May be null, which shows an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextListener contextListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, because the old and new lists are not compared.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// The item is non-null for any position below getItemCount().
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		int icon = R.drawable.ic_track;
		// Only the current row gets a state icon; every other row shows ic_track.
		if (playlist.isCurrentIndex(position)) {
			switch (playlist.playbackState) {
				// Preparing shows the same play icon as Playing. Any other state on the current
				// row shows ic_current_track.
				case Preparing:
				case Playing:
					icon = R.drawable.ic_play;
					break;
				case Paused:
					icon = R.drawable.ic_pause;
					break;
				default:
					icon = R.drawable.ic_current_track;
					break;
			}
		}
		holder.stateIcon.setImageResource(icon);
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView stateIcon;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			stateIcon = (ImageView) row.findViewById(R.id.state_icon);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the layout is
			// changing, and the listener receives it as it is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextListener.onRowContextMenu(menu, getAdapterPosition());
		}
	}
}
