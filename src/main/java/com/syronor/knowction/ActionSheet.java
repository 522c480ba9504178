/*
 * Shows a list of text actions in a popup that is 120dp wide and drops below an anchor view. Items
 * added with addItem go into the list that the inner adapter reads, and each add tells the list to
 * redraw, so items may be added before or after show. Taps go to the listener set on the list
 * view. dismiss closes the popup, and so does a touch outside it.
 */
package com.syronor.knowction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A pop-up list of actions under an anchor view. A tap reports the item's position in addItem order.
 */
public class ActionSheet {

    private final Context context;
    private final List<PopupMenuItem> items;
    private final ItemAdapter adapter = new ItemAdapter();
    private final ListView listView;
    private final PopupWindow popupWindow;

    /**
     * itemCount only sets the list's starting capacity, so more or fewer items may still be added.
     */
    public ActionSheet(Context context, int itemCount) {
        this.context = context;
        items = new ArrayList<>(itemCount);
        listView = new ListView(context);
        listView.setAdapter(adapter);
        // The height wraps the rows, and the final true makes the popup focusable so it takes
        // touches and keys away from the screen below.
        popupWindow = new PopupWindow(listView, ScreenUtils.dpToPx(120), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // With this background and setOutsideTouchable, a touch outside the popup closes it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
    }

    public void addItem(PopupMenuItem item) {
        items.add(item);
        // The list must be told that the count changed, or it keeps drawing the old rows.
        adapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void show(View anchor) {
        popupWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * One action: its text, an icon drawn left of it (-1 for none), the text size in sp and its colour.
     */
    public static class PopupMenuItem {
        final String text;
        final int iconRes;
        final int textSizeSp;
        final int colorRes;

        public PopupMenuItem(String text, int iconRes, int textSizeSp, int colorRes) {
            this.text = text;
            this.iconRes = iconRes;
            this.textSizeSp = textSizeSp;
            this.colorRes = colorRes;
        }
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so the click listener gets the same number for both.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The list may hand back a used row, so every field is set again below rather than
            // only on a new row.
            TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            PopupMenuItem item = items.get(position);
            int padding = ScreenUtils.dpToPx(12);
            textView.setPadding(padding, padding, padding, padding);
            textView.setGravity(Gravity.CENTER);
            textView.setText(item.text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSizeSp);
            // colorRes is a colour resource id that is looked up here, not a colour value.
            textView.setTextColor(context.getResources().getColor(item.colorRes));
            // Any iconRes not above 0, such as -1, clears the icon; otherwise it is drawn on the
            // left at its own size.
            textView.setCompoundDrawablesWithIntrinsicBounds(item.iconRes > 0 ? item.iconRes : 0, 0, 0, 0);
            return textView;
        }
    }
}
