package com.mivorio.dev513556.app473897;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list of an audio-player screen: one row per playlist item, inflated from the row
 * layout the screen names. The playlist's current row shows the playback state; a tap on a row
 * and a long press (its context menu) go to the screen's listeners with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		/**
		 * The position is RecyclerView.NO_POSITION (-1) for a row no longer in the list.
		 */
		void onTrackClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * Rebinds every row, since no per-row change is reported.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The item at the position, or null when there is no playlist or no item there.
	 */
	public AudioItem getItem(int position) {
		// Guards against positions from a stale holder or a shorter playlist.
		if (playlist == null || position < 0 || position >= playlist.size()) {
			return null;
		}
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself. The parent is still
		// passed so the row's layout params apply.
		return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		String title = "";
		String description = "";
		if (item != null) {
			// An item without a title shows its uri.
			title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
			description = item.description != null ? item.description : "";
		}
		holder.titleView.setText(title);
		holder.descriptionView.setText(description);
		// GONE, so a row with no description takes no space for it.
		holder.descriptionView.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);

		int stateIcon = 0;
		// Only the playlist's current row shows a state, and a Stopped playlist shows none.
		if (playlist != null && position == playlist.getCurrentIndex() && playlist.playbackState != null) {
			switch (playlist.playbackState) {
				// Preparing shows the play icon because the track starts as soon as it is
				// prepared.
				case Playing:
				case Preparing:
					stateIcon = R.drawable.ic_play_arrow_black_24dp;
					break;
				case Paused:
					stateIcon = R.drawable.ic_pause_black_24dp;
					break;
				default:
					break;
			}
		}
		if (stateIcon != 0) {
			holder.stateView.setImageResource(stateIcon);
			holder.stateView.setVisibility(View.VISIBLE);
		} else {
			// A recycled holder keeps its old drawable, so it is cleared here. INVISIBLE keeps the
			// row the same width as a row that shows an icon.
			holder.stateView.setImageDrawable(null);
			holder.stateView.setVisibility(View.INVISIBLE);
		}
		// Activated marks the current playing or paused row for the row layout's state drawables.
		holder.itemView.setActivated(stateIcon != 0);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;
		final ImageView stateView;

		TrackViewHolder(View row) {
			super(row);
			titleView = (TextView) row.findViewById(R.id.track_row_title);
			descriptionView = (TextView) row.findViewById(R.id.track_row_description);
			stateView = (ImageView) row.findViewById(R.id.track_row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				clickListener.onTrackClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (menuListener != null) {
				menuListener.onCreateTrackMenu(menu, getAdapterPosition());
			}
		}
	}
}
