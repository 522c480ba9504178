/*
 * Shows a user's evaluation records as cards in a RecyclerView, optionally followed by a footer
 * row that asks for more data. Records come in through setData (replace) or appendData (page
 * append). addFooter adds a sentinel record whose type "footer" makes getItemViewType return 1.
 * Each card's title depends on receiverMode: when it is set the title names the evaluated user
 * from toUser, otherwise the evaluator from fromUser unless the record is anonymous. Tapping a
 * card opens the linked issue in ReadAnswerActivity, and tapping the footer calls the
 * LoadMoreListener.
 */
package com.syronor.knowction.module.userInfoNew.evaluation;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.R;
import com.syronor.knowction.EvaluationRecord;
import com.syronor.knowction.CommonUtils;
import com.bumptech.glide.Glide;
import com.syronor.knowction.module.question.presenter.questioner.ReadAnswerActivity;

import java.util.ArrayList;
import java.util.List;

public class EvaluationListAdapter extends RecyclerView.Adapter {

    /**
     * Holds the records plus any footer sentinel; positions in this list are the adapter
     * positions.
     */
    private List<EvaluationRecord> items = new ArrayList<>();
    /**
     * True shows toUser's name in titles, false shows fromUser's. The fragment sets it after
     * loading data.
     */
    private boolean receiverMode = false;
    /**
     * Taken from the parent in onCreateViewHolder and used by bindIssue for resources, Glide and
     * starting activities, so it is set before any card binds.
     */
    private Context context;
    private LoadMoreListener loadMoreListener;

    void setReceiverMode(boolean receiverMode) {
        this.receiverMode = receiverMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        // View types come from getItemViewType: 0 is an issue card and 1 the footer; any other
        // type returns null.
        if (0 == viewType) {
            return new IssueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layout_evaluated_issue_card, parent, false));
        } else if (1 == viewType) {
            return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_pull_nomore_refresh_footer, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof IssueViewHolder) {
            bindIssue((IssueViewHolder) holder, items.get(position));
        } else if (holder instanceof FooterViewHolder) {
            // The footer holds no data; its click is the load-more trigger.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                }
            });
        }
    }

    private void bindIssue(IssueViewHolder holder, EvaluationRecord record) {
        if (record == null || holder == null) {
            return;
        }
        // Any non-zero anonymity value counts as anonymous.
        boolean anonymity = record.getAnonymity() != 0;
        String title = "";
        if (receiverMode) {
            // "TA" is used when toUser is not a LinkedTreeMap or has no nickname.
            String nickName = "TA";
            if (record.getToUser() instanceof LinkedTreeMap && ((LinkedTreeMap) record.getToUser()).get("nickname") != null) {
                nickName = (String) ((LinkedTreeMap) record.getToUser()).get("nickname");
            }
            // Names longer than four characters are cut and marked, e.g. "Alexander" becomes
            // "Alex...".
            if (nickName.length() > 4) {
                nickName = nickName.substring(0, 4) + "...";
            }
            // The anonymity flag picks between two title strings, and both include the receiver's
            // name.
            if (!anonymity) {
                title = context.getResources().getString(R.string.str_evaluated_item_title, nickName);
            } else {
                title = context.getResources().getString(R.string.str_evaluated_item_title_, nickName);
            }

        } else {
            String nickName = "TA";
            // An anonymous evaluator gets a title with no name, so fromUser is not read.
            if (anonymity) {
                title = context.getResources().getString(R.string.str_been_evaluated_item_title_);
            } else {
                if (record.getFromUser() instanceof LinkedTreeMap) {
                    LinkedTreeMap user = (LinkedTreeMap) record.getFromUser();
                    if (user != null && user.get("nickname") != null) {
                        nickName = (String) user.get("nickname");
                    }
                }
                if (nickName.length() > 4) {
                    nickName = nickName.substring(0, 4) + "...";
                }
                title = context.getResources().getString(R.string.str_been_evaluated_item_title, nickName);
            }
        }
        // The title goes through Html.fromHtml, so any markup in the string resource is applied.
        holder.titleView.setText(Html.fromHtml(title));
        holder.timeView.setText(CommonUtils.formatTime("yyyy-MM-dd HH:mm", record.getEvaluateTime()));
        String content = null;
        if (record.getValues() != null) {
            content = record.getValues().toString();
        }
        if (content != null) {
            // Drops the first and last characters of the values' string form, e.g. a value that
            // prints as "[kind, clear]" shows as "kind, clear".
            holder.contentView.setText(content.substring(1, content.length() - 1));
            holder.contentView.setVisibility(View.VISIBLE);
        } else {
            holder.contentView.setVisibility(View.GONE);
        }

        // The issue summary is read as a Gson map: "_id" is the click target, "notes" the text and
        // "filepath" the image.
        LinkedTreeMap simpleIssue = (LinkedTreeMap) record.getSimpleIssue();
        final String issueId = (String) simpleIssue.get("_id");
        holder.issueContentView.setText(issueId);
        String notes = (String) simpleIssue.get("notes");
        // Empty notes hide the issue text view.
        if (TextUtils.isEmpty(notes)) {
            holder.issueContentView.setVisibility(View.GONE);
        } else {
            holder.issueContentView.setText(notes);
            holder.issueContentView.setVisibility(View.VISIBLE);
        }
        String imgUrl = (String) simpleIssue.get("filepath");
        // An empty filepath hides the image instead of loading it.
        if (TextUtils.isEmpty(imgUrl)) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            Glide.with(context).load(imgUrl).into(holder.imageView);
            holder.imageView.setVisibility(View.VISIBLE);
        }
        // issueId is final so the listener can capture it; it is passed under
        // "extra_key_issue_id".
        holder.outlineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ReadAnswerActivity.class);
                intent.putExtra("extra_key_issue_id", issueId);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Only records whose type is "footer" use the footer layout.
        return "footer".equals(items.get(position).getType()) ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void addFooter() {
        // No footer is added to an empty list, so an empty result shows no load-more row.
        if (items == null || items.isEmpty()) {
            return;
        }
        EvaluationRecord footer = new EvaluationRecord();
        footer.setType("footer");
        int size = items.size();
        // Inserting at the end and notifying only that position keeps the existing cards from
        // being rebound.
        items.add(size, footer);
        notifyItemInserted(size);
    }

    /**
     * Replaces every row, including any footer. A null or empty list leaves the adapter empty.
     */
    public void setData(List<EvaluationRecord> list) {
        items.clear();
        if (list != null && !list.isEmpty()) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    void appendData(List<EvaluationRecord> list) {
        if (list != null && !list.isEmpty()) {
            // The range notification starts at the old size, so only the new rows are bound. A
            // null or empty list changes nothing.
            int startPos = items.size();
            items.addAll(list);
            notifyItemRangeInserted(startPos, list.size());
        }
    }

    class IssueViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView timeView;
        private TextView contentView;
        private ImageView imageView;
        private TextView issueContentView;
        private View outlineLayout;

        IssueViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title_content);
            timeView = (TextView) itemView.findViewById(R.id.tv_issue_time);
            contentView = (TextView) itemView.findViewById(R.id.tv_evaluation_content);
            imageView = (ImageView) itemView.findViewById(R.id.iv_issue_image);
            issueContentView = (TextView) itemView.findViewById(R.id.tv_issue_content);
            outlineLayout = itemView.findViewById(R.id.ll_issue_outline);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Called when the footer row is tapped; the fragment answers by reloading from page one.
     */
    public interface LoadMoreListener {
        void onLoadMore();
    }
}
