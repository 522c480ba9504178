package com.syronor.knowction;

import android.view.View;

import com.syronor.knowction.widget.flowlayout.FlowLayout;

import java.util.List;

/**
 * The tags of a TagFlowLayout. It keeps the caller's list itself, so a change to that list shows
 * after notifyDataChanged.
 */
public abstract class TagAdapter<T> {

    private final List<T> data;
    private OnDataChangedListener listener;

    public interface OnDataChangedListener {
        void onChanged();
    }

    public TagAdapter(List<T> data) {
        this.data = data;
    }

    public int getCount() {
        return data == null ? 0 : data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T item);

    /**
     * A tap on the tag at that position; nothing by default.
     */
    public void onItemClick(int position, View v) {
    }

    public void setOnDataChangedListener(OnDataChangedListener listener) {
        this.listener = listener;
    }

    public void notifyDataChanged() {
        if (listener != null) listener.onChanged();
    }
}
