/*
 * Binds a list of IssueBean items to one of two row layouts chosen once at construction: a corner
 * layout with the asker's avatar, nickname, school and a quick-answer button, or a personal list
 * layout with read state and a status message. Each click decides where to go by comparing the
 * stored userId preference with the issue's username, so the user's own issues open a read-answers
 * screen while other users' issues open answering screens. The adapter owns its issue list:
 * setIssues replaces it and appendIssues adds a page at the end. Activities are started from
 * ActivityStackManager's top activity, and the context field is used only for Glide loads.
 */
package com.syronor.knowction.module.home.student.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syronor.knowction.ActivityStackManager;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.IssueChecker;
import com.syronor.knowction.Logger;
import com.syronor.knowction.MyIssuesApi;
import com.syronor.knowction.R;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.question.model.IssueBean;
import com.syronor.knowction.module.question.presenter.answerer.AnswerQuestionActivity;
import com.syronor.knowction.module.question.presenter.answerer.EditExtraAnswerActivity;
import com.syronor.knowction.module.question.presenter.questioner.ReadAnswerActivity;
import com.syronor.knowction.module.userInfoNew.OtherUserInfoActivity;
import com.syronor.knowction.widget.RoundImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Raw adapter type, so holders are cast at bind time after an instanceof check.
 */
public class QuestionListAdapter extends RecyclerView.Adapter
{

    private Context context;
    /**
     * Adapter-owned list: incoming items are copied in with addAll, so later changes to a caller's
     * list do not reach this list.
     */
    private List<IssueBean> issues = new ArrayList<>();
    /**
     * Fixed for the adapter's life; it picks the holder type in onCreateViewHolder and so which
     * bind method runs.
     */
    private boolean isCornerMode;

    public QuestionListAdapter(Context context, boolean isCornerMode)
    {
        this.isCornerMode = isCornerMode;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Every holder is the same type for a given adapter, so no view type is used.
        return isCornerMode
            ? new CornerIssueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_corner_question_list_v2, parent, false))
            : new IssueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_question_list_v2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // Dispatch follows whichever holder onCreateViewHolder built.
        if (holder instanceof CornerIssueViewHolder)
        {
            bindCornerItem((CornerIssueViewHolder) holder, issues.get(position));
        }
        else if (holder instanceof IssueViewHolder)
        {
            bindItem((IssueViewHolder) holder, issues.get(position));
        }
    }

    private void bindCornerItem(final CornerIssueViewHolder holder, final IssueBean bean)
    {
        // A null entry skips binding entirely.
        if (bean == null)
            return;

        holder.timeText.setText(formatIssueTime(bean.getInsertTime()));
        // %d only accepts integer types, so the price is cast to int first and any fraction is
        // dropped.
        holder.moneyText.setText(String.format("x%d", (int) bean.getPrice()));
        holder.nicknameText.setText(bean.getNickname());
        holder.schoolText.setText(bean.getSchool());
        holder.contentText.setText(bean.getDescription());
        holder.contentText.setVisibility(TextUtils.isEmpty(bean.getDescription()) ? View.GONE : View.VISIBLE);
        // An issue is the user's own when the stored userId equals its username; that hides the
        // answer action and shows the arrow instead.
        final boolean isOwn = CommonUtils.getPrefString(AppContext.getInstance().getContext(), UserPrefKeys.userId)
            .equals(bean.getUsername());

        holder.answerActionLayout.setVisibility(isOwn ? View.GONE : View.VISIBLE);
        holder.arrowImage.setVisibility(isOwn ? View.VISIBLE : View.GONE);
        if (!isOwn)
        {
            // Status above 0 means taken: the already-answered label shows and quick answer hides,
            // while status 0 keeps the quick-answer button; own issues skip this because their
            // action area is hidden.
            holder.alreadyAnsweredText.setVisibility(bean.getStatus() > 0 ? View.VISIBLE : View.GONE);
            holder.answerQuicklyLayout.setVisibility(bean.getStatus() > 0 ? View.GONE : View.VISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An own issue opens the answers view under extra_key_issue_id; any other opens
                // the answer screen with isAnswerQuestion and isOwnQuestion both false.
                if (isOwn)
                {
                    // 查看详情
                    Intent question = new Intent(ActivityStackManager.getInstance().getTopActivity(), ReadAnswerActivity.class);
                    question.putExtra("extra_key_issue_id", bean.getIssueId());
                    ActivityStackManager.getInstance().getTopActivity().startActivity(question);
                }
                else
                {
                    Intent answer = new Intent(ActivityStackManager.getInstance().getTopActivity(), AnswerQuestionActivity.class);
                    answer.putExtra("question_issue_id", bean.getIssueId());
                    answer.putExtra("isAnswerQuestion", false);
                    answer.putExtra("isOwnQuestion", false);
                    ActivityStackManager.getInstance().getTopActivity().startActivity(answer);
                }

            }
        });
        holder.answerQuicklyLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 打开抢答界面
                if (!isOwn)
                {
                    // Availability is checked again at click time, since the status bound earlier
                    // may have changed since then.
                    IssueChecker.checkIssue(bean.getIssueId(), new IssueChecker.IssueCallback()
                    {
                        @Override
                        public void onChecked(boolean isIssueAvailable, IssueBean issue)
                        {
                            if (isIssueAvailable)
                            {
                                Intent answer = new Intent(ActivityStackManager.getInstance().getTopActivity(), AnswerQuestionActivity.class);
                                answer.putExtra("question_issue_id", bean.getIssueId());
                                // isAnswerQuestion true, unlike the plain row click, which passes
                                // false.
                                answer.putExtra("isAnswerQuestion", true);
                                ActivityStackManager.getInstance().getTopActivity().startActivity(answer);
                            }
                            else
                            {
                                CommonUtils.showToast(AppContext.getInstance().getContext(), "问题已经被抢答");
                                // A taken issue switches the row in place to the state the bind
                                // shows for status above 0.
                                holder.answerQuicklyLayout.setVisibility(View.GONE);
                                holder.alreadyAnsweredText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });
        // A 0.8-size thumbnail loads first, and the default avatar shows while loading and on
        // failure.
        Glide.with(this.context)
            .load(bean.getAvatarPath())
            .placeholder(R.drawable.ic_default_avatar)
            .error(R.drawable.ic_default_avatar)
            .thumbnail(0.8f).dontAnimate()
            .into(holder.avatarImage);
        holder.avatarImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The profile opens only when the issue carries a username.
                if (!TextUtils.isEmpty(bean.getUsername()))
                {
                    Intent otherUserIntent = new Intent(ActivityStackManager.getInstance().getTopActivity(), OtherUserInfoActivity.class);
                    otherUserIntent.putExtra("simpleUserName", bean.getUsername());
                    ActivityStackManager.getInstance().getTopActivity().startActivity(otherUserIntent);
                }
            }
        });
        holder.pictureImage.setCropToPadding(true);
        // Images load centre-cropped with the source data cached on disk; with no URL the view is
        // hidden so the row collapses.
        if (!TextUtils.isEmpty(bean.getImageUrl()))
        {
            holder.pictureImage.setVisibility(View.VISIBLE);
            Glide.with(this.context)
                .load(bean.getImageUrl())
                .placeholder(R.drawable.ic_default_issue_image)
                .error(R.drawable.ic_default_issue_image)
                .thumbnail(0.4f)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .into(holder.pictureImage);
        }
        else
        {
            holder.pictureImage.setVisibility(View.GONE);
        }
        holder.pictureImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The last argument is true only when the issue is not the current user's; the
                // personal list always passes false.
                boolean isQuestion = CommonUtils.getPrefString(AppContext.getInstance().getContext(), UserPrefKeys.userId).equals(bean.getUsername());
                CommonUtils.previewIssueImage(ActivityStackManager.getInstance().getTopActivity(), holder.pictureImage, bean, !isQuestion);
            }
        });
    }

    private void bindItem(final IssueViewHolder holder, final IssueBean bean)
    {
        if (bean == null)
            return;

        // An isRead of 0 means unread and shows the new badge.
        holder.newMarkImage.setVisibility(bean.getIsRead() == 0 ? View.VISIBLE : View.GONE);
        holder.timeText.setText(formatIssueTime(bean.getUpdateTime()));
        holder.stateTipsText.setText(bean.getIssueStatusMsg());
        holder.moneyText.setText(String.format("x%d", (int) bean.getPrice()));
        holder.contentText.setText(bean.getDescription());
        holder.contentText.setVisibility(TextUtils.isEmpty(bean.getDescription()) ? View.GONE : View.VISIBLE);
        holder.issueImage.setCropToPadding(true);
        if (!TextUtils.isEmpty(bean.getImageUrl()))
        {
            holder.issueImage.setVisibility(View.VISIBLE);
            Glide.with(context)
                .load(bean.getImageUrl())
                .placeholder(R.drawable.ic_default_issue_image)
                .error(R.drawable.ic_default_issue_image)
                .thumbnail(0.4f)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop()
                .into(holder.issueImage);
        }
        else
        {
            holder.issueImage.setVisibility(View.GONE);
        }
        holder.issueImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommonUtils.previewIssueImage(ActivityStackManager.getInstance().getTopActivity(), holder.issueImage, bean, false);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Routing: own issue to the answers view; types 0 and 1 to the answer screen; any
                // other type to the extra-answer editor, which also gets key_given_up_answer when
                // the type is 5, e.g. type 3 from another user opens the editor without that flag.
                int type = bean.getType();
                String issueId = bean.getIssueId();
                String username = bean.getUsername();
                if (CommonUtils.getPrefString(AppContext.getInstance().getContext(), UserPrefKeys.userId).equals(username))
                {
                    // 查看详情
                    Intent question = new Intent(ActivityStackManager.getInstance().getTopActivity(), ReadAnswerActivity.class);
                    question.putExtra("extra_key_issue_id", issueId);
                    ActivityStackManager.getInstance().getTopActivity().startActivity(question);
                }
                else if (0 == type || 1 == type)
                {
                    // 打开抢答界面
                    Intent answer = new Intent(ActivityStackManager.getInstance().getTopActivity(), AnswerQuestionActivity.class);
                    answer.putExtra("question_issue_id", issueId);
                    ActivityStackManager.getInstance().getTopActivity().startActivity(answer);
                }
                else
                {
                    Intent answer = new Intent(ActivityStackManager.getInstance().getTopActivity(), EditExtraAnswerActivity.class);
                    answer.putExtra("extra_key_issue_id", issueId);
                    if (5 == type)
                    {
                        answer.putExtra("key_given_up_answer", true);
                    }
                    ActivityStackManager.getInstance().getTopActivity().startActivity(answer);
                }

                // After navigating, an unread issue is marked read on the server and its badge is
                // hidden at once, without waiting for the reply.
                if (bean.getIsRead() == 0)
                {
                    markQuestionRead(bean);
                    holder.newMarkImage.setVisibility(View.GONE);
                }
            }
        });
    }

    private String formatIssueTime(long timeMills)
    {
        // Absolute difference, so future times fall into the same bands: under 60 s is just now;
        // under an hour gives whole minutes, e.g. 125 s gives 2; under a day gives whole hours,
        // e.g. 7200 s gives 2; under two days is yesterday with the time; under three days is the
        // day before yesterday; anything older shows month and day with the time.
        long secondsDiff = Math.abs(timeMills - System.currentTimeMillis()) / 1000;
        String timeTips;
        if (secondsDiff < 60)
        {
            timeTips = "刚刚";
        }
        else if (secondsDiff < 3600)
        {
            timeTips = secondsDiff / 60 + "分钟以前";
        }
        else if (secondsDiff < 86400)
        {
            timeTips = secondsDiff / 3600 + "小时前";
        }
        else if (secondsDiff < 86400 * 2)
        {
            // These labels count elapsed seconds, not calendar days, so something 30 hours old
            // shows as yesterday even if two midnights have passed.
            timeTips = "昨天 " + CommonUtils.formatTime(" HH:mm", timeMills);
        }
        else if (secondsDiff < 86400 * 3)
        {
            timeTips = "前天 " + CommonUtils.formatTime(" HH:mm", timeMills);
        }
        else
        {
            timeTips = CommonUtils.formatTime("MM月dd日 HH:mm", timeMills);
        }

        return timeTips;
    }

    @Override
    public int getItemCount()
    {
        return issues.size();
    }

    class IssueViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView newMarkImage;
        private TextView stateTipsText;
        private TextView moneyText;
        private ImageView issueImage;
        private TextView timeText;
        private TextView contentText;

        /**
         * Looks up the row's views once so that binding does not search the view tree again.
         */
        IssueViewHolder(View itemView)
        {
            super(itemView);
            newMarkImage = (ImageView) itemView.findViewById(R.id.iv_message_new_mark);
            stateTipsText = (TextView) itemView.findViewById(R.id.tv_message_state_tips);
            issueImage = (ImageView) itemView.findViewById(R.id.iv_issue_image);
            contentText = (TextView) itemView.findViewById(R.id.tv_issue_content);
            timeText = (TextView) itemView.findViewById(R.id.tv_issue_time);
            moneyText = (TextView) itemView.findViewById(R.id.tv_issue_money);
        }
    }

    class CornerIssueViewHolder extends RecyclerView.ViewHolder
    {
        private TextView timeText;
        private TextView moneyText;
        private ImageView pictureImage;
        private TextView contentText;
        private RoundImageView avatarImage;
        private TextView nicknameText;
        private TextView schoolText;
        private TextView alreadyAnsweredText;
        private LinearLayout answerQuicklyLayout;

        private View answerActionLayout;
        private ImageView arrowImage;

        /**
         * Looks up every corner-row view once; the quick-answer view is cast to LinearLayout for
         * its click target.
         */
        CornerIssueViewHolder(View itemView)
        {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.tv_issue_time);
            moneyText = (TextView) itemView.findViewById(R.id.tv_issue_money);
            pictureImage = (ImageView) itemView.findViewById(R.id.iv_issue_picture);
            contentText = (TextView) itemView.findViewById(R.id.tv_issue_content);
            avatarImage = (RoundImageView) itemView.findViewById(R.id.rv_user_avatar);
            nicknameText = (TextView) itemView.findViewById(R.id.tv_nickname);
            schoolText = (TextView) itemView.findViewById(R.id.tv_user_school);
            alreadyAnsweredText = (TextView) itemView.findViewById(R.id.tv_already_answer);
            answerQuicklyLayout = (LinearLayout) itemView.findViewById(R.id.tv_answer_quickly);
            arrowImage = (ImageView) itemView.findViewById(R.id.iv_item_arrow);
            answerActionLayout = itemView.findViewById(R.id.layout_answer_action);
        }
    }

    public void setIssues(List<IssueBean> issues)
    {
        // Clears first, so null or empty input leaves the list empty; every row is then redrawn.
        this.issues.clear();
        if (issues != null && !issues.isEmpty())
        {
            this.issues.addAll(issues);
        }
        notifyDataSetChanged();
    }

    private void markQuestionRead(IssueBean bean)
    {
        // Uses the ApiClient singleton and the stored userId; the result is only logged, so a
        // failed call leaves the issue unread on the server while its badge here stays hidden.
        ApiClient client = ApiClient.getInstance(AppContext.getInstance().getContext());
        MyIssuesApi api = client.createService(MyIssuesApi.class);
        String username = CommonUtils.getPrefString(AppContext.getInstance().getContext(), UserPrefKeys.userId);
        Call call = api.updateIssuesRead(username, bean.getIssueId());
        ApiClient.getInstance(AppContext.getInstance().getContext()).enqueueWithCode(call, new ApiClient.CodedCallback<Boolean>()
        {
            @Override
            public void onSuccess(HttpResult<Boolean> httpResult)
            {
                Logger.debug("knowction", "markQuestionRead success===" + httpResult.toString());
            }

            @Override
            public void onError(int code, String errorMessage)
            {
                Logger.debug("knowction", "markQuestionRead failed===" + errorMessage);
            }
        });
    }

    public void appendIssues(List<IssueBean> issues)
    {
        if (issues != null && !issues.isEmpty())
        {
            // The insert starts at the old size, e.g. 10 rows plus 5 new notifies positions 10 to
            // 14; null or empty input does nothing.
            int posStart = this.issues.size();
            this.issues.addAll(issues);
            notifyItemRangeInserted(posStart, issues.size());
        }
    }
}
