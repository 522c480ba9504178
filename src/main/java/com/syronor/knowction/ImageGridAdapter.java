/*
 * Grid adapter for image items, either file path strings or raw byte arrays loaded through Glide,
 * with an optional trailing add cell. Each image cell gets a visible delete icon and reports
 * clicks and deletes by position. With exactly three items, the add cell is dropped. getCount,
 * getItem and isAddButtonPosition all place the add cell at position items.size().
 */
package com.syronor.knowction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * 图片表格数据适配器
 */
public class ImageGridAdapter<T> extends BaseAdapter {

    private Context context;
    /**
     * Overwritten by the constructor argument, which may be null.
     */
    private ArrayList<T> items = new ArrayList<>();
    private boolean showAddButton = false;

    private OnItemClickListener itemClickListener;
    private OnDeleteListener deleteListener;

    public ImageGridAdapter(Context context, ArrayList<T> items,boolean showAddButton) {
        this.context = context;
        this.items = items;
        this.showAddButton = showAddButton;
    }

    @Override
    public int getCount() {
        // With null items the count is 1 only when the add button is on. Exactly three items give
        // 3 with no add cell. Otherwise the count is the size plus one for the add cell, so two
        // items with the add button give 3, the last being the add cell.
        int count = 0;
        if ( items == null ){
            if ( showAddButton ){
                count = 1;
            }
        }else if ( items.size() == 3 ){
            count = 3;
        }else{
            count = items.size();
            if ( showAddButton ){
                count ++;
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // realPosition - 1 equals position, so both branches index items by position; the add cell
        // and positions past the end return null.
        int realPosition = position + 1;
        if ( items != null && items.size() == 3 ){
            return items.get(position);
        }else{
            if ( items != null && (realPosition - 1) >= 0 && position<items.size() ){
                return items.get(realPosition - 1);
            }
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates a fresh view on every call and ignores convertView, so no state carries over
        // between cells.
        View view = View.inflate(context, R.layout.item_image_select_result, null);
        final ImageView imageView = (ImageView) view.findViewById(R.id.item_grid_image);
        // Checked before items is read, so with null items and the add button on, cell 0 never
        // touches the list.
        if (isAddButtonPosition(position)) {
            imageView.setImageResource(R.drawable.selector_add_picture);
        } else if ( items.size() > 0 && position < items.size() ){
            // Any item that is not a String is cast to byte[], so T must be one of those two
            // types.
            if ( items.get(position) instanceof String ){
                String filePath = (String) items.get(position);
                // Only path loads get the error placeholder; sizeMultiplier 0.1 loads at a tenth
                // of the target size.
                Glide.with(context).load(filePath)
                .error(R.drawable.img_question_placeholder).sizeMultiplier(0.1f)
                .into(imageView);
            }else{
                byte[] bytes = (byte[]) items.get(position);
                Glide.with(context).load(bytes).sizeMultiplier(0.1f).into(imageView);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // position is captured at bind time, so it goes stale if items change
                        // without a new getView.
                        itemClickListener.onItemClick(imageView, position);
                    }
                }
            });


            ImageView imageViewDel = (ImageView) view.findViewById(R.id.item_grid_del_icon);
            // Only image cells make the icon visible, and each view is freshly inflated, so the
            // add cell keeps the layout's default.
            imageViewDel.setVisibility(View.VISIBLE);
            imageViewDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( deleteListener != null){
                        // Reports only the index; the adapter removes nothing itself.
                        deleteListener.onDelete(position);
                    }
                }
            });
        }
        return view;
    }

    private boolean isAddButtonPosition(int position) {
        // The add cell is the slot just after the last item.
        int count =items == null ? 0 : items.size();
        return this.showAddButton && position == count;
    }

    public void setOnDeleteListener(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public interface OnItemClickListener {

        void onItemClick(ImageView imageView, int position);

    }

    public interface OnDeleteListener {
        void onDelete(int index);
    }
}
