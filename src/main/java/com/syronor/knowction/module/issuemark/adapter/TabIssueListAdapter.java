/*
 * Lists the issues filed under one tab and lets each one be taken out of it. A tap on a row's
 * remove view sends the user id, the current tabId and the issue id; the issue is dropped from the
 * list, and the new count passed to the listener, only after the server reports success. setData
 * supplies the tabId that every removal sends.
 */
package com.syronor.knowction.module.issuemark.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.TabApi;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.question.model.IssueBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The issues of one tab. Each row can be taken out of the tab (TabApi.removeIssuesTab); the count
 * left is then reported to the listener.
 */
public class TabIssueListAdapter extends RecyclerView.Adapter<TabIssueListAdapter.IssueViewHolder> {

    private final List<IssueBean> issues = new ArrayList<>();
    private long tabId;
    private OnCountChangedListener listener;

    /**
     * The server sends a tab's whole list for every page, so each call replaces the rows.
     */
    public void setData(List<IssueBean> data, long tabId) {
        this.tabId = tabId;
        issues.clear();
        issues.addAll(data);
        notifyDataSetChanged();
    }

    public void setOnCountChangedListener(OnCountChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IssueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab_issue, parent, false));
    }

    @Override
    public void onBindViewHolder(IssueViewHolder holder, int position) {
        // Captured as the object, not the position, so the removal still targets this issue if the
        // rows shift before the reply arrives.
        final IssueBean issue = issues.get(position);
        holder.contentView.setText(issue.getDescription());
        holder.timeView.setText(CommonUtils.formatTime("yyyy-MM-dd HH:mm", issue.getUpdateTime()));
        holder.removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's context is used both for the client and for the error toast.
                removeIssue(v.getContext(), issue);
            }
        });
    }

    private void removeIssue(final Context context, final IssueBean issue) {
        ApiClient client = ApiClient.getInstance(context);
        client.enqueue(client.createService(TabApi.class).removeIssuesTab(CommonUtils.getPrefString(context, UserPrefKeys.userId),
                tabId, issue.getIssueId()), new ApiClient.ResultCallback<Object>() {
            @Override
            public void onSuccess(HttpResult<Object> result) {
                // List.remove uses the IssueBean's equals; if setData replaced the list meanwhile
                // and no equal item remains, nothing is removed but the listener still gets the
                // current size.
                issues.remove(issue);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onCountChanged(issues.size());
                }
            }

            @Override
            public void onError(String errorMsg) {
                // On failure the row stays in place and the server's message is shown.
                CommonUtils.showToast(context, errorMsg);
            }
        });
    }

    @Override
    public int getItemCount() {
        return issues.size();
    }

    static class IssueViewHolder extends RecyclerView.ViewHolder {
        final TextView contentView;
        final TextView timeView;
        final View removeView;

        IssueViewHolder(View itemView) {
            super(itemView);
            contentView = (TextView) itemView.findViewById(R.id.tv_issue_content);
            timeView = (TextView) itemView.findViewById(R.id.tv_issue_time);
            removeView = itemView.findViewById(R.id.tv_remove_issue);
        }
    }

    public interface OnCountChangedListener {
        void onCountChanged(int count);
    }
}
