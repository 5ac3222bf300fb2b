/*
 * Binds each track of a Playlist to a row inflated from the given layout. The title is bold when
 * its position equals the playlist's current index. A status line joins the now-playing text with
 * the cache state read from cacheService, and the line is hidden when both are empty. setPlaylist
 * swaps the data and redraws every row. cacheService is set from outside and read only at bind
 * time, so a change to it shows once rows are rebound. Each RowHolder forwards taps and
 * context-menu creation to the listeners with its adapter position.
 */
package com.ixlerel.dev864390.app963326;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, whether it is the current track and its
 * cache status. A tap and a row's context menu go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextListener contextListener;
    private final int rowLayoutId;
    /**
     * May be null: getItemCount then gives 0 and getItem gives null.
     */
    private Playlist playlist;
    /** The bound cache service the status is read from; null while unbound. */
    AudioCacheService cacheService;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextListener contextListener,
                           Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or the position fails isValidIndex, so a position a listener
     * received can be checked here before use.
     */
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    /**
     * For the current track when it is cached, the text is the now-playing string, then " · ",
     * then the offline string. A track with no cache entry, or one whose state maps to no string
     * (statusId 0), shows only the now-playing part or nothing.
     */
    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        String status = current ? context.getString(R.string.audio_now_playing) : "";
        // cached is tested first, so a cached item reads as offline whatever its status; QUEUED
        // and DOWNLOADING share one string.
        if (cacheService != null && cacheService.containsItem(item.uri)) {
            CacheItem cacheItem = cacheService.getCacheItem(item.uri);
            int statusId = cacheItem.cached ? R.string.audio_offline
                    : cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING ? R.string.audio_downloading
                    : cacheItem.status == CacheItem.Status.ERROR ? R.string.audio_download_failed : 0;
            if (statusId != 0) {
                status += (status.length() > 0 ? " · " : "") + context.getString(statusId);
            }
        }
        holder.status.setText(status);
        // GONE rather than INVISIBLE, so a row without status takes no space for it.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Both listeners are called without null checks, so the adapter must be built with both.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, not bind time, so it follows moves made since the
            // row was bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
