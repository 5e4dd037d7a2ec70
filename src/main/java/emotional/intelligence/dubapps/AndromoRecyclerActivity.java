/*
 * Builds the feed list when the base screen asks for its content: a vertical RecyclerView backed
 * by a FeedItemAdapter, which the screen is handed to as itself. Subclasses feed the rows through
 * swapCursor.
 */
package emotional.intelligence.dubapps;

import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A screen that lists feed items, with the screen itself told of row and share taps.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity
        implements FeedItemAdapter.OnRowClickListener, FeedItemAdapter.OnShareClickListener {

    private FeedItemAdapter adapter;

    @Override
    protected void setContentView() {
        setContentView(R.layout.feed_list);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FeedItemAdapter(this, this, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Works only after setContentView has created the adapter.
     */
    protected void swapCursor(Cursor cursor) {
        adapter.swapCursor(cursor);
    }
}
