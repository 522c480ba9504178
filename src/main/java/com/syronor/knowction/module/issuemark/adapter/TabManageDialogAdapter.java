/*
 * Shows the user's tabs as check boxes and keeps the checked ones in selectedTabs. getSelectedTabs
 * returns that same set, not a copy, so the caller sees every later change. Membership depends on
 * TabInfo's equals and hashCode, since both the HashSet and retainAll rely on them.
 */
package com.syronor.knowction.module.issuemark.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.syronor.knowction.ScreenUtils;
import com.syronor.knowction.module.issuemark.model.TabInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's tabs as check boxes; the checked ones are the selection.
 */
public class TabManageDialogAdapter extends RecyclerView.Adapter<TabManageDialogAdapter.TabViewHolder> {

    private final List<TabInfo> tabs = new ArrayList<>();
    private final Set<TabInfo> selectedTabs = new HashSet<>();

    public void setTabs(List<TabInfo> tabs) {
        this.tabs.clear();
        this.tabs.addAll(tabs);
        // Drops selections whose tab is absent from the new list, so a tab that is no longer shown
        // can't stay selected.
        selectedTabs.retainAll(tabs);
        notifyDataSetChanged();
    }

    public Set<TabInfo> getSelectedTabs() {
        return selectedTabs;
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CheckBox checkBox = new CheckBox(parent.getContext());
        int padding = ScreenUtils.dpToPx(12);
        checkBox.setPadding(padding, padding, padding, padding);
        return new TabViewHolder(checkBox);
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {
        final TabInfo tabInfo = tabs.get(position);
        // Cleared before setChecked because a recycled check box still carries the previous row's
        // listener, which would otherwise add or remove the previous tab.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setText(tabInfo.getTabName());
        holder.checkBox.setChecked(selectedTabs.contains(tabInfo));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedTabs.add(tabInfo);
                } else {
                    selectedTabs.remove(tabInfo);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    static class TabViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        TabViewHolder(CheckBox itemView) {
            super(itemView);
            checkBox = itemView;
        }
    }
}
