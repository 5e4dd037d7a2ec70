// Stand-in for the Android support library's RecyclerView: a scrolling column that holds one row
// view per adapter item, rebuilt when the adapter's data changes.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Unlike the support RecyclerView, which binds only the rows in view during layout and recycles
 * their holders, this stub builds a new holder for every item at once. It does so in setAdapter
 * and in notifyDataSetChanged, so a long list creates one view per item.
 */
public class RecyclerView extends ScrollView {

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.populate();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    private final LinearLayout rows;
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The hint is ignored here.
     */
    public void setHasFixedSize(boolean fixedSize) {
    }

    public void setLayoutManager(LayoutManager manager) {
        layoutManager = manager;
        manager.recyclerView = this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.recyclerView = null;
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        populate();
    }

    @SuppressWarnings("unchecked")
    private void populate() {
        rows.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(i));
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
            rows.addView(holder.itemView);
        }
    }

    int firstCompletelyVisibleRow() {
        int top = getScrollY();
        int bottom = top + getHeight();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getTop() >= top && (getHeight() == 0 || row.getBottom() <= bottom)) {
                return i;
            }
        }
        return -1;
    }

    void scrollToRow(int position) {
        if (position >= 0 && position < rows.getChildCount()) {
            scrollTo(0, rows.getChildAt(position).getTop());
        }
    }
}
