/*
 * Home screen with a tab strip over a pager of QuestionListFragment pages, whose tab set depends
 * on whether the saved auth level is 0 (student) or not. The static TAB_* indices are public and
 * are recomputed in every constructor, so they follow the role seen by the most recently built
 * instance. EventBus listeners registered in onCreate and unregistered in onDestroy handle tab
 * switching, per-tab new-message badges, refresh of the current tab and the new-question tips
 * banner. Views exist only after onViewCreated, and most listeners check for that before touching
 * them.
 */
package com.syronor.knowction.module.home;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.Event;
import com.syronor.knowction.EventBus;
import com.syronor.knowction.EventSubscriber;
import com.syronor.knowction.Logger;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.RefreshTabHandler;
import com.syronor.knowction.ScreenUtils;
import com.syronor.knowction.UserPrefKeys;

public class HomeFragment extends Fragment {
    // 0:学生端
    private static boolean isStudent = PrefUtils.getInt(AppContext.getInstance().getContext(),UserPrefKeys.authLevel,0)== 0;
    public static int TAB_ASK_ME = 0;
    public static int TAB_ONGOING = 1;
    /**
     * For a student the status tabs start at index 0; otherwise they start at 2, after TAB_ASK_ME
     * and TAB_ONGOING.
     */
    public static int TAB_UNFINISHED = isStudent ? 0 : 2;
    public static int TAB_COMPLETED = isStudent ? 1 : 3;
    public static int TAB_CANCELLED = isStudent ? 2 : 4;
    public static int TAB_ALT_CANCELLED = isStudent ? 3 : 5;
    // Names the push handlers use: the new-question (square) page, and the tabs their statuses end in.
    public static int TAB_NEW_ISSUE = TAB_ASK_ME;
    public static int TAB_FINISHED = TAB_COMPLETED;
    public static int TAB_REWARDED = TAB_COMPLETED;
    public static int TAB_EXPIRING = TAB_CANCELLED;

    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TextView newQuestionTips;
    private boolean showNewQuestionTips;
    private String[] tabTitles;
    private TabLayout tabLayout;

    private NewMessageListener newMessageListener = new NewMessageListener();
    private QuestionTipsListener questionTipsListener = new QuestionTipsListener();
    private RefreshTabListener refreshTabListener = new RefreshTabListener();
    /**
     * Maps a tab position to that tab's badge view. updateTabView fills it, so an entry exists
     * only for tabs whose custom view has been built.
     */
    private SparseArray<View> tabNewMsgViews = new SparseArray<>();

    /**
     * Switches the pager to the requested index when it is not already shown, then posts
     * refresh_main_tab with that index if a refresh was asked for. It does nothing before the
     * pager exists.
     */
    private RefreshTabHandler tabSwitcher = new RefreshTabHandler(new RefreshTabHandler.TabSwitchListener() {
        @Override
        public void onRefresh(boolean refresh, int index) {
            if (viewPager == null) {
                return;
            }
            if (index != viewPager.getCurrentItem()) {
                viewPager.setCurrentItem(index);
            }

            if (refresh) {
                EventBus.getInstance().post(new Event("refresh_main_tab", index));
            }
        }
    });

    public HomeFragment() {
        // Must run before tabTitles is chosen, so that isStudent and the static indices agree with
        // the title array loaded on the next line.
        refreshTabConfig();
        tabTitles = AppContext.getInstance().getContext().getResources().getStringArray(
                isStudent ? R.array.student_home_tab_titles : R.array.university_home_tab_titles);
    }

    private void refreshTabConfig() {
        isStudent = PrefUtils.getInt(AppContext.getInstance().getContext(),UserPrefKeys.authLevel,0)== 0;
        TAB_UNFINISHED = isStudent ? 0 : 2;
        TAB_COMPLETED = isStudent ? 1 : 3;
        TAB_CANCELLED = isStudent ? 2 : 4;
        TAB_ALT_CANCELLED = isStudent ? 3 : 5;
        TAB_FINISHED = TAB_REWARDED = TAB_COMPLETED;
        TAB_EXPIRING = TAB_CANCELLED;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners are tied to the fragment instance rather than its view, so they stay live
        // between view teardown and onDestroy. Each one has a matching unregister in onDestroy.
        EventBus.getInstance().register(newMessageListener);
        EventBus.getInstance().register(questionTipsListener);
        EventBus.getInstance().register(tabSwitcher);
        EventBus.getInstance().register(refreshTabListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_student_v2, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        newQuestionTips = (TextView) view.findViewById(R.id.tv_new_question_tips);
        newQuestionTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes the issue square, hides the banner, then asks for a refreshing jump to
                // TAB_ONGOING.
                EventBus.getInstance().post(new Event("refresh_issue_square"));
                newQuestionTips.setVisibility(View.GONE);
                EventBus.getInstance().post(new Event("refresh_and_jump_main_tab", true, TAB_ONGOING));
            }
        });

        tabLayout = (TabLayout) view.findViewById(R.id.layout_tab);
        // Students get fixed-width tabs; every other role gets a scrollable strip.
        tabLayout.setTabMode(isStudent ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);

        viewPager = (ViewPager) view.findViewById(R.id.vp_content);
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // setupWithViewPager creates one tab per adapter page, so setupTabs has to run after it to
        // find those tabs.
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();
    }

    private void setupTabs() {
        // Gives each tab the custom layout and styles tab 0 as selected. The loop stops at the
        // first tab that does not exist.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null) {
                return;
            }
            tab.setCustomView(R.layout.item_home_tab);
            updateTabView(tab, i == 0);
        }

        // Keeps the tab styling in step with selection and moves the pager to the chosen tab.
        // Reselecting a tab does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateTabView(tab, true);
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTabView(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // unused
            }
        });
    }

    /**
     * A focused tab gets black bold text and a visible indicator, and any other tab gets #4a4a4a
     * text. INVISIBLE keeps the indicator's space, so the layout does not shift between the two
     * states. The method also records the tab's badge view for NewMessageListener.
     */
    private void updateTabView(TabLayout.Tab tab, boolean focus) {
        View tabView = tab.getCustomView();
        if (tabView != null) {
            TextView text = (TextView) tabView.findViewById(R.id.tv_tab_text);
            text.setTextColor(focus ? Color.BLACK : Color.parseColor("#4a4a4a"));
            // sp2px turns 14 or 12 sp into pixels, which is why the unit passed is
            // COMPLEX_UNIT_PX.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.sp2px(focus ? 14.0F : 12.0F));
            text.getPaint().setFakeBoldText(focus);
            text.setText(tabTitles[tab.getPosition()]);
            tabView.findViewById(R.id.view_indicator).setVisibility(focus ? View.VISIBLE : View.INVISIBLE);
            tabNewMsgViews.put(tab.getPosition(), tabView.findViewById(R.id.tv_new_msg));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(newMessageListener);
        EventBus.getInstance().unregister(questionTipsListener);
        EventBus.getInstance().unregister(tabSwitcher);
        EventBus.getInstance().unregister(refreshTabListener);
    }

    class TabPagerAdapter extends FragmentStatePagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Status -1 marks a page whose title matches no known title. Only such a page shows
            // the banner, and only when showNewQuestionTips is set. getItem runs whenever the
            // pager creates a page, and that page can be a neighbour rather than the one on
            // screen.
            int status = getStatusForTitle(position);
            if (status == -1) {
                newQuestionTips.setVisibility(showNewQuestionTips ? View.VISIBLE : View.GONE);
            } else {
                newQuestionTips.setVisibility(View.GONE);
            }
            return QuestionListFragment.newInstance(status, position);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Maps a tab title to the status passed to QuestionListFragment: in progress 1, unfinished
         * 2, completed 3, cancelled 4, ask-me 0, and any other title -1. For example, a tab titled
         * 已完成 loads status 3.
         */
        private int getStatusForTitle(int position) {
            switch (tabTitles[position]) {
                case "进行中":
                    return 1;
                case "未完成":
                    return 2;
                case "已完成":
                    return 3;
                case "已取消":
                    return 4;
                case "求助我":
                    return 0;
                default:
                    return -1;
            }
        }
    }

    class NewMessageListener extends EventSubscriber {
        private NewMessageListener() {
        }

        @Override
        public String getEventName() {
            return "home_tab_new_message_changed";
        }

        @Override
        public void onEvent(Event event) {
            if (event == null) {
                return;
            }

            // params[0] is a status and params[1] the badge flag. The switch turns the status into
            // a tab position by role: status 2 goes to tab 2 for a student and to tab 4 otherwise,
            // while -1 or any unlisted status stays at tab 0.
            int state = (int) event.getParams()[0];
            boolean isHasNewMessage = (boolean) event.getParams()[1];
            int position = 0;
            switch (state){
                case -1:
                    position = 0;
                    break;
                case 0:
                    position = 1;
                    break;
                case 1:
                    position = isStudent?0:2;
                    break;
                case 2:
                    position = isStudent?2:4;
                    break;
                case 3:
                    position = isStudent?1:3;
                    break;
                case 4:
                    position = isStudent?3:5;
                    break;
            }
            Logger.debug("nemo","state=="+state+"position===="+position + "isHasNewMessage==="+isHasNewMessage);
            tabNewMsgViews.get(position).setVisibility(isHasNewMessage ? View.VISIBLE : View.GONE);
        }
    }

    class RefreshTabListener extends EventSubscriber {
        private RefreshTabListener() {
        }

        @Override
        public String getEventName() {
            return "refresh_current_tab";
        }

        @Override
        public void onEvent(Event event) {
            if (event == null || viewPager == null) {
                return;
            }

            // Re-posts the request as refresh_main_tab for whichever page the pager shows, so
            // senders do not need to know the index.
            EventBus.getInstance().post(new Event("refresh_main_tab", viewPager.getCurrentItem()));
        }
    }

    class QuestionTipsListener extends EventSubscriber {
        private QuestionTipsListener() {
        }

        @Override
        public String getEventName() {
            return "show_new_question_tips";
        }

        @Override
        public void onEvent(Event event) {
            if (event == null) {
                return;
            }

            // Stored before the view check, so getItem can apply it to pages created later even
            // when the event arrives before the view exists.
            showNewQuestionTips = (boolean) event.getParams()[0];
            if (newQuestionTips == null || viewPager == null || pagerAdapter == null) {
                return;
            }
            // Only a current page with status -1 shows the banner; any other page hides it.
            boolean isCurAllQuestion = pagerAdapter.getStatusForTitle(viewPager.getCurrentItem()) == -1;
            newQuestionTips.setVisibility(showNewQuestionTips && isCurAllQuestion ? View.VISIBLE : View.GONE);
        }
    }
}
