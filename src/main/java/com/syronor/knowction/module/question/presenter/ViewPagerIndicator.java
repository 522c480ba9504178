/*
 * Builds one dot ImageView per page inside the given LinearLayout and, as a ViewPager page
 * listener, moves the focus drawable to the dot of the selected page. The constructor creates and
 * keeps the dots, with the first one focused; onPageSelected later repaints every dot from that
 * list, so the object must be built before it is registered on the pager.
 */
package com.syronor.knowction.module.question.presenter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syronor.knowction.ScreenUtils;
import com.syronor.knowction.R;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerIndicator implements ViewPager.OnPageChangeListener {
    private int pageCount;
    private int focusResId = R.drawable.guide_point_foucus;
    private int normalResId = R.drawable.guide_point_normal;
    private List<ImageView> indicators = new ArrayList<>();

    public ViewPagerIndicator(Context context, LinearLayout parentLayout, int pageCount) {
        this.pageCount = pageCount;
        for (int i = 0; i < pageCount; i++) {
            ImageView indicator = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            params.leftMargin = 10;
            params.rightMargin = 10;
            // Margins are raw pixels, while width and height are fixed at 8 dp, replacing the
            // WRAP_CONTENT size given above.
            params.width = params.height = ScreenUtils.dpToPx(8.0F);
            if (i == 0) {
                indicator.setBackgroundResource(focusResId);
            } else {
                indicator.setBackgroundResource(normalResId);
            }
            parentLayout.addView(indicator, params);
            indicators.add(indicator);
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    // Highlights the dot of the selected page
    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < pageCount; i++) {
            // The modulo maps positions past the last page back onto a dot: with 3 pages, position
            // 4 gives 4 % 3 = 1, the second dot.
            if (position % pageCount == i) {
                indicators.get(i).setBackgroundResource(focusResId);
            } else {
                indicators.get(i).setBackgroundResource(normalResId);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
