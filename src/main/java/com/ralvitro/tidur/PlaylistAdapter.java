/*
 * Shows a Playlist in a RecyclerView and sends row taps and long presses back to the screen.
 * getItemCount and getItem read the playlist and treat a null playlist as empty.
 * onCreateViewHolder inflates the row layout chosen at construction, and RowHolder finds the row's
 * views and hooks up both listeners. onBindViewHolder fills each row from its AudioItem, and takes
 * the highlight and the play or pause icon from the playlist's current index and playbackState.
 * setPlaylist swaps the data and forces a full rebind.
 */
package com.ralvitro.tidur;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The screens' track list: one row per playlist item, inflated from the screen's row layout
 * (ids {@code R.id.title}, {@code R.id.description}, {@code R.id.indicator}). A tap goes to the
 * {@link TrackClickListener}, a long press opens a context menu the
 * {@link TrackContextMenuListener} fills. The playlist's current row is activated, and its
 * indicator shows whether that track plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the row's adapter position at tap time, which is RecyclerView.NO_POSITION (-1) when
     * the row no longer has one.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Must contain R.id.title; the description and indicator views may be left out, because
     * binding checks them for null.
     */
    private final int rowLayoutRes;
    /**
     * Not final so setPlaylist can replace it; while null the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No finer change is known, so every visible row is rebound.
        notifyDataSetChanged();
    }

    /**
     * @return the playlist's item at position, null when there is none
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // the row root's layout params are applied.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Every playlist item is cast to AudioItem; when the playlist has no item at this position
        // the row is left as it was.
        AudioItem item = (AudioItem) getItem(position);

        if (item == null) {
            return;
        }

        // An empty or null title falls back to the item's URI.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

        if (holder.description != null) {
            holder.description.setText(item.description);
            // GONE rather than INVISIBLE, so an empty description takes no room in the row.
            holder.description.setVisibility(
                    item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        }

        // The playlist is non-null here, since getItem returned an item; only the current row is
        // activated, which state-based backgrounds can use to highlight it.
        boolean current = position == playlist.getCurrentIndex();
        holder.itemView.setActivated(current);

        if (holder.indicator != null) {
            AudioService.PlaybackState state = playlist.playbackState;

            // Preparing counts as playing, so the play arrow already shows while the current track
            // loads.
            if (current && state == AudioService.PlaybackState.Paused) {
                holder.indicator.setImageResource(R.drawable.ic_pause_black_24dp);
                holder.indicator.setVisibility(View.VISIBLE);
            } else if (current && (state == AudioService.PlaybackState.Playing
                    || state == AudioService.PlaybackState.Preparing)) {
                holder.indicator.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                holder.indicator.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the indicator's space, so rows line up whether or not they show
                // the icon.
                holder.indicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * An inner, non-static class, so each holder reaches the adapter's two listeners.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            indicator = (ImageView) row.findViewById(R.id.indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // Position is read at click time, not at bind time, so it stays right after rows
                // move.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
