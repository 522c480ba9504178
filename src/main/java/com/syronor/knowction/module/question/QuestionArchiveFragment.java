/*
 * Lists the user's issues in three status tabs, numbered 1, 2 and 3, loading each from the server
 * one page at a time. The role argument picks getMyIssues or getMyJournals. Pull-to-refresh, the
 * list footer and downward scrolls feed refresh or updatePage, which call requestIssues, and its
 * callback fills the adapter. The loading flag keeps one request in flight, hasMore stops paging,
 * and each tab's first page is cached so a tab switch can skip the network. Event-bus receivers
 * clear the closed and canceled caches so those tabs reload when next selected.
 */
package com.syronor.knowction.module.question;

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
import android.widget.TextView;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.ScreenUtils;
import com.syronor.knowction.Event;
import com.syronor.knowction.EventBus;
import com.syronor.knowction.EventSubscriber;
import com.syronor.knowction.IssueParser;
import com.syronor.knowction.Logger;
import com.syronor.knowction.MyIssuesApi;
import com.syronor.knowction.R;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.question.model.IssueBean;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class QuestionArchiveFragment extends Fragment implements View.OnClickListener {

  /**
   * Bundle key that holds the role passed to newInstance.
   */
  private static String issueRoleKey = "widget_tab_index";

  private SwipeRefreshLayout refreshLayout;
  private RecyclerView recyclerView;
  private QuestionListAdapter issueAdapter;
  private TextView onDoingTab;
  private TextView closedTab;
  private TextView canceledTab;
  private ImageView emptyImage;
  private ClosedTabReceiver closedTabReceiver;
  private CanceledTabReceiver canceledTabReceiver;

  /**
   * First-page caches for each tab, read by onClick; an empty list means the tab must be fetched.
   */
  private List<IssueBean> onDoingIssues;
  private List<IssueBean> closedIssues;
  private List<IssueBean> canceledIssues;

  /**
   * Tab number sent to the server and compared with each reply. It is 1, 2 or 3 once arguments are
   * present, and 0 otherwise.
   */
  private int currentTab;
  /**
   * 1-based page for the next request; refresh resets it to 1 and each scroll load adds one.
   */
  private int pageNumber;
  private int issueRole;

  /**
   * Set when a request starts and cleared on every callback path; refresh and the scroll listener
   * do nothing while it is set.
   */
  private boolean loading;
  /**
   * Cleared when a reply has null data or an error arrives; refresh and a switch to a cached tab
   * set it again.
   */
  private boolean hasMore = true;
  private boolean fromArguments;

  private ApiClient apiManager;

  /**
   * 0 requests getMyIssues, anything else requests getMyJournals, and 1 also relabels the
   * canceled tab.
   */
  public static QuestionArchiveFragment newInstance(int issueRole) {
    QuestionArchiveFragment fragment = new QuestionArchiveFragment();
    Bundle args = new Bundle();
    args.putInt(issueRoleKey, issueRole);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    // The receivers registered here are unregistered in onDestroy.
    super.onCreate(savedInstanceState);
    closedTabReceiver = new ClosedTabReceiver();
    EventBus.getInstance().register(closedTabReceiver);
    canceledTabReceiver = new CanceledTabReceiver();
    EventBus.getInstance().register(canceledTabReceiver);
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_question_archivet_layout, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    apiManager = ApiClient.getInstance(AppContext.getInstance().getContext());
    emptyImage = (ImageView) view.findViewById(R.id.iv_empty);
    // Without arguments, currentTab and issueRole keep their default 0.
    if (getArguments() != null) {
      currentTab = 1;
      issueRole = getArguments().getInt(issueRoleKey);
      fromArguments = true;
    }
    updateEmptyImage(currentTab);

    onDoingTab = (TextView) view.findViewById(R.id.tab_question_on_doing);
    onDoingTab.setOnClickListener(this);
    closedTab = (TextView) view.findViewById(R.id.tab_question_closed);
    closedTab.setOnClickListener(this);

    canceledTab = (TextView) view.findViewById(R.id.tab_question_canceled);
    canceledTab.setOnClickListener(this);

    onDoingIssues = new ArrayList<>();
    closedIssues = new ArrayList<>();
    canceledIssues = new ArrayList<>();

    if (issueRole == 1) {
      canceledTab.setText(R.string.str_tab_my_answer_canceled);
    }

    refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layout_refresh);
    // Posted so the spinner is set and the first load starts after onViewCreated returns and the
    // view is attached.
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

    recyclerView = (RecyclerView) view.findViewById(R.id.rv_question_records);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
        LinearLayoutManager.VERTICAL, false));
    issueAdapter = new QuestionListAdapter(fromArguments);

    // A footer click runs a full reload, which also sets hasMore again after an error or a final
    // page.
    issueAdapter.setFooterClickListener(new QuestionListAdapter.OnFooterClickListener() {
      @Override
      public void onFooterClick() {
        refresh();
      }
    });

    recyclerView.setAdapter(issueAdapter);

    // Loads the next page while scrolling down.
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        LinearLayoutManager layoutmanager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItemPosition = layoutmanager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutmanager.findLastVisibleItemPosition();
        if (hasMore && !loading) {
          // The first visible position never exceeds the last, so this test passes on every
          // downward scroll; each such scroll while idle, with pages left, loads the next page.
          if (firstVisibleItemPosition < lastVisibleItemPosition +
              ScreenUtils.dpToPx(10.0F) && dy > 0) {
            // The request is asynchronous, so setting loading right afterwards still blocks
            // further scroll events until the reply arrives.
            updatePage(false);
            loading = true;
          }
        }
      }
    });
  }

  public void refresh() {
    if (!loading) {
      // Page 1 replaces the list, so the view returns to the top before reloading.
      recyclerView.scrollToPosition(0);
      hasMore = true;
      loading = true;
      updatePage(true);
    }
  }

  /**
   * Example: refresh sets page 1, and two later scroll loads request pages 2 and 3; once hasMore
   * is false, a scroll load does nothing.
   */
  private void updatePage(boolean isRefresh) {
    if (isRefresh) {
      pageNumber = 1;
    } else {
      if (!hasMore) {
        return;
      }
      pageNumber++;
    }
    requestIssues(currentTab);
  }

  /**
   * tab is captured when the request is made, and the callbacks compare it with currentTab when
   * the reply comes; pageNumber is read again at reply time.
   */
  private void requestIssues(final int tab) {
    final Call issueCall;
    if (issueRole == 0) {
      issueCall = apiManager.createService(MyIssuesApi.class)
          .getMyIssues(CommonUtils.getPrefString(getContext(), UserPrefKeys.userId), tab,
              pageNumber);
    } else {
      issueCall = apiManager.createService(MyIssuesApi.class)
          .getMyJournals(CommonUtils.getPrefString(getContext(), UserPrefKeys.userId), tab,
              pageNumber);
    }

    apiManager.enqueueWithCode(issueCall, new ApiClient.CodedCallback<JsonArray>() {
      @Override public void onSuccess(HttpResult<JsonArray> result) {
        // A reply for a tab left while it loaded is dropped, and the tab now shown loads instead.
        if (tab != currentTab) {
          loading = false;
          refresh();
          return;
        }
        CommonUtils.dismissLoading();
        refreshLayout.setRefreshing(false);
        loading = false;
        Logger.debug("knowction", "result=" + result.getData());
        // Only null data gives an empty string here. An empty array arrives as "[]" and is parsed
        // into an empty list, which leaves hasMore set.
        String data = result.getData() == null ? "" : result.getData().toString();
        if (TextUtils.isEmpty(data)) {
          hasMore = false;
          if (issueAdapter != null) {
            issueAdapter.addFooter();
          }
        } else {
          // The custom IssueBean adapter is registered for each reply, and the TypeToken supplies
          // the generic list type that erasure would otherwise lose.
          GsonBuilder gsonBuilder = new GsonBuilder();
          gsonBuilder.registerTypeAdapter(IssueBean.class, new IssueParser.IssueBeanAdapter());

          List<IssueBean> issueList = gsonBuilder.create()
              .fromJson(data, new TypeToken<ArrayList<IssueBean>>(){}.getType());
          if (issueAdapter != null) {
            // Page 1 replaces the adapter's rows and shows the list, and later pages are appended.
            // The last argument tells the adapter whether the role is 0.
            if (pageNumber == 1) {
              emptyImage.setVisibility(View.GONE);
              recyclerView.setVisibility(View.VISIBLE);
              issueAdapter.setData(issueList, tab, issueRole == 0);
            } else {
              issueAdapter.appendData(issueList, tab, issueRole == 0);
            }
          }

          // The tab cache holds the tab's first page, when it is not empty. An empty result leaves
          // the previous cache in place.
          if (pageNumber == 1 && !issueList.isEmpty()) {
            switch (tab) {
              case 1:
                onDoingIssues = issueList;
                break;
              case 2:
                closedIssues = issueList;
                break;
              case 3:
                canceledIssues = issueList;
                break;
              default:
                break;
            }
          }
        }
      }

      @Override public void onError(int code, String errorMsg) {
        if (tab != currentTab) {
          loading = false;
          refresh();
          return;
        }
        // Any error ends paging and adds the footer, whose click reloads; on page 1 the empty
        // image replaces the list.
        refreshLayout.setRefreshing(false);
        loading = false;
        hasMore = false;
        CommonUtils.dismissLoading();
        if (issueAdapter != null) {
          issueAdapter.addFooter();
        }
        if (pageNumber == 1) {
          emptyImage.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.GONE);
        }
        Logger.info("knowction",
            "errorCode=" + code + ", errorMsg=" + errorMsg + ", page=" + 0);
      }
    });
  }

  private void updateEmptyImage(int currentTab) {
    // Tabs 2 and 3 share one image, and any other value leaves the image unchanged.
    if (currentTab == 1) {
      emptyImage.setImageResource(R.drawable.ic_empty_ing);
    } else if (currentTab == 2) {
      emptyImage.setImageResource(R.drawable.ic_empty_finish);
    } else if (currentTab == 3) {
      emptyImage.setImageResource(R.drawable.ic_empty_finish);
    }
  }

  /**
   * A tab with a cached list shows it without a request, from its first page on. An empty cache
   * shows the loading dialog and refreshes; with a request in flight, its reply loads the tab.
   */
  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tab_question_on_doing:
        currentTab = 1;
        // Showing the cache resets paging, so the next scroll asks for page 2 of this tab.
        if (!onDoingIssues.isEmpty()) {
          pageNumber = 1;
          hasMore = true;
          emptyImage.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          issueAdapter.setData(onDoingIssues, currentTab, issueRole == 0);
        } else {
          CommonUtils.showLoading(getContext());
          refresh();
        }
        // The selected tab takes the theme color and the other two turn gray.
        onDoingTab.setTextColor(getResources().getColor(R.color.theme_secondary_color));
        closedTab.setTextColor(getResources().getColor(R.color.common_text_gray_color));
        canceledTab.setTextColor(getResources().getColor(R.color.common_text_gray_color));
        break;

      case R.id.tab_question_closed:
        currentTab = 2;
        if (!closedIssues.isEmpty()) {
          pageNumber = 1;
          hasMore = true;
          emptyImage.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          issueAdapter.setData(closedIssues, currentTab, issueRole == 0);
        } else {
          CommonUtils.showLoading(getContext());
          refresh();
        }
        onDoingTab.setTextColor(getResources().getColor(R.color.common_text_gray_color));
        closedTab.setTextColor(getResources().getColor(R.color.theme_secondary_color));
        canceledTab.setTextColor(getResources().getColor(R.color.common_text_gray_color));
        break;

      case R.id.tab_question_canceled:
        currentTab = 3;
        if (!canceledIssues.isEmpty()) {
          pageNumber = 1;
          hasMore = true;
          emptyImage.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          issueAdapter.setData(canceledIssues, currentTab, issueRole == 0);
        } else {
          CommonUtils.showLoading(getContext());
          refresh();
        }
        onDoingTab.setTextColor(getResources().getColor(R.color.common_text_gray_color));
        closedTab.setTextColor(getResources().getColor(R.color.common_text_gray_color));
        canceledTab.setTextColor(getResources().getColor(R.color.theme_secondary_color));
        break;

      default:
        break;
    }
  }

  @Override public void onResume() {
    super.onResume();
    // Tab 1 reloads on every resume; if a load is already running, refresh does nothing.
    if (currentTab == 1) {
      refresh();
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    if (closedTabReceiver != null) {
      EventBus.getInstance().unregister(closedTabReceiver);
    }

    if (canceledTabReceiver != null) {
      EventBus.getInstance().unregister(canceledTabReceiver);
    }
  }

  /**
   * When the named event arrives, the closed cache is emptied, so the next tap on that tab fetches
   * from the server.
   */
  class ClosedTabReceiver extends EventSubscriber {
    @Override public String getEventName() {
      return "refresh_issue_closed_tab_list";
    }

    @Override public void onEvent(Event event) {
      closedIssues.clear();
    }
  }

  /**
   * Works like ClosedTabReceiver, but for the canceled tab's cache and event name.
   */
  class CanceledTabReceiver extends EventSubscriber {
    @Override public String getEventName() {
      return "refresh_issue_canceled_tab_list";
    }

    @Override public void onEvent(Event event) {
      canceledIssues.clear();
    }
  }
}
