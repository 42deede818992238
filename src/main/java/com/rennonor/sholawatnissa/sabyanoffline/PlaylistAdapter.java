/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the playlist,
 * onCreateViewHolder inflates layoutRes for each row, and onBindViewHolder fills it. Each
 * RowHolder passes taps and context-menu requests on with its current adapter position, which the
 * screen maps back to a track through getItem. Only setPlaylist replaces the data, and it redraws
 * every row.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: one per track, in the row layout it is given, showing the
 * track's title and description with the playlist's current track marked (activated). A tap and
 * a long press (the row's context menu) are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told the position of a tapped row. */
    public interface RowClickListener {
        void onRowClick(int position);
    }

    /** Fills the context menu of a long-pressed row, given the row's position. */
    public interface RowContextMenuListener {
        void onRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final RowClickListener clickListener;
    private final RowContextMenuListener contextMenuListener;
    private final int layoutRes;
    /**
     * May be null; the adapter then reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, RowClickListener clickListener,
        RowContextMenuListener contextMenuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the size, the order and the current track may all have
        // changed.
        notifyDataSetChanged();
    }

    /** The AudioItem at a position, or null when the position is not in the playlist. */
    public AudioItem getItem(int position) {
        // Any int is accepted: both a missing playlist and an out-of-range position give null.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        return new RowHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String description = (item != null) ? item.description : null;
        holder.title.setText((item != null) ? item.title : null);
        holder.description.setText(description);
        // A null or empty description is GONE, not INVISIBLE, so the row collapses to the title
        // alone.
        holder.description.setVisibility(
            (description != null && description.length() > 0) ? View.VISIBLE : View.GONE);
        // This is reached only when getItemCount is above 0, so playlist is non-null here; a
        // rebind is what moves the activated mark to a new current index.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    /** One row; its views are android.R.id.text1 (title) and text2 (description). */
    final class RowHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            // A view with a context menu listener is long-clickable: a long press opens the menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time rather than kept from bind, so it follows rows
            // that have moved; RecyclerView gives NO_POSITION (-1) for a row no longer in the
            // data.
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onRowContextMenu(menu, getAdapterPosition());
        }
    }
}
