/*
 * Runs a three-page intro carousel with dot indicators, and on first display asks for external
 * storage permission. onCreate sets the layout, builds the views, then makes the permission
 * request. initViews inflates the pages and collects the dots into two lists that share the same
 * index order. The adapter adds and removes those same page instances, and the page listener uses
 * the selected position to choose which dot is focused. The enter button opens NewLoginActivity
 * and closes this screen, and it is shown only while the last page is selected.
 */
package com.syronor.knowction.module.userLogin.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronor.knowction.R;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {
    private ViewPager viewPager;
    /**
     * Holds the inflated pages in display order; the adapter shares this list, so it attaches
     * these same view instances each time instead of inflating one per position.
     */
    private List<View> guidePages;
    /**
     * Indexed in step with guidePages, and onPageSelected reads indices 0 to 2 directly, so this
     * list must keep at least three dots for positions 0 to 2 not to throw.
     */
    private List<ImageView> pointViews;
    private TextView enterNowButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guard_view_layout);
        initViews();

        // Runs after initViews, so the carousel is already built when the permission dialog may
        // appear; the request uses request code 1.
        requestStoragePermission();
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.launchpager);
        ImageView pointOne = (ImageView) findViewById(R.id.point_one);
        ImageView pointTwo = (ImageView) findViewById(R.id.point_two);
        ImageView pointThree = (ImageView) findViewById(R.id.point_three);

        guidePages = new ArrayList<>();
        pointViews = new ArrayList<>();

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the adapter attaches each page to the ViewPager itself
        // in instantiateItem.
        View pageOne = inflater.inflate(R.layout.layout_guard_one, null);
        View pageTwo = inflater.inflate(R.layout.layout_guard_two, null);
        View pageThree = inflater.inflate(R.layout.layout_guard_three, null);

        guidePages.add(pageOne);
        guidePages.add(pageTwo);
        guidePages.add(pageThree);

        pointViews.add(pointOne);
        pointViews.add(pointTwo);
        pointViews.add(pointThree);

        //ViewPager
        viewPager.setAdapter(new ViewPagerAdapter(guidePages));
        // The page listener is attached only after this call, so it cannot hear this selection;
        // the starting dot state is therefore set by hand below.
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        //初始化引导图片列表
        if (pointViews != null && pointViews.size() > 0) {
            // Marks dot 0 as focused to match the starting page; the enter button keeps whatever
            // visibility the layout gives it until a page is selected.
            pointViews.get(0).setImageResource(R.drawable.guide_point_foucus);
        }

        enterNowButton = (TextView) findViewById(R.id.enter_now);
        enterNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuideActivity.this, NewLoginActivity.class);
                startActivity(intent);
                // Finishing here takes the guide off the back stack, so pressing back from login
                // does not return to it.
                finish();
            }
        });
    }

    // 未授予存储权限时申请读写权限
    private void requestStoragePermission() {
        // Checks only the write permission: if it is granted, the method returns without checking
        // or asking for read.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A request for both write and read is made only when no rationale is called for; when one
        // is, the method returns without asking.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    // 指引页面Adapter
    public class ViewPagerAdapter extends PagerAdapter {
        /**
         * This is the activity's guidePages list itself, so both sides see the same three pages.
         */
        public List<View> pages;

        public ViewPagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        // 移除页面
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pages.get(position));
        }

        // 页面数量
        @Override
        public int getCount() {
            return pages.size();
        }

        // 添加页面
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pages.get(position), 0);
            // Returns the page view itself as the key object, which lets isViewFromObject match
            // pages by identity.
            return pages.get(position);
        }

        // 判断页面与对象是否对应
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity works because instantiateItem hands back the very view it added.
            return view == object;
        }
    }

    /**
     * 定义自己的页面改变监听器，通过继承ViewPager
     * .OnPageChangeListener实现 页面切换的控制
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Each case focuses exactly one dot and resets the other two. For example, swiping to
            // position 2 gives normal, normal, focus and shows the enter button, and swiping back
            // to 1 hides the button again; with three pages the default case is never reached.
            switch (position) {
                case 0:
                    pointViews.get(0).setImageResource(
                            R.drawable.guide_point_foucus);
                    pointViews.get(1).setImageResource(
                            R.drawable.guide_point_normal);
                    pointViews.get(2).setImageResource(
                            R.drawable.guide_point_normal);
                    enterNowButton.setVisibility(View.GONE);
                    break;
                case 1:
                    pointViews.get(0).setImageResource(
                            R.drawable.guide_point_normal);
                    pointViews.get(1).setImageResource(
                            R.drawable.guide_point_foucus);
                    pointViews.get(2).setImageResource(
                            R.drawable.guide_point_normal);
                    enterNowButton.setVisibility(View.GONE);

                    break;
                case 2:
                    pointViews.get(0).setImageResource(
                            R.drawable.guide_point_normal);
                    pointViews.get(1).setImageResource(
                            R.drawable.guide_point_normal);
                    pointViews.get(2).setImageResource(
                            R.drawable.guide_point_foucus);
                    enterNowButton.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        }

    }
}
