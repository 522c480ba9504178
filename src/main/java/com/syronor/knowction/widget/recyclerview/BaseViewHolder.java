package com.syronor.knowction.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row of a list screen: bound by position, a click on the row goes to onItemClick.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(v, getAdapterPosition());
            }
        });
    }

    protected void initItemView(View itemView, int position) {
    }

    protected void bindData(int position) {
    }

    protected void onItemClick(View itemView, int position) {
    }
}
