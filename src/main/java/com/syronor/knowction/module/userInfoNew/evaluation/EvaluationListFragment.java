/*
 * Lists evaluations for one tab with pull-to-refresh and page-by-page loading: tab 0 calls
 * getEvaluationsFromUser and tab 1 calls getEvaluationsToUser. Both refresh() and the scroll
 * listener go through fetchPage, which sets the page number. requestEvaluations then sends that
 * page for the tab, using the user id from preferences. The loading flag lets one request run at a
 * time and is cleared in both callbacks. hasMore stops further paging once an empty result or an
 * error clears it. Page 1 replaces the adapter data or shows the empty image, and later pages
 * append.
 */
package com.syronor.knowction.module.userInfoNew.evaluation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syronor.knowction.R;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.AccountApi;
import com.syronor.knowction.EvaluationRecord;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.ScreenUtils;
import com.syronor.knowction.Logger;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.http.bean.HttpResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class EvaluationListFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the tab index.
     */
    private static String tabIndexKey = "widget_tab_index";

    private int tabIndex = 0;
    /**
     * Last page requested, starting at 1. requestEvaluations and the callbacks read it to tell the
     * first page from later ones.
     */
    private int page;
    /**
     * True while a request is in flight. It blocks refresh and scroll paging until a callback
     * clears it.
     */
    private boolean loading;
    /**
     * Cleared on an empty response, an empty first page or an error; refresh sets it back to true.
     */
    private boolean hasMore = true;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ImageView emptyView;
    EvaluationListAdapter adapter;
    private ApiClient httpClient;

    public static EvaluationListFragment newInstance(int tabIndex) {
        EvaluationListFragment fragment = new EvaluationListFragment();
        Bundle args = new Bundle();
        args.putInt(tabIndexKey, tabIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evaluation_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        httpClient = ApiClient.getInstance(AppContext.getInstance().getContext());
        emptyView = (ImageView) view.findViewById(R.id.iv_empty);
        // Without arguments the tab stays 0.
        if (getArguments() != null) {
            tabIndex = getArguments().getInt(tabIndexKey);
        }
        updateEmptyImage(tabIndex);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layout_refresh_evaluations);
        // The first load is posted so it runs after onViewCreated returns. By then recyclerView,
        // which refresh() scrolls, has been assigned below.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                refresh();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_content);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new EvaluationListAdapter();
        // Tapping the footer reloads from page one rather than fetching the next page.
        adapter.setLoadMoreListener(new EvaluationListAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                refresh();
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastCompletelyVisibleItemPosition = manager.findLastCompletelyVisibleItemPosition();
                int lastVisibleItemPosition = manager.findLastVisibleItemPosition();
                // On a downward scroll, fetch the next page while more remain and none is loading.
                // loading is set after the call, so later scroll events skip until a response
                // arrives.
                if (hasMore && !loading && lastCompletelyVisibleItemPosition < lastVisibleItemPosition + ScreenUtils.dpToPx(10.0F) && dy > 0) {
                    fetchPage(false);
                    loading = true;
                }
            }
        });
    }

    private void refresh() {
        if (loading) {
            return;
        }
        // Jumps to the top, since the first page will replace the list.
        recyclerView.scrollToPosition(0);
        // hasMore is reset before fetching so paging can resume after an earlier end or error.
        hasMore = true;
        loading = true;
        fetchPage(true);
    }

    private void fetchPage(boolean isRefresh) {
        if (isRefresh) {
            // A refresh restarts at page 1. A next-page fetch increments page, e.g. 2 becomes 3,
            // and does nothing once hasMore is false.
            page = 1;
        } else {
            if (!hasMore) {
                return;
            }
            page += 1;
        }
        requestEvaluations(tabIndex);
    }

    private void requestEvaluations(int tabIndex) {
        AccountApi api = httpClient.createService(AccountApi.class);
        String userId = CommonUtils.getPrefString(getContext(), UserPrefKeys.userId);
        Call call = null;
        // Only tabs 0 and 1 build a request. The page field, not a parameter, picks the page.
        if (tabIndex == 0) {
            call = api.getEvaluationsFromUser(userId, page);
        } else if (tabIndex == 1) {
            call = api.getEvaluationsToUser(userId, page);
        }
        if (call != null) {
            httpClient.enqueueWithCode(call, new ApiClient.CodedCallback<JsonArray>() {
                @Override
                public void onSuccess(HttpResult<JsonArray> body) {
                    // Both callbacks stop the spinner and clear loading first, so the next refresh
                    // or scroll can start a request.
                    refreshLayout.setRefreshing(false);
                    loading = false;
                    JsonArray data = body.getData();
                    Logger.debug("knowction", "result=" + data);
                    String response = data.toString();
                    // A blank body ends paging and adds the footer row, whose tap reloads from
                    // page one.
                    if (TextUtils.isEmpty(response)) {
                        hasMore = false;
                        if (adapter != null) {
                            adapter.addFooter();
                        }
                    } else {
                        List<EvaluationRecord> list = new Gson().fromJson(response, new TypeToken<ArrayList<EvaluationRecord>>() {
                        }.getType());
                        // An empty first page shows the tab's empty image, ends paging and returns
                        // before the adapter is touched.
                        if (page == 1 && list.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            hasMore = false;
                            return;
                        }
                        if (adapter != null) {
                            // Page 1 replaces the list and hides any earlier empty image; later
                            // pages append.
                            if (page == 1) {
                                emptyView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                adapter.setData(list);
                            } else {
                                adapter.appendData(list);
                            }
                            // Tab 0 shows the receiver's name in each title, tab 1 the
                            // evaluator's.
                            adapter.setReceiverMode(EvaluationListFragment.this.tabIndex == 0);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    refreshLayout.setRefreshing(false);
                    loading = false;
                    // An error ends paging and shows the footer; on the first page the empty image
                    // replaces the list.
                    hasMore = false;
                    if (adapter != null) {
                        adapter.addFooter();
                    }
                    if (page == 1) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                    Logger.error("knowction", "errorCode=" + errorCode + ", errorMsg=" + errorMsg + ", page=0");
                }
            });
        }
    }

    /**
     * Chooses the empty-state image for the tab; any other tab keeps the layout's image.
     */
    private void updateEmptyImage(int tabIndex) {
        if (tabIndex == 0) {
            emptyView.setImageResource(R.drawable.icon_sent_none_evaluation);
        } else if (tabIndex == 1) {
            emptyView.setImageResource(R.drawable.icon_received_none_evaluation);
        }
    }
}
