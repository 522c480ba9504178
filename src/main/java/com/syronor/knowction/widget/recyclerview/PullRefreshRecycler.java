/*
 * Wraps a RecyclerView in a SwipeRefreshLayout and turns pulls and scrolls into page requests for
 * the caller. A pull or refresh() asks for page 1. Reaching the bottom asks for the next page, but
 * only after setHasMore(true) and while no request is pending. The caller loads the page, calls
 * setHasMore and then finishLoading, which clears the pending flag, stops the spinner and redraws
 * the rows. Those rows come from the BaseListAdapter wrapped in an adapter that adds a footer row
 * while more pages are expected.
 */
package com.syronor.knowction.widget.recyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syronor.knowction.R;

/**
 * A RecyclerView with pull-to-refresh (page 1) and load-more at the end of the list (the next
 * page) while more data is expected; a footer row shows while more is expected.
 */
public class PullRefreshRecycler extends SwipeRefreshLayout {

    public interface OnRefreshListener {
        void loadData(int page);
    }

    /**
     * Integer.MIN_VALUE keeps the footer type apart from the list adapter's own view types, which
     * default to 0.
     */
    private static final int TYPE_FOOTER = Integer.MIN_VALUE;

    private final RecyclerView recyclerView;
    private OnRefreshListener listener;
    private BaseListAdapter listAdapter;
    /**
     * page is the page last requested. loading stays true from a request until finishLoading.
     */
    private int page = 1;
    private boolean hasMore;
    private boolean loading;

    public PullRefreshRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // This is SwipeRefreshLayout's own overload. The overload below takes this class's
        // OnRefreshListener and only stores the page loader.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load(1);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // canScrollVertically(1) is false once the bottom is reached. The loading flag
                // keeps repeated scroll events from asking for page 3 twice after page 2 is shown.
                if (hasMore && !loading && !view.canScrollVertically(1)) {
                    load(page + 1);
                }
            }
        });
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(BaseListAdapter adapter) {
        listAdapter = adapter;
        RecyclerView.Adapter<BaseViewHolder> wrapper = new RecyclerView.Adapter<BaseViewHolder>() {
            @Override
            public int getItemCount() {
                // The footer is counted only while hasMore is true: 20 rows become 21 items, with
                // the footer at position 20.
                return listAdapter.getItemCount() + (hasMore ? 1 : 0);
            }

            @Override
            public int getItemViewType(int position) {
                return position < listAdapter.getItemCount() ? listAdapter.getItemViewType(position) : TYPE_FOOTER;
            }

            @Override
            public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (viewType != TYPE_FOOTER) return listAdapter.onCreateViewHolder(parent, viewType);
                TextView footer = new TextView(parent.getContext());
                footer.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                footer.setGravity(Gravity.CENTER);
                footer.setPadding(0, 24, 0, 24);
                footer.setText(R.string.list_loading_more);
                return new BaseViewHolder(footer);
            }

            @Override
            public void onBindViewHolder(BaseViewHolder holder, int position) {
                // The footer is never bound; its text is set once when it is created.
                if (position < listAdapter.getItemCount()) {
                    holder.initItemView(holder.itemView, position);
                    holder.bindData(position);
                }
            }
        };
        // Registering the wrapper lets BaseListAdapter.notifyDataSetChanged reach the
        // RecyclerView.
        adapter.setObserver(wrapper);
        recyclerView.setAdapter(wrapper);
    }

    public void refresh() {
        setRefreshing(true);
        load(1);
    }

    private void load(int page) {
        // page is stored before the request, so the next page number is based on it even before
        // data arrives.
        this.page = page;
        loading = true;
        if (listener != null) listener.loadData(page);
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Call setHasMore before this, because this notify makes the wrapper read hasMore again to add
     * or drop the footer.
     */
    public void finishLoading() {
        loading = false;
        setRefreshing(false);
        listAdapter.notifyDataSetChanged();
    }
}
