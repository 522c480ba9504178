/*
 * Shows locally stored announcement messages in a RecyclerView list, using the feedback row
 * layout. setMessages replaces the backing list and redraws it. bindMessage fills each row from
 * the message at its position and hides the time label when the message above has the same insert
 * time. Rows have no click handling.
 */
package com.syronor.knowction.module.msgcenter.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.module.msgcenter.model.AnnounceMessageInfo;

import java.util.ArrayList;
import java.util.List;

public class AnnounceMessageAdapter extends RecyclerView.Adapter {

    /**
     * Created once and never replaced; setMessages clears it and copies the new elements in.
     */
    private List<AnnounceMessageInfo> messages = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Safe to cast because createMessageHolder makes every holder this adapter uses.
        bindMessage((ViewHolder) holder,position);
    }

    public ViewHolder createMessageHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false so the RecyclerView, not the inflater, attaches the row.
        View view = inflater.inflate(R.layout.item_message_feed_back_layout, parent, false);
        return new ViewHolder(view);
    }

    public void bindMessage(ViewHolder holder, int position) {
        AnnounceMessageInfo msg = messages.get(position);
        // A null entry is skipped, and the recycled row keeps its previous content.
        if(msg != null) {
            holder.timeView.setVisibility(isSameAsPrevious(position) ? View.GONE:View.VISIBLE);
            holder.timeView.setText(CommonUtils.formatTime("MM月dd日 HH:mm",msg.getInsertTime()));

            // The icon shows only for messages whose type is 0; any other type hides it.
            holder.iconView.setVisibility(msg.getType() == 0 ? View.VISIBLE:View.GONE);

            holder.titleView.setText(msg.getTitle());
            holder.contentView.setText(msg.getContent());
            holder.typeView.setText(msg.getTitle());
        }
    }

    // The time label is hidden when the previous message has the same timestamp
    private boolean isSameAsPrevious(int position) {
        // Position 0 has nothing above it, so its time label always shows.
        if(position == 0) {
            return false;
        }

        AnnounceMessageInfo preMessage = messages.get(position-1);
        AnnounceMessageInfo currentMessage = messages.get(position);
        // A null previous message counts as different, so the label shows.
        return preMessage != null && preMessage.getInsertTime() == currentMessage.getInsertTime();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Refills the list in place; a null argument leaves it empty. notifyDataSetChanged then
     * redraws all rows.
     */
    public void setMessages(List<AnnounceMessageInfo> msgs) {
        messages.clear();
        if(msgs != null) {
            messages.addAll(msgs);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Holds the row's child views, found once when the layout is inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView timeView;
        private TextView typeView;
        private ImageView iconView;
        private TextView titleView;
        private TextView contentView;

        ViewHolder(View view) {
            super(view);
            timeView = (TextView) view.findViewById(R.id.tv_message_data);
            typeView = (TextView) view.findViewById(R.id.tv_message_type);
            iconView = (ImageView) view.findViewById(R.id.iv_message_icon);
            titleView = (TextView) view.findViewById(R.id.tv_message_title);
            contentView = (TextView) view.findViewById(R.id.tv_message_content);
        }
    }
}
