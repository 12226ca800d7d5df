/*
 * Binds a Playlist to a RecyclerView. The row count and contents come from the playlist, and the
 * current-track highlight comes from its cursor and playerState. Taps and long presses go back to
 * the caller as adapter positions.
 */
package cm.stRock;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the given layout (its text1 holds the title, its
 * text2 the description). The current track's row is activated, and its title is bold while it
 * plays. A tap plays a row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    /**
     * While null the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because the new playlist may differ in every row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only positions below getItemCount reach this point, so the playlist is non-null and the
        // item exists.
        final AudioItem item = playlist.getItem(position);
        final boolean current = playlist.isCurrentIndex(position);
        final AudioService.PlayerState state = playlist.playerState;
        holder.title.setText(item.title);
        // Preparing counts as playing here, so the title is bold while the track is still
        // preparing.
        holder.title.setTypeface(null, current && (state == AudioService.PlayerState.Playing
                || state == AudioService.PlayerState.Preparing) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Activation marks the current row in every player state; only the bold title depends on
        // playback.
        holder.itemView.setActivated(current);
    }

    /**
     * Each holder handles its own row's tap and long press and looks up the position when the
     * event happens, so a recycled holder reports the track it now shows.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while changes are pending;
            // the listener receives it as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position lookup as a tap; the creator fills the menu for that row.
            menuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
