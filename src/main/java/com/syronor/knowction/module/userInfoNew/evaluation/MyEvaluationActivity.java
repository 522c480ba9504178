/*
 * Shows the user's evaluations as two swipeable pages of EvaluationListFragment, each built with
 * its page position. Page 0 sits under the sent-evaluations tab title and page 1 under the
 * received-evaluations title.
 */
package com.syronor.knowction.module.userInfoNew.evaluation;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseActivity;
import android.support.v4.app.FragmentManager;

/**
 * 我的评价
 */

public class MyEvaluationActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_my_evaluation, R.drawable.icon_navigation_back,
                R.string.title_my_evaluation, -1);
    }

    @Override
    protected void initViews() {
        tabLayout = findViewById(R.id.tl_my_evaluation_tab);
        viewPager = findViewById(R.id.my_evaluation_viewpager);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        // setupWithViewPager fills the tabs from the adapter's two pages. The titles are therefore
        // set afterwards by index, and getTabAt(0) and getTabAt(1) depend on getCount returning 2.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText(R.string.subtitle_my_send_evaluation);
        tabLayout.getTabAt(1).setText(R.string.subtitle_my_received_evaluation);

    }

    class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // The page position is passed through unchanged, so it must match the tab order: 0 for
            // sent and 1 for received.
            return EvaluationListFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
