/*
 * Binds the rows of the adapter's playlist to row views: getItemCount and onBindViewHolder read
 * the shared playlist field, and setPlaylist swaps it and redraws every row. Each holder gets its
 * tap and long-press handlers once, in onCreateViewHolder, and they look the position up when the
 * event happens, so rebinding a holder to another row needs no new listeners.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows the track's title and, for the current track, the player's
 * state. A tap reports the row to the click listener; a long press opens the context menu that the
 * menu listener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Gets the adapter position of a tapped row.
     */
    public interface TrackClickListener {
        void onClick(int position);
    }

    public interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * May be null, which shows an empty list; writing the field directly notifies nothing, so
     * setPlaylist is what refreshes the rows.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A whole-list refresh, because any row's title or state may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getSize() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the row's current place, which can differ from the one
                // it was created for, or NO_POSITION (-1) while a change is pending.
                clickListener.onClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null item shows as a blank title rather than skipping the row.
        holder.title.setText((item != null) ? item.title : "");
        // Only the current row shows a state icon: Preparing, Playing and Paused each have their
        // own, and any other state shows the plain current icon.
        if (playlist.isCurrentIndex(position)) {
            int icon;
            switch (playlist.playerState) {
                case Preparing:
                    icon = R.drawable.ic_track_preparing;
                    break;
                case Playing:
                    icon = R.drawable.ic_track_playing;
                    break;
                case Paused:
                    icon = R.drawable.ic_track_paused;
                    break;
                default:
                    icon = R.drawable.ic_track_current;
                    break;
            }
            holder.state.setImageResource(icon);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned across
            // rows.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final ImageView state;
        final TextView title;

        TrackViewHolder(View itemView) {
            super(itemView);
            // The lookups run once per holder, not on every bind.
            state = (ImageView) itemView.findViewById(R.id.track_state);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
        }
    }
}
