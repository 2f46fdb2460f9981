/*
 * Binds a Playlist to a RecyclerView. Each row shows a track's title and description, and the
 * current track gets an icon while the player is not stopped, showing pause or play according to
 * the state. Rows report taps and context-menu creation by adapter position to the two listeners
 * given at construction. setPlaylist swaps the list and redraws every row, and a null playlist
 * shows no rows.
 */
package com.fenvanix.mississippiusa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout it is given (title, description and a mark on the
 * track the player is on), and passes taps and context menus to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView playing;

		ViewHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			playing = (ImageView) row.findViewById(R.id.playing);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// A row that is being removed or not yet laid out has no position, and its events are
			// dropped.
			if (getAdapterPosition() != RecyclerView.NO_POSITION)
			{
				clickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
		{
			if (getAdapterPosition() != RecyclerView.NO_POSITION)
			{
				menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final OnItemContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null; getItemCount then reports 0, so no rows are bound.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, OnItemContextMenuListener menuListener,
		Playlist playlist, int rowLayout)
	{
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Redraws every row, since the new list may differ in size and order.
		notifyDataSetChanged();
	}

	/** The track at a position, or null. */
	public Object getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		AudioService.PlayerState state = playlist.playerState;
		// The mark shows on the current index only while the state is neither Stopped nor null.
		boolean current = playlist.isCurrentIndex(position) && state != null && state != AudioService.PlayerState.Stopped;
		// INVISIBLE rather than GONE keeps the row's layout the same whether or not it is marked.
		holder.playing.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		// The image is set even when hidden, so a recycled row never keeps the previous row's
		// icon.
		holder.playing.setImageResource(state == AudioService.PlayerState.Paused
			? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}
}
