package com.syronor.knowction.module.home;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.syronor.knowction.R;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.Event;
import com.syronor.knowction.EventSubscriber;
import com.syronor.knowction.EventBus;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.MyIssuesApi;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.IssueParser;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.home.student.adapter.QuestionListAdapter;
import com.syronor.knowction.module.question.model.IssueBean;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class QuestionListFragment extends Fragment {

    private RecyclerView recyclerView;
    private ImageView emptyImage;
    private ApiClient httpClient;

    private int pageNum = 1;

    private SmartRefreshLayout refreshLayout;
    private QuestionListAdapter issueAdapter;

    private int tabIndex;
    private int state;

    private RefreshSquareReceiver refreshSquareReceiver = new RefreshSquareReceiver();
    private RefreshTabReceiver refreshTabReceiver = new RefreshTabReceiver();


    public static QuestionListFragment newInstance(int state, int tabIndex) {
        QuestionListFragment myQuestionListFragment = new QuestionListFragment();
        Bundle myBundle = new Bundle();
        myBundle.putInt("state", state);
        myBundle.putInt("tab_index", tabIndex);
        myQuestionListFragment.setArguments(myBundle);
        return myQuestionListFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getInstance().register(refreshSquareReceiver);
        //监听主tab刷新事件
        EventBus.getInstance().register(refreshTabReceiver);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_question_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        httpClient = ApiClient.getInstance(AppContext.getInstance().getContext());

        emptyImage = (ImageView) view.findViewById(R.id.iv_empty);

        Bundle myBundle = getArguments();
        if (myBundle != null) {
            state = myBundle.getInt("state");
            tabIndex = myBundle.getInt("tab_index");
        }
        emptyImage.setImageResource(R.drawable.ic_empty_ing);

        ClassicsHeader classicsHeader = new ClassicsHeader(view.getContext());
        classicsHeader.setBackgroundColor(getResources().getColor(R.color.common_page_bg));
        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.layout_refresh);
        refreshLayout.setRefreshHeader(classicsHeader);
        refreshLayout.setRefreshFooter(new ClassicsFooter(refreshLayout.getContext()));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                recyclerView.scrollToPosition(0);
                loadIssues(true);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                loadIssues(false);
            }
        });
        refreshLayout.autoRefresh();

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_content);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        issueAdapter = new QuestionListAdapter(getContext(), state == -1 || state == 0);
        recyclerView.setAdapter(issueAdapter);


    }

    private void loadIssues(boolean isRefresh) {
        if (isRefresh) {
            pageNum = 1;
        }

        if (state == -1) {
            handleIssueResponse(httpClient.createService(MyIssuesApi.class).queryMyIssuesCorner(pageNum));
        } else {
            String uid = CommonUtils.getPrefString(AppContext.getInstance().getContext(), UserPrefKeys.userId);
            handleIssueResponse(httpClient.createService(MyIssuesApi.class).getMyIssues(uid, state, pageNum));
        }
    }

    private void handleIssueResponse(Call<HttpResult<JsonArray>> issues) {
        httpClient.enqueueWithCode(issues, new ApiClient.CodedCallback<JsonArray>() {
            @Override
            public void onSuccess(HttpResult<JsonArray> httpResult) {

                String json = httpResult.getData().toString();
                if (TextUtils.isEmpty(json)) {

                    if (pageNum == 1) {

                        refreshLayout.finishRefresh();
                        refreshLayout.setNoMoreData(true);

                    } else {
                        refreshLayout.finishLoadMoreWithNoMoreData();
                    }
                } else {
                    GsonBuilder builderHelper = new GsonBuilder();
                    builderHelper.registerTypeAdapter(IssueBean.class, new IssueParser.IssueBeanAdapter());
                    List<IssueBean> issues = builderHelper.create().fromJson(json, new TypeToken<ArrayList<IssueBean>>() {
                    }.getType());

                    boolean hasEmptyData = issues == null || issues.isEmpty();

                    if (pageNum == 1) {
                        refreshLayout.finishRefresh();
                        if (hasEmptyData) {
                            refreshLayout.setNoMoreData(true);
                        } else {
                            refreshLayout.setNoMoreData(false);
                            pageNum += 1;
                        }
                        emptyImage.setVisibility(hasEmptyData ? View.VISIBLE : View.GONE);
                        recyclerView.setVisibility(hasEmptyData ? View.GONE : View.VISIBLE);
                        issueAdapter.setIssues(issues);
                    } else {

                        if (hasEmptyData) {
                            refreshLayout.finishLoadMoreWithNoMoreData();
                        } else {
                            refreshLayout.finishLoadMore();
                            pageNum += 1;
                            issueAdapter.appendIssues(issues);
                        }

                    }

                }


            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (pageNum == 1) {
                    refreshLayout.finishRefresh();
                    refreshLayout.setNoMoreData(true);
                    emptyImage.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    refreshLayout.finishLoadMoreWithNoMoreData();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getInstance().unregister(refreshSquareReceiver);
        EventBus.getInstance().unregister(refreshTabReceiver);
    }

    class RefreshSquareReceiver extends EventSubscriber {

        @Override
        public String getEventName() {
            return "refresh_issue_square";
        }

        @Override
        public void onEvent(Event event) {
            if (event != null && state == -1) {
                loadIssues(true);
            }
        }
    }

    class RefreshTabReceiver extends EventSubscriber {

        @Override
        public String getEventName() {
            return "refresh_main_tab";
        }

        @Override
        public void onEvent(Event event) {
            if (event != null && event.getParams() != null && event.getParams().length > 0) {
                int tag = (int) event.getParams()[0];
                if (tabIndex == tag) {
                    // 主页问题大厅单击事件
                    refreshLayout.autoRefresh();
                }
            }
        }
    }
}
