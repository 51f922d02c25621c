/*
 * Shows one row per track of the Playlist held in the field: getCount and getView read that
 * playlist, and setPlaylist swaps it and calls notifyDataSetChanged so the list asks for its rows
 * again. With a null playlist getCount is 0, so the list asks for no rows.
 */
package com.lannevik.SENKOM2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in a player's row layout, which holds the TextViews row_title and
 * row_description (hidden when the track has no description).
 */
final class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row comes from the same adapter and so from the same rowLayout, which means
		// its row_title and row_description are found again.
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		AudioItem item = playlist.getItem(position);
		TextView title = (TextView) row.findViewById(R.id.row_title);
		title.setText(item.getTitle());
		TextView description = (TextView) row.findViewById(R.id.row_description);
		String text = item.getDescription();
		description.setText(text);
		// Visibility is set on every call because a recycled row may still carry the previous
		// track's setting; GONE lets the row shrink.
		description.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
		return row;
	}
}
