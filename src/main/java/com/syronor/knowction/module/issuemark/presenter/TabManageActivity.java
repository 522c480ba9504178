/*
 * Shows the user's tabs in a horizontal list and, for the selected tab, its details and a paged
 * vertical list of its issues. initData calls loadTabs, whose result selects the first tab and
 * requests its issue page 0. Picking a tab, scrolling down, deleting, and coming back from
 * TabEditActivity each lead back into loadTabs or loadIssues. These callbacks share selectedTab,
 * pageIndex, hasMoreIssues and loadingIssues; selectedTab must be set before the issue list
 * scrolls or reports a count. Adding and editing both use request code 1003 and are told apart by
 * the tab that comes back.
 */
package com.syronor.knowction.module.issuemark.presenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.syronor.knowction.ActionSheet;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.ScreenUtils;
import com.google.gson.GsonBuilder;
import com.syronor.knowction.IssueParser;
import com.google.gson.JsonArray;
import com.google.gson.Gson;
import com.syronor.knowction.R;
import com.syronor.knowction.TabApi;
import com.google.gson.reflect.TypeToken;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.issuemark.adapter.TabIssueListAdapter;
import com.syronor.knowction.module.issuemark.adapter.TabListAdapter;
import com.syronor.knowction.module.issuemark.model.TabInfo;
import com.syronor.knowction.module.question.model.IssueBean;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class TabManageActivity extends BaseActivity {

    private TabListAdapter tabAdapter;
    private TabIssueListAdapter issueAdapter;

    private TextView tabNameView;
    private TextView tabDescView;
    private TextView createTimeView;

    /**
     * The tab whose details and issues are on screen; it is replaced on selection, after a reload
     * and after an edit, and the scroll and count listeners read it.
     */
    private TabInfo selectedTab;

    /**
     * Next issue page to request when scrolling: one past the last page that a response came for,
     * so a tab selected anew pages on from its own page 0.
     */
    private int pageIndex;
    /**
     * Cleared when a response brings no data or fails, which stops scroll paging until a later
     * non-empty response sets it again.
     */
    private boolean hasMoreIssues = true;
    /**
     * True while an issue request is in flight; the scroll listener does not load while it is set.
     */
    private boolean loadingIssues;

    @Override
    protected void initLayout() {

        setContentWithTitleBar(R.layout.activity_tab_manage, R.drawable.icon_navigation_back, R.string.title_tab_manage, -1);
    }

    @Override
    protected void initViews() {

        tabNameView = (TextView) findViewById(R.id.tv_tab_name);
        tabDescView = (TextView) findViewById(R.id.tv_tab_des);
        createTimeView = (TextView) findViewById(R.id.tv_tab_create_data);

        findViewById(R.id.iv_add_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(TabManageActivity.this, TabEditActivity.class);
                // No extra is passed, so TabEditActivity opens in add mode and later returns a
                // null tab.
                startActivityForResult(intent, 1003);
            }
        });

        RecyclerView rvTabList = (RecyclerView) findViewById(R.id.rv_tab_list);
        rvTabList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        tabAdapter = new TabListAdapter();
        rvTabList.setAdapter(tabAdapter);

        tabAdapter.setOnTabSelectedListener(new TabListAdapter.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabInfo tabInfo) {

                if(tabInfo != null){

                    selectedTab = tabInfo;

                    showTabInfo(tabInfo);

                    // Always asks for page 0 of the newly chosen tab; pageIndex is then set from
                    // that response, so paging restarts for this tab.
                    loadIssues(tabInfo.getTabId(), 0);
                }
            }
        });

        RecyclerView rvIssueList = (RecyclerView) findViewById(R.id.rv_tab_issue_list);
        rvIssueList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        issueAdapter = new TabIssueListAdapter();
        rvIssueList.setAdapter(issueAdapter);

        issueAdapter.setOnCountChangedListener(new TabIssueListAdapter.OnCountChangedListener() {
            @Override
            public void onCountChanged(int count) {

                // Keeps the header, the tab list entry and the empty view in step with the issue
                // list whenever the list changes its own size.
                selectedTab.setIssuesCount(count);
                tabAdapter.selectTab(selectedTab);
                showTabInfo(selectedTab);

                setIssueEmpty(count == 0);
            }
        });

        rvIssueList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItemPosition =
                        layoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition =
                        layoutManager.findLastVisibleItemPosition();


                // load the next page when scrolling down near the end of the list
                if (hasMoreIssues && !loadingIssues &&
                        ((firstVisibleItemPosition < (lastVisibleItemPosition
                                + ScreenUtils.dpToPx(10)))) && dy > 0) {
                    // dy > 0 limits loading to downward scrolls; the requested page is pageIndex,
                    // which loadIssues advanced on its last non-empty response.
                    loadIssues(selectedTab.getTabId(), pageIndex);
                }
            }
        });
    }

    /**
     * Fills the header from the given tab and binds the edit button again, so the menu acts on the
     * tab shown most recently; a null tab leaves the header and the old listener as they were.
     */
    private void showTabInfo(final TabInfo tabInfo) {

        if (tabInfo != null) {
            tabNameView.setText(tabInfo.getTabName());
            tabDescView.setText(tabInfo.getTabDescription());
            createTimeView.setText("创建时间：" + CommonUtils.formatTime("yyyy-MM-dd HH:mm:ss", tabInfo.getCreateTime()));

            findViewById(R.id.tv_tab_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showTabMenu(view, tabInfo);
                }
            });
        }
    }

    private void showTabMenu(View view, final TabInfo tabInfo) {

        // Items are added in order, so click position 0 means edit and position 1 means delete.
        final ActionSheet actionSheet = new ActionSheet(this, 2);
        actionSheet.addItem(new ActionSheet.PopupMenuItem("编辑", -1, 16, R.color.common_text_black_color));
        actionSheet.addItem(new ActionSheet.PopupMenuItem("删除", -1, 16, R.color.common_text_black_color));

        actionSheet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                actionSheet.dismiss();

                switch (position) {

                    case 0:
                        Intent intent = new Intent(TabManageActivity.this, TabEditActivity.class);
                        // Passing the tab switches TabEditActivity into edit mode; it returns the
                        // edited copy under "modifyTabInfo".
                        intent.putExtra("tabInfo", tabInfo);
                        startActivityForResult(intent, 1003);
                        break;
                    case 1:
                        deleteTab(tabInfo);
                        break;
                }
            }
        });
        actionSheet.show(view);
    }

    /**
     * Shows either the tab area or the empty-tab image, never both.
     */
    private void setTabEmpty(boolean isEmpty) {

        findViewById(R.id.layout_tab).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        findViewById(R.id.iv_empty_tab).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the separator and issue list and shows the empty-issue image, or does the reverse.
     */
    private void setIssueEmpty(boolean isEmpty) {

        findViewById(R.id.view_separator).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        findViewById(R.id.rv_tab_issue_list).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        findViewById(R.id.iv_empty_tab_issue).setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        loadTabs();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful save in TabEditActivity sets RESULT_OK; leaving the editor any other
        // way changes nothing here.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case 1003:

                    TabInfo tabInfo = data.getParcelableExtra("modifyTabInfo");
                    // A null tab means one was added, so the whole list is fetched again; an
                    // edited tab replaces selectedTab directly without any request.
                    if(tabInfo == null){

                        loadTabs();

                    }else{

                        selectedTab = tabInfo;
                        showTabInfo(selectedTab);
                        tabAdapter.selectTab(selectedTab);
                    }
                    break;
            }

        }
    }

    /**
     * Fetches the user's tabs, shows the first one and starts its issue page 0; it is also the
     * refresh path after an add or a delete, so the selection always returns to the first tab.
     */
    private void loadTabs() {

        TabApi tabApi = dataManager.createService(TabApi.class);
        Call<HttpResult<JsonArray>> call = tabApi.getMyTab(CommonUtils.getPrefString(this, UserPrefKeys.userId));

        dataManager.enqueue(call, new ApiClient.ResultCallback<JsonArray>() {
            @Override
            public void onSuccess(HttpResult<JsonArray> result) {

                String json = result.getData().toString();
                // An empty JSON array prints as "[]", so it passes this check and is caught by the
                // isEmpty test below.
                if(TextUtils.isEmpty(json)){

                    setTabEmpty(true);

                }else{

                    setTabEmpty(false);

                    Gson jsonParser = new Gson();
                    // The TypeToken subclass carries the generic ArrayList<TabInfo> type to Gson,
                    // which a plain class literal cannot express.
                    List<TabInfo> datas = jsonParser.fromJson(json, new TypeToken<ArrayList<TabInfo>>() {
                    }.getType());

                    if (datas == null || datas.isEmpty()) {

                        setTabEmpty(true);
                    } else {

                        tabAdapter.setTabs(datas);

                        selectedTab = datas.get(0);
                        tabAdapter.selectTab(selectedTab);
                        showTabInfo(selectedTab);

                        loadIssues(selectedTab.getTabId(), 0);
                    }
                }
            }

            @Override
            public void onError(String msg) {

                // A failed request is shown the same way as having no tabs.
                setTabEmpty(true);
            }
        });
    }

    /**
     * Requests one page of a tab's issues. Example: page 0 succeeds with data, so pageIndex
     * becomes 1; the next downward scroll asks for page 1, and if that succeeds pageIndex becomes
     * 2. Only a non-empty response moves pageIndex, using the page captured by this call.
     */
    private void loadIssues(final long tabId, final int page) {

        // Set before the request is queued, so a scroll event during the wait does not queue the
        // same page again.
        loadingIssues = true;

        TabApi tabApi = dataManager.createService(TabApi.class);
        Call<HttpResult<JsonArray>> call = tabApi.getTabIssues(tabId, page);

        dataManager.enqueue(call, new ApiClient.ResultCallback<JsonArray>() {
            @Override
            public void onSuccess(HttpResult<JsonArray> result) {

                loadingIssues = false;

                String json = result.getData().toString();
                if(TextUtils.isEmpty(json)){

                    hasMoreIssues = false;
                    setIssueEmpty(true);

                }else{

                    setIssueEmpty(false);

                    hasMoreIssues = true;
                    pageIndex = page + 1;

                    GsonBuilder gsonBuilderHelper = new GsonBuilder();
                    // Issues are parsed through IssueParser's adapter instead of Gson's default
                    // field mapping.
                    gsonBuilderHelper.registerTypeAdapter(IssueBean.class, new IssueParser.IssueBeanAdapter());
                    Gson jsonParser = gsonBuilderHelper.create();

                    List<IssueBean> datas = jsonParser.fromJson(json, new TypeToken<ArrayList<IssueBean>>() {
                    }.getType());

                    // A later page without issues keeps those already shown, as a failure does.
                    if (datas == null || datas.isEmpty()) {

                        setIssueEmpty(page == 0);
                    } else {

                        issueAdapter.setData(datas, tabId);
                    }
                }
            }

            @Override
            public void onError(String msg) {

                loadingIssues = false;
                // Paging stops after an error; only a failed first page swaps the list for the
                // empty image, so issues already loaded stay visible.
                hasMoreIssues = false;

                if(page == 0){

                    setIssueEmpty(true);
                }
            }
        });
    }

    /**
     * Removes the tab on the server and, on success, reloads the whole tab list. That reload
     * selects the first remaining tab, or shows the empty view if none are left. On failure only a
     * toast appears and the list stays as it was.
     */
    private void deleteTab(TabInfo tabInfo){

        TabApi tabApi = dataManager.createService(TabApi.class);
        Call<HttpResult<Object>> call = tabApi.removeTab(CommonUtils.getPrefString(this, UserPrefKeys.userId), tabInfo.getTabId());

        dataManager.enqueue(call, new ApiClient.ResultCallback<Object>() {
            @Override
            public void onSuccess(HttpResult<Object> result) {

                CommonUtils.showToast(TabManageActivity.this, "删除标记成功");

                loadTabs();
            }

            @Override
            public void onError(String msg) {

                CommonUtils.showToast(TabManageActivity.this, "删除标记失败");
            }
        });
    }
}
