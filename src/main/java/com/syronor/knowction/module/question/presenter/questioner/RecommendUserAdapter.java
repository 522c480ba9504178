/*
 * Shows recommended users in a RecyclerView, one row per UserBean with nickname, school and
 * avatar. setUsers replaces the adapter's own list and redraws; onBindViewHolder picks the user by
 * position and bindUser fills the row, loading the avatar through Glide or falling back to a
 * default image.
 */
package com.syronor.knowction.module.question.presenter.questioner;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.syronor.knowction.R;
import com.syronor.knowction.http.UserBean;
import com.syronor.knowction.widget.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class RecommendUserAdapter extends RecyclerView.Adapter {
    /**
     * Owned by the adapter: setUsers copies the caller's elements in, so later changes to the
     * caller's list do not reach it.
     */
    private List<UserBean> users = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recommend_user_item, parent, false);
        return new RecommendUserViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates RecommendUserViewHolder.
        RecommendUserViewHolder viewHolder = (RecommendUserViewHolder) holder;

        UserBean user = users.get(position);
        bindUser(viewHolder, user);
    }

    /**
     * The avatar loads into the row's own view, so a recycled row drops the load of the user it
     * showed before.
     */
    private void bindUser(final RecommendUserViewHolder holder, UserBean user) {
        // A null user binds nothing, so the row keeps whatever a recycled holder showed.
        if (user != null) {
            holder.nicknameText.setText(user.nickname);
            holder.schoolText.setText(user.school);

            if (!TextUtils.isEmpty(user.logo)) {
                holder.avatarView.setVisibility(View.VISIBLE);
                // The default avatar shows while loading, and sizeMultiplier 0.8 requests the
                // image at 80 percent of the target size.
                Glide.with(holder.itemView.getContext())
                        .load(Uri.parse(user.logo))
                        .placeholder(R.drawable.ic_default_avatar)
                        .sizeMultiplier(0.8f)
                        .crossFade()
                        .into(holder.avatarView);
            } else {
                // Any pending load is cancelled first so it cannot replace the default avatar set
                // next.
                Glide.clear(holder.avatarView);
                holder.avatarView.setImageResource(R.drawable.ic_default_avatar);
            }
        }
    }

    /**
     * The list is always cleared first, and null or empty input leaves it empty. Either way the
     * adapter is redrawn.
     */
    public void setUsers(List<UserBean> newUsers) {
        users.clear();
        if (newUsers != null) users.addAll(newUsers);
        notifyDataSetChanged();
    }

    class RecommendUserViewHolder extends RecyclerView.ViewHolder {
        private TextView nicknameText;
        private RoundImageView avatarView;
        private TextView schoolText;
        private TextView stateText;

        RecommendUserViewHolder(View itemView) {
            super(itemView);
            nicknameText = (TextView) itemView.findViewById(R.id.tv_answerer_nickname);
            avatarView = (RoundImageView) itemView.findViewById(R.id.img_answerer_avatar);
            schoolText = (TextView) itemView.findViewById(R.id.tv_answerer_school);
            stateText = (TextView) itemView.findViewById(R.id.tv_answer_state);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the adapter's own list, which setUsers keeps in step with the redraw.
        return users.size();
    }
}
