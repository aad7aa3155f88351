package com.mivorio.dev375438.app350786;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, in a soundboard screen's list.
 * A tap on a row calls the TrackClickListener. A long press opens the row's context menu: the
 * ContextMenuCreator adds the header and its own groups, then the adapter adds the track actions
 * (groups 6 and 11 to 19). In every item the group id is the action and the item id is the track
 * position; the selection reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** A tap on a row. The position is -1 when the row has no position. */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /** Adds the screen's own items to the context menu of a row. */
    public interface ContextMenuCreator {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Group ids are what onContextItemSelected switches on, so they must not clash with the groups
     * the ContextMenuCreator adds.
     */
    static final int GROUP_TRACK_INFO = 6;
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    /** Play a track that is not the current one. */
    static final int GROUP_PLAY = 14;
    /** Play the current track. */
    static final int GROUP_PLAY_CURRENT = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESTART = 18;
    static final int GROUP_DELETE = 19;

    private final Context context;
    private final TrackClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    /**
     * May be null; the list is then empty and getItem gives null for every position.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           ContextMenuCreator menuCreator, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist (or none) and redraws the list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Any row may differ in the new playlist, so the whole list is rebound.
        notifyDataSetChanged();
    }

    /** The AudioItem at this position, or null outside the list. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        return new TrackViewHolder(row);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // item is null when there is no playlist or the position is outside it; the row then shows
        // the no-title text and empty fields.
        AudioItem item = (AudioItem) getItem(position);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        String title = item != null ? item.title : "";
        if (title == null || title.length() == 0) {
            title = context.getString(R.string.track_has_no_title);
        }
        // The row layout may lack any of the three views; a missing one is skipped.
        if (holder.title != null) {
            holder.title.setText(title);
        }
        if (holder.description != null) {
            holder.description.setText(item != null ? item.description : "");
        }
        if (holder.status != null) {
            String kind = item != null ? context.getString(getKindName(item)) : "";
            // For the current track the kind goes into playlist_row_status_current as its format
            // argument.
            holder.status.setText(current
                    ? context.getString(R.string.playlist_row_status_current, kind) : kind);
        }
    }

    /**
     * The live-stream check comes first, so a remote live stream reads as a live stream; a null
     * type counts as not live.
     */
    private static int getKindName(AudioItem item) {
        if (item.type != null && item.type.isLiveStream()) {
            return R.string.playlist_row_kind_live_stream;
        }
        return item.isRemote() ? R.string.playlist_row_kind_remote : R.string.playlist_row_kind_asset;
    }

    /**
     * Adds the track actions for the row at this position. Downloads (11, 12, 13) and deleting
     * the downloaded file (19) are offered for remote files only, not for live streams. Pause,
     * stop and restart (16, 17, 18) are offered on the current track, which is played through 15;
     * any other track is played through 14.
     */
    void addTrackActions(ContextMenu menu, int position) {
        // Nothing is added for a row with no item, e.g. position -1 from getAdapterPosition.
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }
        // playlist is not null here, because getItem returned an item.
        boolean current = playlist.isCurrentIndex(position);
        menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        if (current) {
            menu.add(GROUP_PLAY_CURRENT, position, 0, R.string.audio_context_menu_play);
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        } else {
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        }
        // Items show in the order they are added, since all use order 0.
        if (item.isRemote() && !item.type.isLiveStream()) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
        }
    }

    /** One row: its views, its tap and its context menu. */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        /**
         * Each view is null when rowLayout has no view with that id.
         */
        final TextView title;
        final TextView description;
        final TextView status;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            // A long press shows the context menu built by onCreateContextMenu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition gives -1 while the row has no position, e.g. during its
                // removal.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position goes to both builders and becomes the item id of every menu item.
            int position = getAdapterPosition();
            if (menuCreator != null) {
                menuCreator.onCreateTrackMenu(menu, position);
            }
            addTrackActions(menu, position);
        }
    }
}
