/*
 * Shows a stack of open issues as swipeable cards and lets the answerer grab one, reload the
 * stack, or go take a photo for a new question. Data flows from loadIssues, which fetches the page
 * at pageIndex through the host activity's ApiClient, into the card adapter. The adapter's swipe
 * listener then either opens an issue or, once the stack runs dry, bumps pageIndex and fetches
 * again. pageIndex is shared by the swipe listener and both network callbacks, which reset it to 0
 * on an empty page or an error so the next load starts again from the first page. Camera access
 * for the photo button goes through a permission helper, with the annotated methods below handling
 * each outcome.
 */
package com.syronor.knowction.module.home.answerer.presenter;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.AnswererCameraPermissionHelper;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.Logger;
import com.syronor.knowction.MyIssuesApi;
import com.syronor.knowction.PermissionCallback;
import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.base.BaseFragment;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.home.adapter.IssueSquareAdapter;
import com.syronor.knowction.module.home.adapter.SwipeCardCallback;
import com.syronor.knowction.module.question.QuestionActivity;
import com.syronor.knowction.module.question.presenter.answerer.AnswerQuestionActivity;
import com.syronor.knowction.widget.recyclerview.layoutmanager.OverLayCardLayoutManager;

import java.util.ArrayList;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.RuntimePermissions;

import retrofit2.Call;

@RuntimePermissions
public class AnswererFragment extends BaseFragment
{
    /**
     * Page requested by loadIssues; it goes up by one each time the card stack empties and is
     * reset to 0 by an empty result or a failed request.
     */
    private int pageIndex;

    private RecyclerView cardRecyclerView;
    private IssueSquareAdapter adapter;
    private View noIssuesLayout;
    private View grabButton;
    private View refreshButton;

    /**
     * Host activity and its dataManager client, captured in onCreate; the cast assumes the
     * fragment sits in a BaseActivity.
     */
    private BaseActivity activity;
    private ApiClient httpClient;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = (BaseActivity) getActivity();
        httpClient = activity.dataManager;
    }

    @Override
    protected void initViews(View view)
    {
        cardRecyclerView = (RecyclerView) view.findViewById(R.id.rv_problems_card);
        // The overlay layout manager stacks the cards, and the ItemTouchHelper with
        // SwipeCardCallback turns swipes into the adapter events reported to the listener below.
        OverLayCardLayoutManager cardLayoutManager = new OverLayCardLayoutManager();
        cardRecyclerView.setLayoutManager(cardLayoutManager);
        adapter = new IssueSquareAdapter();
        cardRecyclerView.setAdapter(adapter);

        SwipeCardCallback swipeCallback = new SwipeCardCallback(cardRecyclerView, adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(cardRecyclerView);

        adapter.setSwipeListener(new IssueSquareAdapter.SwipeListener()
        {
            @Override
            public void onSwiped(boolean grab, LinkedTreeMap issue)
            {
                // Only a swipe reported with grab false opens the issue; any other swipe takes no
                // action here.
                if (!grab)
                {
                    openIssueAnswer(issue);
                }
            }

            @Override
            public void onEmpty()
            {
                // Runs when the last card is gone: moves to the next page, e.g. from 0 to 1, and
                // fetches it; if that page is empty, the success callback sets pageIndex back to
                // 0.
                AnswererFragment.this.pageIndex++;
                loadIssues();
            }
        });

        noIssuesLayout = view.findViewById(R.id.layout_has_no_issues);
        refreshButton = view.findViewById(R.id.btn_refresh_issue_list);
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The spin starts here and is stopped by clearAnimation in either network
                // callback; refresh reloads the current pageIndex rather than page 0.
                startRefreshAnimation();
                loadIssues();
            }
        });

        grabButton = view.findViewById(R.id.btn_to_grab_issue);
        grabButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Grabs the card returned by the adapter's getLastItem; openIssueAnswer ignores a
                // null result.
                openIssueAnswer(adapter.getLastItem());
            }
        });

        view.findViewById(R.id.btn_take_picture_to_issue).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Camera access is requested through the helper; openQuestionPage is the handler
                // that runs once CAMERA is granted.
                AnswererCameraPermissionHelper.requestCameraPermission(AnswererFragment.this);
            }
        });
    }

    private void startRefreshAnimation()
    {
        // One full turn about the button's centre every 600 ms, linear and repeated forever, so it
        // keeps spinning until a callback clears it; fillAfter keeps the last rotation applied.
        RotateAnimation rotateAnimation = new RotateAnimation(
            0, 360,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setFillAfter(true);

        rotateAnimation.setDuration(600);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        refreshButton.startAnimation(rotateAnimation);
    }

    @Override
    protected void loadData()
    {
        loadIssues();
    }

    private void openIssueAnswer(LinkedTreeMap issue)
    {
        if (issue != null)
        {
            // The card is removed before the status check, so an issue already taken by someone
            // else also leaves the stack.
            adapter.removeItem(issue);
            // Gson stores JSON numbers inside a LinkedTreeMap as Double, hence the cast to double
            // and then to int; any status above 0, e.g. 1.0, counts as taken and only a toast is
            // shown.
            double doubleStatus = (double) issue.get("issuesStatus");
            if ((int) doubleStatus > 0)
            {
                CommonUtils.showToast(activity, "该问题已被抢答");
            }
            else
            {
                Intent answerIntent = new Intent(activity, AnswerQuestionActivity.class);
                // The answer screen reads the issue id from the question_issue_id extra.
                answerIntent.putExtra("question_issue_id", (String) issue.get("_id"));
                startActivity(answerIntent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_problems_square, container, false);
    }

    private void loadIssues()
    {
        // Falls back to the activity's dataManager if onCreate has not set the client yet.
        if (httpClient == null)
        {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            httpClient = baseActivity.dataManager;
        }

        Call call = httpClient.createService(MyIssuesApi.class).queryIssuesCorner(pageIndex);
        httpClient.enqueue(call, new ApiClient.ResultCallback<LinkedTreeMap>()
        {
            @Override
            public void onSuccess(HttpResult<LinkedTreeMap> httpResult)
            {
                Logger.debug("knowction", "result=" + httpResult.getData());
                LinkedTreeMap result = httpResult.getData();

                // The payload is a map whose issues entry is a list of maps; a missing entry gives
                // null, which is handled below like an empty list.
                ArrayList<LinkedTreeMap> issues = (ArrayList<LinkedTreeMap>) result.get("issues");

                refreshButton.clearAnimation();
                if (issues == null || issues.size() == 0)
                {
                    // An empty page resets paging so the next load starts again from page 0.
                    pageIndex = 0;
                }

                // Null or empty shows the no-issues layout and hides the cards and grab button,
                // otherwise the reverse; setItems still gets the list even when it is null.
                noIssuesLayout.setVisibility(issues == null || issues.isEmpty() ? View.VISIBLE : View.GONE);
                cardRecyclerView.setVisibility(issues == null || issues.isEmpty() ? View.GONE : View.VISIBLE);
                grabButton.setVisibility(issues == null || issues.isEmpty() ? View.GONE : View.VISIBLE);
                if (adapter != null)
                {
                    adapter.setItems(issues);
                }
            }

            @Override
            public void onError(String errorMessage)
            {
                // Any failure is shown the same way as an empty page and also resets paging.
                refreshButton.clearAnimation();
                noIssuesLayout.setVisibility(View.VISIBLE);
                cardRecyclerView.setVisibility(View.GONE);
                grabButton.setVisibility(View.GONE);
                pageIndex = 0;
            }
        });
    }

    /**
     * Runs only once CAMERA is granted, opening the screen for asking a question.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    public void openQuestionPage()
    {
        startActivity(new Intent(getContext(), QuestionActivity.class));
    }

    /**
     * Forwards the grant results to the helper so it can call the matching annotated handler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AnswererCameraPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    public void onCameraPermissionDenied()
    {
        Logger.debug("knowction", "camera permission denied !  request again");
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    public void showCameraRationale(final PermissionCallback callback)
    {
        // Not cancelable, so the user must choose: the positive button proceeds with the system
        // request and the negative one cancels it.
        new AlertDialog.Builder(getContext())
            .setPositiveButton("申请", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(@NonNull DialogInterface dialog, int which)
                {
                    callback.proceed();
                }
            })
            .setNegativeButton("取消 ", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(@NonNull DialogInterface dialog, int which)
                {
                    callback.cancel();
                }
            })
            .setCancelable(false)
            .setMessage("拍摄照片需要申请开通系统拍照权限，是否申请开通？")
            .show();
    }

    /**
     * Called when the user has blocked the prompt for good; since no request can be shown, the
     * toast points them to system settings.
     */
    @OnNeverAskAgain(Manifest.permission.CAMERA)
    public void onCameraPermissionNeverAskAgain()
    {
        Logger.debug("knowction", "camera permission denied forever! ");
        CommonUtils.showToast(getContext(), "拍摄照片需要开通系统拍照权限，请到设置中打开权限！");
    }
}
