/*
 * Binds each row to the track at its position and passes taps and context-menu requests, with that
 * position, to the two listeners given at construction. Rows read the held playlist when they are
 * bound, and setPlaylist swaps it and redraws every row.
 */
package com.dorvavex.kubarmu;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, the current one in bold. A tap plays a track; a long press opens its
 * context menu, which the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface PlaylistItemListener {
        void onPlaylistItemClicked(int position);
    }

    public interface PlaylistMenuListener {
        void onPlaylistItemContextMenu(ContextMenu contextMenu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistMenuListener menuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, which also moves the bold face to the new current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so onBindViewHolder is never called with a null
        // playlist.
        return this.playlist != null ? this.playlist.getCount() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(this.inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        // Both faces are set explicitly because holders are reused; otherwise a row that was once
        // bold would stay bold when bound to another track.
        holder.title.setTypeface(null, this.playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.title);
            this.description = itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is the row's current position and can be RecyclerView.NO_POSITION
            // (-1) while the row is being removed; the listener gets it unchanged.
            PlaylistAdapter.this.itemListener.onPlaylistItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener adds the menu items; the position follows the same rule as in onClick.
            PlaylistAdapter.this.menuListener.onPlaylistItemContextMenu(contextMenu, getAdapterPosition());
        }
    }
}
