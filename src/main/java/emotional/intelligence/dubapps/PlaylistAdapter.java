/*
 * Binds each track of a playlist to a recycled row that shows its title, formatted date and
 * length, plus either the player's state for the current track or the download cache's status.
 * Taps and long-presses on a row go, with the row's position, to the listeners given at
 * construction. Swapping the playlist or the cache controller redraws every row.
 */
package emotional.intelligence.dubapps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * One row per episode of a playlist: title, date, length, the player's state on the current row
 * and the episode's download-cache state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /** A screen that opens a tapped row. */
    public interface AdapterRowListener extends TrackListCallbacks.TrackClickListener {
    }

    /** A screen that fills a row's long-press menu. */
    public interface AdapterDataListener extends TrackListCallbacks.TrackMenuListener {
    }

    /**
     * Looks up the row's four text views once, so binding does not search the layout again.
     */
    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView length;
        final TextView state;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            date = (TextView) row.findViewById(R.id.row_date);
            length = (TextView) row.findViewById(R.id.row_length);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final TrackListCallbacks.TrackClickListener clickListener;
    private final TrackListCallbacks.TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;

    public PlaylistAdapter(Context context, TrackListCallbacks.TrackClickListener clickListener,
                           TrackListCallbacks.TrackMenuListener menuListener, Playlist playlist,
                           AudioCacheController cacheController, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null detaches the cache, so rows do not call into a released service. */
    public void setCacheController(AudioCacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        // The position is read when the row is tapped, not when it is created, because holders are
        // reused for other positions.
        holder.itemView.setOnClickListener(v -> clickListener.onTrackClicked(holder.getAdapterPosition()));
        // Like the tap, the long-press menu gets the position the row holds at that moment.
        holder.itemView.setOnCreateContextMenuListener((menu, v, info) -> menuListener.populateTrackMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        Date date = DateParser.parse(item.date);
        // When DateParser gives null the field is blank; otherwise the date is shown in the
        // default locale's medium style.
        holder.date.setText(date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
        // A zero duration, such as one missing from the feed, shows no length.
        holder.length.setText(item.duration > 0 ? TimeFormatter.formatSeconds(item.duration) : "");
        String state = "";
        // The player's state wins on the current row while it is not Stopped; a stopped current
        // row falls back to the cache status like any other row.
        if (playlist.isCurrent(position) && playlist.state != AudioService.PlaybackState.Stopped) {
            state = playlist.state.name();
        } else if (cacheController != null && item.isRemote()) {
            state = cacheController.getStatus(item.uri).getDescription(context);
        }
        holder.state.setText(state);
    }
}
