package net.mivorio.dev260045.app790927;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a station's list, one row (the station's row layout) per track: its
 * title and description, and on the current track an icon for the playback state. A click on a row
 * goes to {@link OnTrackClickListener}, a long press opens the row's context menu, which
 * {@link OnTrackContextMenuListener} fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Told when a row is clicked. */
    public interface OnTrackClickListener {
        /** @param position the row's position (negative when the row is no longer in the list) */
        void onTrackClick(int position);
    }

    /** Fills the context menu of a long-pressed row; the selection arrives in the activity's onContextItemSelected. */
    public interface OnTrackContextMenuListener {
        /** @param position the row's position (negative when the row is no longer in the list) */
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** Holds the views of one row. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView playing;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            playing = (ImageView) itemView.findViewById(R.id.row_playing);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    /**
     * @param playlist the tracks to show; null shows none
     * @param rowLayoutRes the row layout, with the views {@code row_title}, {@code row_description}
     *        and {@code row_playing}
     */
    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist (or the same one changed) and redraws the list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at {@code position}, or null when there is none. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        if (playlist.isCurrentIndex(position)) {
            AudioService.PlaybackState state = playlist.playbackState;
            if (state == AudioService.PlaybackState.Paused) {
                holder.playing.setImageResource(R.color.control_pause);
            } else if (state == AudioService.PlaybackState.Stopped) {
                holder.playing.setImageResource(R.color.control_stop);
            } else {
                holder.playing.setImageResource(R.color.control_play);
            }
            holder.playing.setVisibility(View.VISIBLE);
        } else {
            holder.playing.setVisibility(View.INVISIBLE);
        }
    }
}
