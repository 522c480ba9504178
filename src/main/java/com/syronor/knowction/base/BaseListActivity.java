/*
 * Base for list screens built on a pull-to-refresh RecyclerView. Subclasses supply view holders
 * and fill dataList, while an inner adapter reads item count, view type and the special-item flag
 * back from the activity. The hooks run in BaseActivity order, so the recycler exists before
 * initData wires the adapter, layout manager and refresh listener to it.
 */
package com.syronor.knowction.base;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.widget.recyclerview.BaseListAdapter;
import com.syronor.knowction.widget.recyclerview.BaseViewHolder;
import com.syronor.knowction.widget.recyclerview.PullRefreshRecycler;
import com.syronor.knowction.widget.recyclerview.layoutmanager.MyLinearLayoutManager;

import java.util.ArrayList;

public abstract class BaseListActivity<T> extends BaseActivity implements PullRefreshRecycler.OnRefreshListener {
    protected PullRefreshRecycler recyclerView;
    /**
     * Null until a subclass fills it; until then the adapter reports zero items.
     */
    protected ArrayList<T> dataList;
    protected BaseListAdapter adapter;
    protected String userName;

    @Override
    protected void initLayout() {
        setContentView(R.layout.base_list_activity_layout);
    }

    @Override
    protected void initViews() {
        recyclerView = (PullRefreshRecycler) findViewById(R.id.pull_to_refresh_recyclerview);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        createAdapter();
        recyclerView.setOnRefreshListener(this);
        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(adapter);
        // userName is read only after the adapter and layout manager are set up, so it is still
        // null during createAdapter and createLayoutManager.
        userName = CommonUtils.getPrefString(this, UserPrefKeys.userId);
    }


    /**
     * Override to supply another adapter; the override must assign the adapter field, which
     * initData hands to the recycler right after.
     */
    protected void createAdapter() {
        adapter = new ItemAdapter();
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new MyLinearLayoutManager(this);
    }

    protected boolean isSpecialItem(int position) {
        return false;
    }


    /**
     * An inner class, so each callback reaches the enclosing activity's dataList and overridable
     * methods; every item uses view type 0 unless getItemType is overridden.
     */
    class ItemAdapter extends BaseListAdapter {

        private ItemAdapter() {
        }

        @Override
        protected int getItemCount() {
            return dataList != null ? dataList.size() : 0;
        }

        @Override
        protected BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return BaseListActivity.this.createViewHolder(parent, viewType);
        }


        @Override
        protected int getItemViewType(int position) {
            return BaseListActivity.this.getItemType(position);
        }

        @Override
        public boolean isSpecialItem(int position) {
            return BaseListActivity.this.isSpecialItem(position);
        }
    }

    protected abstract BaseViewHolder createViewHolder(ViewGroup parent, int viewType);

    public int getItemType(int position) {
        return 0;
    }
}
