/*
 * Fills a RecyclerView with question records, one row per IssueBean, plus an optional last row
 * that is also an IssueBean, tagged with the footer item type. setData replaces the list and
 * appendData extends it. Both also store a status and whether rows are shown to the questioner or
 * to the answerer, and those two fields decide how every row is bound and which screen a tap
 * opens. A tap starts the matching activity through the top activity held by ActivityStackManager.
 * For an unread row it also reports the read state through markQuestionRead and hides the new
 * mark. addFooter does nothing on an empty list, so it has to come after data is loaded.
 */
package com.syronor.knowction.module.question;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronor.knowction.ActivityStackManager;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonUtils;
import com.bumptech.glide.Glide;
import com.syronor.knowction.Logger;
import com.syronor.knowction.MessageApi;
import com.syronor.knowction.R;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.question.model.IssueBean;
import com.syronor.knowction.module.question.model.JournalBean;
import com.syronor.knowction.module.question.presenter.answerer.AnswerQuestionActivity;
import com.syronor.knowction.module.question.presenter.answerer.EditExtraAnswerActivity;
import com.syronor.knowction.module.question.presenter.questioner.ReadAnswerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 问题列表消息记录Adapter
 */
public class QuestionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Positions in the RecyclerView map straight to indexes here, and that includes the footer
     * entry once addFooter has run.
     */
    private List<IssueBean> issues = new ArrayList<IssueBean>();
    /**
     * Set by setData or appendData. Only the values 1 and 2 let a row show its new mark.
     */
    private int status = 1;

    // 是否是提问者模式，false的话是回答者模式
    private boolean questionerMode = true;

    private boolean answererMode;

    private int page;

    /**
     * Optional; a footer click is ignored while this is null.
     */
    private OnFooterClickListener footerListener;

    public QuestionListAdapter(boolean answererMode){
        this.answererMode = answererMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // The view type comes from getItemViewType. Any other value leaves the holder null.
        if (TYPE_ISSUE == viewType) {
            holder = new IssueViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_question_record_, parent, false));
        } else if (TYPE_FOOTER == viewType) {
            holder = new FooterViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_pull_nomore_refresh_footer, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Footer rows bind no data, only a click handler that forwards to the listener.
        if (holder instanceof IssueViewHolder) {
            bindIssue((IssueViewHolder) holder, issues.get(position));
        } else if (holder instanceof FooterViewHolder) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (footerListener != null) {
                        footerListener.onFooterClick();
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A row counts as the footer only when its item type equals the Footer tag that addFooter
        // sets.
        return Footer.equals(issues.get(position).getItemType()) ? TYPE_FOOTER : TYPE_ISSUE;
    }

    private void bindIssue(final IssueViewHolder holder, final IssueBean bean) {
        if (bean != null) {
            List<JournalBean> answerList = bean.getAnswerList();

            // The first answer entry supplies the answerer's status text, read flag and tap
            // target. When there is no answer list, a fresh JournalBean is used, so those reads
            // still have an object.
            final JournalBean journal = answerList != null ? answerList.get(0) : new JournalBean();
            // The cast truncates the price, so 12.9 is shown as "x12".
            holder.moneyView.setText(String.format("x%d", (int) bean.getPrice()));
            holder.timeView.setText(formatRelativeTime(bean.getUpdateTime()));
            holder.stateTipsView.setText(questionerMode ? bean.getIssueStatusMsg() : journal.getStatusMsg());
            // Reset before the checks below because holders are recycled; otherwise a mark left
            // from an earlier unread row would stay visible.
            holder.newMarkView.setVisibility(View.GONE);

            // The questioner's mark follows the issue's read flag and the answerer's follows the
            // journal entry's read flag; 0 means unread here.
            if (status == 1 ||
                    status == 2) {
                if (questionerMode) {
                    if (bean.getIsRead() == 0) {
                        holder.newMarkView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (journal.getIsRead() == 0) {
                        holder.newMarkView.setVisibility(View.VISIBLE);
                    }
                }
            }

            String description = bean.getDescription();
            // Both branches set visibility so that a recycled holder never keeps a hidden or shown
            // state from another row.
            if (TextUtils.isEmpty(description)) {
                holder.contentView.setVisibility(View.GONE);
            } else {
                holder.contentView.setVisibility(View.VISIBLE);
                holder.contentView.setText(description);
            }

            if (!TextUtils.isEmpty(bean.getImageUrl())) {
                holder.issueImageView.setVisibility(View.VISIBLE);

                // Glide shows the placeholder while loading, and thumbnail(0.8f) first requests a
                // copy at 80% of full size before the full image cross-fades in.
                Glide.with(holder.itemView.getContext())
                        .load(Uri.parse(bean.getImageUrl()))
                        .placeholder(R.drawable.ic_default_issue_image)
                        .thumbnail(0.8f /* thumbnail size */)
                        .crossFade()
                        .into(holder.issueImageView);

            } else {
                holder.issueImageView.setVisibility(View.GONE);
            }

            // bean, journal and holder are final captures, so the click acts on the data bound at
            // this time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String issueId = bean.getIssueId();

                    if (!questionerMode) {
                        // Issue status 1 opens the answering screen under the key
                        // question_issue_id. Any other status opens the edit screen under
                        // extra_key_issue_id, and status 5 also sets key_given_up_answer.
                        if (journal.getIssueStatus() == 1) {
                            Intent intent = new Intent(ActivityStackManager.getInstance().getTopActivity(), AnswerQuestionActivity.class);
                            intent.putExtra("question_issue_id", issueId);
                            ActivityStackManager.getInstance().getTopActivity().startActivity(intent);
                        } else {
                            // 回答者点击已回答的或者放弃回答的回答去追加或者修改答案
                            Intent intent = new Intent(ActivityStackManager.getInstance()
                                    .getTopActivity(), EditExtraAnswerActivity.class);
                            intent.putExtra("extra_key_issue_id", issueId);
                            if (journal.getIssueStatus() == 5) {
                                intent.putExtra("key_given_up_answer", true);
                            }
                            ActivityStackManager.getInstance().getTopActivity().startActivity(intent);
                        }

                        // Only unread rows are reported, and the mark is hidden right away without
                        // waiting for the server reply.
                        if (journal.getIsRead() == 0) {
                            markQuestionRead(journal.getJournalId());
                            holder.newMarkView.setVisibility(View.GONE);
                        }

                    } else {
                        Intent intent = new Intent(ActivityStackManager.getInstance().getTopActivity(), ReadAnswerActivity.class);
                        intent.putExtra("extra_key_issue_id", issueId);
                        ActivityStackManager.getInstance().getTopActivity().startActivity(intent);

                        if (bean.getIsRead() == 0) {
                            // The questioner sends the issue ID, while the answerer branch above
                            // sends the journal ID. markQuestionRead picks the matching endpoint
                            // from questionerMode.
                            markQuestionRead(bean.getIssueId());
                            holder.newMarkView.setVisibility(View.GONE);
                        }
                    }
                 }

            });

        }
    }

    /**
     * Uses the absolute difference, so a future time is labelled like a past one. From three days
     * on, the month, day and time are shown.
     */
    private String formatRelativeTime(long time) {

        // Integer division sets each bucket. For example, 90 s gives "1分钟以前", 7,200 s gives
        // "2小时前", 30 h gives "昨天" plus the time, and 80 h gives the month and day.
        long diffSecond = Math.abs(time - System.currentTimeMillis()) / 1000;

        if (diffSecond < 60) {
            return "刚刚";
        } else if (diffSecond < 3600) {
            return diffSecond / 60 + "分钟以前";
        } else if (diffSecond < 24 * 3600) {
            return diffSecond / 3600 + "小时前";
        } else if (diffSecond < 2 * 24 * 3600) {
            return "昨天 " + CommonUtils.formatTime(" HH:mm", time);
        } else if (diffSecond < 3 * 24 * 3600) {
            return "前天 " + CommonUtils.formatTime(" HH:mm", time);
        } else {
            return CommonUtils.formatTime("MM月dd日 HH:mm", time);
        }
    }

    @Override
    public int getItemCount() {
        return issues.size();
    }

    /**
     * Clears the list and resets page before copying. A null or empty list leaves the adapter
     * empty, and notifyDataSetChanged rebinds every row.
     */
    public void setData(List<IssueBean> data, int status, boolean questionerMode) {
        issues.clear();
        page = 0;
        this.status = status;
        this.questionerMode = questionerMode;
        if (data != null && !data.isEmpty()) {
            issues.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Sends the request and moves on: success and failure are only logged, and the row's mark was
     * already hidden by the caller. The endpoint is chosen from questionerMode at call time.
     */
    private void markQuestionRead(String id) {

        ApiClient client = ApiClient.getInstance(AppContext.getInstance().getContext());
        MessageApi messageApi = client.createService(MessageApi.class);

        String userId = CommonUtils.getPrefString(AppContext.getInstance().getContext(), UserPrefKeys.userId);

        client.enqueueWithCode(questionerMode ?
                messageApi.updateIssuesReadStatus(userId, id) :
                messageApi.updateJournalsRead(userId, id), new ApiClient.CodedCallback<Boolean>() {
            @Override
            public void onSuccess(HttpResult<Boolean> result) {
                Logger.debug("knowction", "markQuestionRead success===" + result.toString());
            }

            @Override
            public void onError(int code, String message) {
                Logger.debug("knowction", "markQuestionRead failed===" + message);
            }
        });
    }

    /**
     * Adds the new rows after whatever the list already holds. With 10 rows and 5 new ones, items
     * 10 to 14 are reported as inserted. Null or empty data updates only status and mode and
     * notifies nothing.
     */
    public void appendData(List<IssueBean> data, int status, boolean questionerMode) {
        this.status = status;
        this.questionerMode = questionerMode;

        if (data != null && !data.isEmpty()) {
            int length = issues.size();
            issues.addAll(data);
            notifyItemRangeInserted(length, data.size());
        }
    }

    /**
     * Each call appends another footer entry at the current end of the list.
     */
    public void addFooter() {
        Logger.debug("knowction", "add a footer ====");
        if (issues == null || issues.isEmpty()) {
            return;
        }

        IssueBean footer = new IssueBean();
        footer.setItemType(Footer);
        int index = issues.size();
        issues.add(index, footer);
        notifyItemInserted(index);
    }

    public void setFooterClickListener(OnFooterClickListener listener) {
        this.footerListener = listener;
    }

    static final int TYPE_ISSUE = 0;
    static final int TYPE_FOOTER = 1;
    /**
     * The tag compared in getItemViewType to tell the footer apart from issue rows.
     */
    static final String Footer = "footer";

    public interface OnFooterClickListener {
        void onFooterClick();
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        FooterViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Looks the child views up once per inflated row, so binding does not repeat findViewById.
     */
    class IssueViewHolder extends RecyclerView.ViewHolder {

        private ImageView newMarkView;
        private TextView stateTipsView;
        private ImageView issueImageView;
        private TextView contentView;
        private TextView timeView;
        private TextView moneyView;

        IssueViewHolder(View itemView) {
            super(itemView);

            newMarkView = (ImageView) itemView.findViewById(R.id.iv_message_new_mark);
            stateTipsView = (TextView) itemView.findViewById(R.id.tv_message_state_tips);
            issueImageView = (ImageView) itemView.findViewById(R.id.iv_issue_image);
            contentView = (TextView) itemView.findViewById(R.id.tv_issue_content);
            timeView = (TextView) itemView.findViewById(R.id.tv_issue_time);
            moneyView = (TextView) itemView.findViewById(R.id.tv_issue_money);
        }


    }
}
