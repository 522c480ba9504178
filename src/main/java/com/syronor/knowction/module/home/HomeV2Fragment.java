/*
 * Single-list variant of the home screen. Instead of tabs, it places one QuestionListFragment at
 * position 0, with status 1 for students (auth level 0) and -1 for everyone else. It shows the
 * new-question banner only to non-students, and clicking the banner refreshes the issue square and
 * hides it. Its tab handler only forwards refresh requests as refresh_main_tab.
 */
package com.syronor.knowction.module.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.Event;
import com.syronor.knowction.EventBus;
import com.syronor.knowction.EventSubscriber;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.RefreshTabHandler;
import com.syronor.knowction.UserPrefKeys;

public class HomeV2Fragment extends Fragment {
    private TextView newQuestionTips;

    /**
     * Static, so it is shared by all instances; the constructor re-reads the preference so that
     * each new instance follows the current role.
     */
    private static boolean isStudent = PrefUtils.getInt(AppContext.getInstance().getContext(),UserPrefKeys.authLevel,0)== 0;
    private QuestionTipsListener questionTipsListener = new QuestionTipsListener();

    private RefreshTabHandler mainTabRefresher = new RefreshTabHandler(new RefreshTabHandler.TabSwitchListener() {
        @Override
        public void onRefresh(boolean refresh, int index) {
            // There is no pager here, so the index is only passed along in the refresh event and
            // no page is switched.
            if (refresh) {
                EventBus.getInstance().post(new Event("refresh_main_tab", index));
            }
        }
    });

    public HomeV2Fragment() {
        isStudent = PrefUtils.getInt(AppContext.getInstance().getContext(),UserPrefKeys.authLevel,0)== 0;
    }

    /**
     * Each register here has an unregister in onDestroy, so keep them paired.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().register(questionTipsListener);
        EventBus.getInstance().register(mainTabRefresher);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_v2, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        newQuestionTips = (TextView) view.findViewById(R.id.tv_new_question_tips);
        newQuestionTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getInstance().post(new Event("refresh_issue_square"));
                newQuestionTips.setVisibility(View.GONE);
            }
        });

        // replace removes any fragment already in layout_content, so running onViewCreated again
        // does not stack list fragments in the container.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.layout_content, QuestionListFragment.newInstance(isStudent ? 1 : -1, 0))
                .commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(questionTipsListener);
        EventBus.getInstance().unregister(mainTabRefresher);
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

            boolean isShowNewQuestionTips = (boolean) event.getParams()[0];
            // If the event arrives before the view exists the flag is dropped, because unlike
            // HomeFragment nothing here stores it for later.
            if (newQuestionTips != null) {
                newQuestionTips.setVisibility(isShowNewQuestionTips && !isStudent ? View.VISIBLE : View.GONE);
            }
        }
    }
}
