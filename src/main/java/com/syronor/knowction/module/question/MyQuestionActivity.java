/*
 * Shows the user's question archive as a pager of QuestionArchiveFragment pages, one per role
 * index. initData reads the stored auth level: level 0 gives a single page (index 0) with the tab
 * strip hidden, and any other level gives pages 0 and 1 under labeled tabs.
 */
package com.syronor.knowction.module.question;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.base.BaseActivity;
import android.support.v4.app.FragmentManager;

public class MyQuestionActivity extends BaseActivity {

  private TabLayout tabLayout;

  private ViewPager viewPager;


  @Override protected void initLayout() {
    setContentWithTitleBar(R.layout.activity_my_question, R.drawable.icon_navigation_back, R.string.title_my_question, -1);
  }

  @Override protected void initViews() {
    tabLayout = (TabLayout) findViewById(R.id.tl_my_question_tab);
    viewPager = (ViewPager) findViewById(R.id.my_question_viewpager);
  }

  @Override protected void initData(Bundle savedInstanceState) {
    // The stored auth level defaults to 0 when unset, so a user with no saved level gets the
    // single-page view.
    boolean isHideTab =
        PrefUtils.getInt(AppContext.getInstance().getContext(), UserPrefKeys.authLevel, 0) == 0;
    if (isHideTab) {
      tabLayout.setVisibility(View.GONE);
      MyQuestionPagerAdapter adapter =
          new MyQuestionPagerAdapter(getSupportFragmentManager(), 1);
      viewPager.setAdapter(adapter);
    } else {
      MyQuestionPagerAdapter adapter =
          new MyQuestionPagerAdapter(getSupportFragmentManager(), 2);
      viewPager.setAdapter(adapter);
      tabLayout.addTab(tabLayout.newTab());
      tabLayout.addTab(tabLayout.newTab());
      // setupWithViewPager rebuilds the tabs from the adapter, so the texts are set on the tabs it
      // creates, after this call.
      tabLayout.setupWithViewPager(viewPager);
      tabLayout.getTabAt(0).setText(R.string.subtitle_my_sent_question);
      tabLayout.getTabAt(1).setText(R.string.subtitle_my_sent_answer);
    }
  }

  /**
   * Each page index is passed straight to QuestionArchiveFragment.newInstance as its role, so a
   * count of 1 only ever creates role 0.
   */
  class MyQuestionPagerAdapter extends FragmentPagerAdapter {

    private int pageCount;

    public MyQuestionPagerAdapter(FragmentManager fm, int pageCount) {
      super(fm);
      this.pageCount = pageCount;
    }

    @Override public Fragment getItem(int position) {
      return QuestionArchiveFragment.newInstance(position);
    }

    @Override public int getCount() {
      return pageCount;
    }
  }
}
