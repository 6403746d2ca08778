/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller supplies. Each row shows
 * the track's title, an optional description and, on the current track, an icon for the playback
 * state. Each TrackViewHolder sends row clicks and context-menu creation to the two listeners
 * given at construction, along with the row's adapter position. setPlaylist swaps the data and
 * rebinds all rows, and a null playlist shows no rows.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A simple array adapter for an audio playlist.
 */
public final class PlaylistAdapter extends RecyclerView.Adapter {

    /**
     * Called without a null check, so it must be non-null whenever a row can be clicked. The same
     * holds for the context-menu listener.
     */
    private OnRowClickListener clickListener;
    private OnRowContextMenuListener contextMenuListener;

    public interface OnRowClickListener {
        void onRowClick(int clickedPosition);
    }

    public interface OnRowContextMenuListener {
        void onRowContextMenu(ContextMenu menu, int clickedPosition);
    }

    /**
     * An individual row in the playlist.
     */
    public final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarkerView = null;

        /**
         * Any of the three views is null if the layout lacks that id. onBindViewHolder checks each
         * one before use.
         */
        public TrackViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            titleView = itemView.findViewById(R.id.title);
            descriptionView = itemView.findViewById(R.id.description);
            playMarkerView = itemView.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View v) {
            // Can be RecyclerView.NO_POSITION (-1) while the row is being removed or laid out, and
            // it is passed on unchanged.
            final int adapterPosition = getAdapterPosition();
            PlaylistAdapter.this.clickListener.onRowClick(adapterPosition);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            final int adapterPosition = getAdapterPosition();
            PlaylistAdapter.this.contextMenuListener.onRowContextMenu(menu, adapterPosition);
        }
    }

    /**
     * Inflated for every row in onCreateViewHolder. It should contain the title, description and
     * play_marker ids for those fields to be filled.
     */
    private final int layoutId;

    /** Object that provides the inflater to use for new list row views. */
    private LayoutInflater inflater;

    /**
     * Reference to the playlist being displayed.
     */
    private Playlist playlist;

    /**
     * Cached string for to use in "Track n" in dynamically generated track listings.
     */
    private String trackLabel;

    /**
     * Whether to treat descriptions as HTML.
     */
    private boolean useHtml;

    public PlaylistAdapter(Context context, OnRowClickListener clickListener,
            OnRowContextMenuListener contextMenuListener, Playlist playlist, final int layoutId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.layoutId = layoutId;
        // Read once here and later used as a String.format pattern with the 1-based track number.
        this.trackLabel = context.getResources().getString(R.string.track_n);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
    }

    public Object getItem(int index) {
        // Gives null when no playlist is set.
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public long getItemId(int index) {
        // The position serves as the stable id, so an item's id changes when it moves.
        return index;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, since the whole list may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        // The cast holds because onCreateViewHolder creates only TrackViewHolders.
        TrackViewHolder trackViewHolder = (TrackViewHolder) viewHolder;
        if (playlist != null && trackViewHolder != null) {
            // Find the track at the given position
            final AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
                if (trackViewHolder.titleView != null) {
                    final String trackTitle = trackItem.title;
                    // If the track has a name, use that. If not, provide a otherwise disambiguating description.
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        final String format;
                        // Example: in a three-track playlist an untitled track at index 1 gets
                        // "Track 2", taken from index + 1. A playlist with one track uses the
                        // single-track title instead.
                        if (this.getItemCount() > 1) {
                            // Track #n
                            // hardcoded fallback when the resource string is missing
                            format = (trackLabel != null) ? trackLabel : "Track %d";
                            final int number = index + 1;
                            trackViewHolder.titleView.setText(String.format(format, number));
                        } else {
                            // "the track"
                            trackViewHolder.titleView.setText(R.string.single_track_default_title);
                        }
                    } else {
                        trackViewHolder.titleView.setText(trackTitle);
                    }
                }

                if (trackViewHolder.descriptionView != null) {
                    if (this.useHtml) {
                        // Hide the description if there isn't one, font-process the description if there is.
                        final String descriptionRaw = trackItem.description;
                        if (descriptionRaw != null && descriptionRaw.length() > 0) {
                            // Html.fromHtml drops the markup, so "<b>Live</b>" is shown as "Live".
                            String descriptionProcessed = Html.fromHtml(descriptionRaw).toString();
                            trackViewHolder.descriptionView.setText(descriptionProcessed);
                            trackViewHolder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            // Recycled rows keep their old text and visibility, so an empty
                            // description must clear the text and hide the view explicitly.
                            trackViewHolder.descriptionView.setText("");
                            trackViewHolder.descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        // Hide the description if there isn't one, use plain text of the description if there is.
                        final String descriptionRaw = trackItem.description;
                        if (descriptionRaw != null && descriptionRaw.length() > 0) {
                            trackViewHolder.descriptionView.setText(descriptionRaw);
                            trackViewHolder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            trackViewHolder.descriptionView.setText("");
                            trackViewHolder.descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                if (trackViewHolder.playMarkerView != null) {
                    // Stopped shows the stop icon and Paused the pause icon. Any other state shows
                    // the play icon.
                    if (playlist.isCurrentIndex(index)) {
                        if (playlist.playbackState == AudioService.PlaybackState.Stopped) {
                            trackViewHolder.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
                        } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                            trackViewHolder.playMarkerView
                                    .setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                        } else {
                            trackViewHolder.playMarkerView
                                    .setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                        }
                        trackViewHolder.playMarkerView.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the marker's space in the layout, so rows with and
                        // without a marker line up.
                        trackViewHolder.playMarkerView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if (trackViewHolder.titleView != null) {
                    // A null item shows its index in the title so the gap is visible in the list.
                    trackViewHolder.titleView.setText("Error: item " + index + " is null"); // hardcoded string
                }
                if (trackViewHolder.descriptionView != null) {
                    trackViewHolder.descriptionView.setText("");
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new TrackViewHolder(view);
    }

}
