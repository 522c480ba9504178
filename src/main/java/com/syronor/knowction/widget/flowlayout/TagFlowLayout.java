package com.syronor.knowction.widget.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.syronor.knowction.TagAdapter;

/**
 * A FlowLayout filled by a TagAdapter. Every change rebuilds all tags, in order from the first,
 * and a tap on a tag goes to the adapter's onItemClick.
 */
public class TagFlowLayout extends FlowLayout implements TagAdapter.OnDataChangedListener {

    private TagAdapter adapter;

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(TagAdapter adapter) {
        this.adapter = adapter;
        adapter.setOnDataChangedListener(this);
        onChanged();
    }

    @Override
    public void onChanged() {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            final View tag = adapter.getView(this, i, adapter.getItem(i));
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.onItemClick(position, tag);
                }
            });
            addView(tag);
        }
    }
}
