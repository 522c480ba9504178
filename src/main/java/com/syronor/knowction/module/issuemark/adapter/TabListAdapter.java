/*
 * Shows the user's tabs as padded text views labelled name(count), with the selected one drawn
 * white on blue. Selection is kept as a tab id rather than a position, so after setTabs the same
 * tab stays highlighted if its id is still in the list. A tap calls selectTab and then the
 * listener; code that selects a tab itself calls selectTab, which does not notify.
 */
package com.syronor.knowction.module.issuemark.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syronor.knowction.R;
import com.syronor.knowction.ScreenUtils;
import com.syronor.knowction.module.issuemark.model.TabInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's tabs in one row, each with its issue count; a tap selects the tab and tells the listener.
 */
public class TabListAdapter extends RecyclerView.Adapter<TabListAdapter.TabViewHolder> {

    private final List<TabInfo> tabs = new ArrayList<>();
    /**
     * -1 means nothing is selected; then no row is highlighted unless some tab has id -1.
     */
    private long selectedTabId = -1;
    private OnTabSelectedListener listener;

    public void setTabs(List<TabInfo> tabs) {
        this.tabs.clear();
        this.tabs.addAll(tabs);
        notifyDataSetChanged();
    }

    /**
     * Marks the tab with this id as selected, replacing the stored copy (its name or count may have
     * changed). The listener is not called.
     */
    public void selectTab(TabInfo tabInfo) {
        selectedTabId = tabInfo.getTabId();
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getTabId() == selectedTabId) {
                // No break, so every entry with this id is replaced. If none matches, the list
                // stays unchanged but the id is still stored as selected.
                tabs.set(i, tabInfo);
            }
        }
        notifyDataSetChanged();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        int padding = ScreenUtils.dpToPx(12);
        textView.setPadding(padding, padding, padding, padding);
        return new TabViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {
        final TabInfo tabInfo = tabs.get(position);
        boolean selected = tabInfo.getTabId() == selectedTabId;
        // For a tab named Math with 3 issues the label reads Math(3).
        holder.nameView.setText(tabInfo.getTabName() + "(" + tabInfo.getIssuesCount() + ")");
        holder.nameView.setSelected(selected);
        // Colour and background are set in both branches because a recycled holder keeps the
        // styling of the row it showed last.
        holder.nameView.setTextColor(holder.nameView.getResources().getColor(selected ? R.color.white : R.color.common_text_black_color));
        holder.nameView.setBackgroundResource(selected ? R.color.title_bar_bg_blue : R.color.white);
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting first means the adapter already shows the new highlight by the time
                // the listener runs.
                selectTab(tabInfo);
                if (listener != null) {
                    listener.onTabSelected(tabInfo);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    static class TabViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        TabViewHolder(TextView itemView) {
            super(itemView);
            nameView = itemView;
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(TabInfo tabInfo);
    }
}
