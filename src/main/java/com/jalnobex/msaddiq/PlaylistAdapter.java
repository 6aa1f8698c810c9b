/*
 * Feeds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the adapter's current
 * playlist, and each TrackHolder passes taps and long-press menus to the two listeners, using the
 * row's adapter position as the track number. The adapter shares the playlist rather than copying
 * it, so it sees a change only when notifyDataSetChanged runs, which setPlaylist does for a swap.
 * A null playlist gives an empty list, so no row is ever bound against it.
 */
package com.jalnobex.msaddiq;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: its title, with a marker on the current track that shows whether it plays.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface TrackClickListener {
        void onTrackClick(int trackNum);
    }

    public interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int trackNum);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Package-private and not final, so assigning it directly skips the refresh that setPlaylist
     * does.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        String marker = "";
        // Example: the current row shows "▶" while the player is Playing or Preparing and "•" in
        // any other state. Every other row gets an empty marker, which also clears one left on a
        // recycled holder.
        if (playlist.isCurrentIndex(position)) {
            marker = playlist.playerState == AudioService.State.Playing
                    || playlist.playerState == AudioService.State.Preparing ? "▶" : "•";
        }
        holder.marker.setText(marker);
        // The other rows are set to false too, because a recycled view may have been the current
        // row.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title, marker;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_row_title);
            marker = (TextView) view.findViewById(R.id.track_marker);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // When the row no longer maps to an item, for example while a notifyDataSetChanged is
            // pending, getAdapterPosition is NO_POSITION and the tap is dropped.
            if (position != RecyclerView.NO_POSITION) clickListener.onTrackClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) contextMenuListener.onTrackContextMenu(menu, position);
        }
    }
}
