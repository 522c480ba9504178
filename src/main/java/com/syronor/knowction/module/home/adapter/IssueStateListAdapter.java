/*
 * Shows question-state entries in a list, one row per entry. Each row gives the issue's
 * description (or the entry title when the description is empty), its update time in a month-day
 * hour:minute form, and a status label. Entries live in an owned list that setItems replaces
 * wholesale. A row whose entry or issue info is null gets nothing set on its views.
 */
package com.syronor.knowction.module.home.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.module.msgcenter.model.NewQuestionInfo;
import com.syronor.knowction.module.question.model.IssueBean;

import java.util.ArrayList;
import java.util.List;

public class IssueStateListAdapter extends RecyclerView.Adapter<IssueStateListAdapter.IssueStateViewHolder> {

  class IssueStateViewHolder extends RecyclerView.ViewHolder {
    private TextView tvIssueDes;
    private TextView tvIssueDate;
    private TextView tvIssueStateDes;

    IssueStateViewHolder(View itemView) {
      super(itemView);
      tvIssueDes = (TextView) itemView.findViewById(R.id.tv_issue_des);
      tvIssueDate = (TextView) itemView.findViewById(R.id.tv_issue_date);
      tvIssueStateDes = (TextView) itemView.findViewById(R.id.tv_issue_state_des);
    }
  }

  /**
   * Changed only through setItems, which copies the given entries into this list.
   */
  private List<NewQuestionInfo> items = new ArrayList<>();

  @Override public IssueStateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemViewHolder(parent, viewType);
  }

  @Override public void onBindViewHolder(IssueStateViewHolder holder, int position) {
    bindItemViewHolder(holder, position);
  }

  public IssueStateViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    return new IssueStateViewHolder(LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_pop_issue_state_layout, parent, false));
  }

  public void bindItemViewHolder(IssueStateViewHolder holder, int position) {
    NewQuestionInfo item = items.get(position);
    if (item != null) {
      // The description, time and status all come from this nested IssueBean.
      IssueBean issueInfo = item.getIssueInfo();
      if (issueInfo != null) {
        // 设置问题描述
        String description = issueInfo.getDescription();
        if (TextUtils.isEmpty(description)) {
          // An empty or null description falls back to the entry's own title.
          description = item.getTitle();
        }
        holder.tvIssueDes.setText(description);

        // 设置时间
        String issueTime = CommonUtils.formatTime("MM月dd日 HH:mm", issueInfo.getUpdateTime());
        holder.tvIssueDate.setText(issueTime);

        // 设置问题状态描述
        holder.tvIssueStateDes.setText(statusToText(issueInfo.getStatus()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {

          }
        });
      }
    }
  }

  /**
   * Maps status codes 0 through 4 to fixed labels that share the same status caption prefix, e.g.
   * 3 gives the answered-and-paid label. Any other code leaves text null, which TextView.setText
   * displays as empty.
   */
  private String statusToText(int status) {
    String text = null;
    switch (status){
      case 0:
        text = "问题状态：" + "问题新建!";
        break;
      case 1:
        text = "问题状态：" + "答题进行中!";
        break;
      case 2:
        text = "问题状态：" + "答题失败，已退款！";
        break;
      case 3:
        text = "问题状态：" + "答题成功，已付款！";
        break;
      case 4:
        text = "问题状态：" + "问题已关闭！";
        break;
    }
    return text;
  }

  /**
   * Returns the total number of items in the data set held by the adapter.
   *
   * @return The total number of items in this adapter.
   */
  @Override public int getItemCount() {
    return items.size();
  }

  /**
   * A null list clears all rows; otherwise the entries are copied in and every row is refreshed.
   */
  public void setItems(List<NewQuestionInfo> items) {
    this.items.clear();
    if (items != null) this.items.addAll(items);
    notifyDataSetChanged();
  }

}
