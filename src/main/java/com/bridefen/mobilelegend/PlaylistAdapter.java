/*
 * Feeds a RecyclerView one row per track of a Playlist, filling each row in onBindViewHolder. Each
 * holder forwards taps and context-menu creation to the listeners given at construction, passing
 * its adapter position as the track index. Counting and binding both read the playlist field,
 * which setPlaylist replaces.
 */
package com.bridefen.mobilelegend;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with a mark on the current track
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount then reports 0, so no row is ever bound against it.
     */
    Playlist playlist;

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list changed, so every row is rebound; without this, rows keep the old tracks.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        final AudioItem ITEM = playlist.getItem(position);

        // A missing item leaves an empty title, not the text from a recycled row.
        holder.title.setText((ITEM != null) ? ITEM.title : "");

        // Only the current row is marked: playing (or preparing) or paused.
        if (playlist.isCurrentIndex(position) && (playlist.playerState != AudioService.State.Stopped)) {
            // Paused shows the pause icon; any other non-stopped state, such as preparing, shows
            // play.
            holder.state.setImageResource((playlist.playerState == AudioService.State.Paused)
                    ? R.drawable.ic_pause : R.drawable.ic_play);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Recycled rows must be cleared; INVISIBLE keeps the icon's space so titles stay
            // aligned.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A row: a tap plays the track, a long press opens its context menu
     */
    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            state = view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The current adapter position, not the bound one, so the index still matches after
            // items move.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
