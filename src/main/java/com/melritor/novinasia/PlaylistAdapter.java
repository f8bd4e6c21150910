/*
 * Binds each row directly to the shared Playlist, so the count, the texts and the current-row
 * state are read from the list when a row is bound. setPlaylist swaps the whole list. Each
 * inflated row gets its click and context-menu listeners once. Those listeners ask the holder for
 * its position only when the event fires, then pass that index to the callbacks given to the
 * constructor.
 */
package com.melritor.novinasia;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: the title, the description and, on the current track,
 * what the player does with it. A tap plays the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onPlaylistItemClick(int index);
	}

	/**
	 * Fills a row's context menu; the index is the row's place in the playlist.
	 */
	public interface ContextMenuCreator
	{
		void onCreatePlaylistContextMenu(ContextMenu menu, int index);
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;
		final TextView state;

		RowHolder(View row)
		{
			super(row);
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
			state = (TextView)row.findViewById(R.id.row_state);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayout;
	private Playlist playlist;

	/**
	 * The playlist may be null, which shows no rows. rowLayout must contain views with the ids
	 * row_title, row_description and row_state, since RowHolder looks them up.
	 */
	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Swapping lists gives no per-row change to report, so every row is rebound.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index)
	{
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The position is read at tap time, so it stays right after rows shift.
				// getAdapterPosition gives RecyclerView.NO_POSITION, which is -1, while the row
				// waits for a layout pass.
				clickListener.onPlaylistItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				menuCreator.onCreatePlaylistContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		// The typeface and the state are set on every bind, both ways, because a recycled holder
		// may still show the bold title or the state of the row it held before.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// Only the current row shows a state, and only while the player is not Stopped. The text
		// is the enum constant's name as it stands.
		boolean showState = current && playlist.playerState != AudioService.PlaybackState.Stopped;
		holder.state.setText(showState ? playlist.playerState.name() : "");
		holder.state.setVisibility(showState ? View.VISIBLE : View.GONE);
	}
}
