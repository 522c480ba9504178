package com.syronor.knowction.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * The rows of a PullRefreshRecycler, which wraps them in its RecyclerView adapter with a footer.
 */
public abstract class BaseListAdapter {

    private RecyclerView.Adapter observer;

    protected abstract int getItemCount();

    protected abstract BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    protected int getItemViewType(int position) {
        return 0;
    }

    /**
     * A special row spans the whole width in a grid.
     */
    public boolean isSpecialItem(int position) {
        return false;
    }

    void setObserver(RecyclerView.Adapter observer) {
        this.observer = observer;
    }

    public void notifyDataSetChanged() {
        if (observer != null) observer.notifyDataSetChanged();
    }
}
