/*
 * Shows locally stored activity messages in a RecyclerView list, one voucher-style row per
 * message. setMessages replaces the whole backing list and redraws it. onCreateViewHolder and
 * onBindViewHolder hand off to createMessageHolder and bindMessage, which fill each row from the
 * message at that position. A row hides its time label when the message above it has the same
 * timestamp. Tapping a row's content opens MessageLoadUrlActivity with that message's detail URL,
 * if it has one.
 */
package com.syronor.knowction.module.msgcenter.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.module.msgcenter.model.ActivityMessageInfo;
import com.syronor.knowction.module.msgcenter.presenter.MessageLoadUrlActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityMessageAdapter extends RecyclerView.Adapter {

    /**
     * Created once with the adapter and never replaced. setMessages only clears and refills it,
     * copying the elements, so the caller's list is not kept.
     */
    private List<ActivityMessageInfo> messages = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createMessageHolder is the only place that makes holders for this
        // adapter.
        bindMessage((ViewHolder) holder,position);
    }

    public ViewHolder createMessageHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false so that the RecyclerView, not the inflater, adds the row to the
        // parent.
        View view = inflater.inflate(R.layout.item_message_voucher_layout, parent, false);
        return new ViewHolder(view);
    }

    public void bindMessage(ViewHolder holder, int position) {
        final ActivityMessageInfo msg = messages.get(position);
        // A null entry in the list is skipped, and the row keeps whatever it last displayed.
        if(msg != null) {
            holder.timeView.setVisibility(isSameAsPrevious(position) ? View.GONE:View.VISIBLE);
            // The pattern gives month, day, hour and minute, with no year.
            holder.timeView.setText(CommonUtils.formatTime("MM月dd日 HH:mm",msg.getMessageData()));

            // The new-message mark is always hidden in this list.
            holder.newMarkView.setVisibility(View.GONE);

            holder.titleView.setText(msg.getTitle());
            holder.contentView.setText(msg.getContent());
            if(!TextUtils.isEmpty(msg.getImageUrl())) {
                // Glide loads the image asynchronously into the icon and ties the request to the
                // row's context.
                Glide.with(holder.itemView.getContext())
                        .load(Uri.parse(msg.getImageUrl()))
                        .into(holder.iconView);
            }
            // Captured in a final local so the click listener, which outlives this call, can start
            // the activity from the row's context.
            final Context context = holder.itemView.getContext();
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows without a detail URL stay clickable, but a tap does nothing.
                    if(!TextUtils.isEmpty(msg.getDetailUrl())) {
                        Intent intent = new Intent(context,MessageLoadUrlActivity.class);
                        // The URL is passed under the load_url extra, which MessageLoadUrlActivity
                        // reads in initData.
                        intent.putExtra("load_url",msg.getDetailUrl());
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    // The time label is hidden when the previous message has the same timestamp
    private boolean isSameAsPrevious(int position) {
        // The first row has nothing above it, so its time always shows.
        if(position == 0) {
            return false;
        }

        ActivityMessageInfo preMessage = messages.get(position-1);
        ActivityMessageInfo currentMessage = messages.get(position);
        // A null previous entry counts as different, so the current label stays visible.
        return preMessage != null && preMessage.getMessageData() == currentMessage.getMessageData();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Replaces the contents rather than appending to them. A null argument leaves the adapter
     * empty. notifyDataSetChanged redraws every row because no finer change is known.
     */
    public void setMessages(List<ActivityMessageInfo> msgs) {
        messages.clear();
        if(msgs != null) {
            messages.addAll(msgs);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Looks up the row's child views once, when the layout is inflated, so binding a row does no
     * further lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView timeView;
        private ImageView newMarkView;
        private ImageView iconView;
        private TextView titleView;
        private TextView contentView;
        private View contentLayout;

        ViewHolder(View view) {
            super(view);
            timeView = (TextView) view.findViewById(R.id.tv_message_data);
            newMarkView = (ImageView) view.findViewById(R.id.iv_new_message_mark);
            iconView = (ImageView) view.findViewById(R.id.iv_message_icon);
            titleView = (TextView) view.findViewById(R.id.tv_message_title);
            contentView = (TextView) view.findViewById(R.id.tv_message_content);
            contentLayout = view.findViewById(R.id.layout_content);
        }
    }
}
