/*
 * Binds each row of a feed-item cursor to a row view, reading the title, pubdate and summary
 * columns by name. Taps on the row and on its share view go to two listeners. Both listeners get
 * the adapter's own cursor, already moved to the tapped row; later binds move that cursor, so read
 * it before returning. Data arrives through swapCursor, and until a cursor is given the list is
 * empty.
 */
package emotional.intelligence.dubapps;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per feed item of a cursor: title, date and summary, with a share button. A tap hands the
 * cursor, moved to the row, to the screen.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ItemHolder> {

    public interface OnRowClickListener {
        void onRowClicked(Cursor cursor, int position);
    }

    public interface OnShareClickListener {
        void onShareClicked(Cursor cursor, int position);
    }

    static final class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView summary;
        final View share;

        ItemHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.feed_item_title);
            date = (TextView) row.findViewById(R.id.feed_item_date);
            summary = (TextView) row.findViewById(R.id.feed_item_summary);
            share = row.findViewById(R.id.feed_item_share);
        }
    }

    private final Context context;
    private final OnRowClickListener rowListener;
    private final OnShareClickListener shareListener;
    private Cursor cursor;

    public FeedItemAdapter(Context context, OnRowClickListener rowListener, OnShareClickListener shareListener) {
        this.context = context;
        this.rowListener = rowListener;
        this.shareListener = shareListener;
    }

    /** Shows another cursor (null: none) and closes the one it replaces. */
    public void swapCursor(Cursor newCursor) {
        // The adapter owns the cursor it shows: the old one is closed when it is replaced. Passing
        // the same cursor again skips the close, which would otherwise close the data still in
        // use.
        if (cursor != null && cursor != newCursor) {
            cursor.close();
        }
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemHolder holder = new ItemHolder(LayoutInflater.from(context).inflate(R.layout.feed_item_row, parent, false));
        holder.itemView.setOnClickListener(v -> {
            // getAdapterPosition is -1 for a holder that is no longer bound to data.
            // moveToPosition then returns false, and the tap is dropped.
            if (cursor.moveToPosition(holder.getAdapterPosition())) {
                rowListener.onRowClicked(cursor, holder.getAdapterPosition());
            }
        });
        holder.share.setOnClickListener(v -> {
            if (cursor.moveToPosition(holder.getAdapterPosition())) {
                shareListener.onShareClicked(cursor, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        cursor.moveToPosition(position);
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor's projection lacks
        // the column. Queries that feed this adapter must include title, pubdate and summary.
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        holder.summary.setText(cursor.getString(cursor.getColumnIndexOrThrow("summary")));
    }
}
