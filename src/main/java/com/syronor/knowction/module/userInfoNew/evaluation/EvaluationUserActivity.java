/*
 * Lets the user rate another user who is tied to an issue. It loads that user's avatar, nickname
 * and school, fetches two groups of selectable tags (satisfactory and unsatisfactory), and posts
 * the chosen tag keys as a comment. Each group keeps its own SparseArray of selections, keyed by
 * list position. The tag adapter draws from currentItems and, while drawing the last tag, rebuilds
 * selectedKeys and the submit button text, which the submit click then reads. Switching groups
 * swaps what currentItems holds but keeps each group's selections. The screen also offers a share
 * sheet and a dialog for adding the issue to tabs.
 */
package com.syronor.knowction.module.userInfoNew.evaluation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syronor.knowction.R;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.AccountApi;
import com.syronor.knowction.TabApi;
import com.syronor.knowction.UserApi;
import com.syronor.knowction.TabManageDialog;
import com.syronor.knowction.ShareHelper;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.Logger;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.TagAdapter;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.UserBean;
import com.syronor.knowction.http.bean.EvaluationBean;
import com.syronor.knowction.http.bean.HttpResult;
import com.bumptech.glide.Glide;
import com.syronor.knowction.module.issuemark.model.TabInfo;
import com.syronor.knowction.module.issuemark.presenter.TabEditActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syronor.knowction.widget.flowlayout.FlowLayout;
import com.syronor.knowction.widget.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class EvaluationUserActivity extends BaseActivity implements View.OnClickListener{
    private TagFlowLayout tagLayout;
    private Button submitButton;
    /**
     * Passed to tagAdapter when the adapter is built. Group switches refill this same instance
     * with clear and addAll, then call notifyDataChanged; it is never reassigned.
     */
    private List<EvaluationBean> currentItems = new ArrayList<>();//当前评论标签列表容器
    private List<EvaluationBean> satisfactoryItems = new ArrayList<>();//满意评论标签列表
    private List<EvaluationBean> unsatisfactoryItems = new ArrayList<>();//不满意评论标签列表
    /**
     * Chooses which tag group and which selection array the adapter reads, and is sent as type 0
     * or 1 when the comment is submitted.
     */
    private boolean isSatisfactory = true; //默认为满意
    /**
     * Both values are compared with the iswell field of the feature response and are also the type
     * value sent with the comment.
     */
    private final int SATISFACTORY_TYPE = 0;
    private final int UNSATISFACTORY_TYPE = 1;

    /**
     * Key is the tag's position in its group list, and value is that tag's key string. A position
     * counts as selected while its value is non-empty. Each array is created only while parsing
     * the feature response for its group.
     */
    private SparseArray<String> selectedSatisfactory;//选中满意评论标签 集合
    private SparseArray<String> selectedUnsatisfactory;//选中不满意评论标签 集合
    /**
     * Comma-joined keys of the current group's selected tags, rebuilt by tagAdapter.getView. An
     * empty or null value blocks submission with a prompt toast.
     */
    private String selectedKeys;
    private TextView satisfactoryButton;
    private TextView unsatisfactoryButton;
    private ImageView avatarImage;
    private TextView nicknameText;
    private TextView schoolText;
    /**
     * Sent as 1 when true and 0 when false; the checkbox listener in initViews keeps it in step
     * with the box.
     */
    private boolean isAnonymous = true;//是否匿名 默认为匿名
    private String username;
    private String issueId;
    /**
     * Created lazily in showTabDialog and set back to null on finish or dismiss, so each opening
     * builds a new dialog. onActivityResult reloads it only while it is non-null.
     */
    private TabManageDialog tabDialog;

    @Override
    protected void initLayout() {
        // The close icon replaces the back arrow.
        setContentWithTitleBar(R.layout.layout_evaluation_other_v2, R.drawable.ic_close_page, R.string.evaluation_user, -1);
    }

    @Override
    protected void initViews() {
        avatarImage = findViewById(R.id.img_opposite_user_avatar);
        nicknameText = findViewById(R.id.tv_opposite_user_nickname);
        schoolText = findViewById(R.id.tv_opposite_user_school);
        // The user being evaluated and the issue the evaluation belongs to. initData queries the
        // profile by username, both values go out with the comment, and issueId is also sent when
        // the issue is added to tabs.
        username = getIntent().getStringExtra("key_username_be_commented");
        issueId = getIntent().getStringExtra("key_issueid_be_commented");
        tagLayout = findViewById(R.id.comment_label_flow_layout);
        tagLayout.setAdapter(tagAdapter);

        submitButton = findViewById(R.id.btn_submit_comment);
        submitButton.setOnClickListener(this);
        satisfactoryButton = findViewById(R.id.btn_evaluate_satisfactory);
        satisfactoryButton.setOnClickListener(this);
        unsatisfactoryButton = findViewById(R.id.btn_evaluate_unsatisfactory);
        unsatisfactoryButton.setOnClickListener(this);
        findViewById(R.id.btn_share_issue).setOnClickListener(this);
        findViewById(R.id.btn_mark_down).setOnClickListener(this);

        CheckBox isAnonymousBox = findViewById(R.id.checkbox_is_anonymity);
        isAnonymousBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAnonymous = isChecked;
            }
        });

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // First request: the evaluated user's profile, shown in the header views.
        UserApi apiService = dataManager.createService(UserApi.class);
        Call userCall = apiService.getUserByUsername(username);
        dataManager.enqueue(userCall, new ApiClient.ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(HttpResult<JsonObject> result) {
                JsonObject response = result.getData();
                String data=response.toString();
                UserBean bean=new UserBean();
                try {
                    // The Gson object is turned into text and reparsed with org.json. getString
                    // throws on any missing key, and the views are set only after all four reads
                    // succeed. A response lacking sciences or any of the user fields therefore
                    // leaves all three views untouched and only logs the exception.
                    JSONObject dataJson = new JSONObject(data);
                    bean.sciences=dataJson.getString("sciences");
                    JSONObject userJson = dataJson.getJSONObject("user");
                    String logo=userJson.getString("logo");
                    String nickname=userJson.getString("nickname");
                    String school=userJson.getString("school");

                    //赋值
                    Glide.with(EvaluationUserActivity.this).load(logo).into(avatarImage);
                    nicknameText.setText(nickname);
                    schoolText.setText(school);
                } catch (Exception e) {
                    Logger.debug(e.toString());
                }
            }

            @Override
            public void onError(String errMsg) {

            }
        });


        // Second request: the tag groups. Each array entry holds iswell (0 or 1), desc for that
        // group's button text, and optionals, a list of key/value tags. The value is what the tag
        // shows; the key is what gets submitted.
        Call call = apiService.getFeature();

        dataManager.enqueueWithCode(call, new ApiClient.CodedCallback<JsonArray>() {
            @Override
            public void onSuccess(HttpResult<JsonArray> result) {
                JsonArray jsonData= result.getData();
                JSONObject jsonObject = null;
                try {
                    JSONArray jsonArray = new JSONArray(jsonData.toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject=jsonArray.getJSONObject(i);
                        int iswell=jsonObject.getInt("iswell");
                        String desc=jsonObject.getString("desc");
                        JSONArray optionals=jsonObject.getJSONArray("optionals");
                        // Entries whose iswell is neither 0 nor 1 are skipped. A repeated group
                        // would append its tags to the same list and recreate that group's
                        // selection array.
                        if (iswell==SATISFACTORY_TYPE){//表示好评
                            satisfactoryButton.setText(desc);
                            for (int j = 0; j <optionals.length(); j++) {
                                JSONObject item = optionals.getJSONObject(j);
                                EvaluationBean entity=new EvaluationBean();
                                String key=item.getString("key");
                                String value=item.getString("value");
                                entity.key=key;
                                entity.value=value;
                                satisfactoryItems.add(entity);
                            }
                            // The argument is only an initial capacity; the array starts with no
                            // selections.
                            selectedSatisfactory = new SparseArray<>(satisfactoryItems.size());
                        }else if (iswell==UNSATISFACTORY_TYPE){
                            unsatisfactoryButton.setText(desc);
                            //循环遍历评论标签 内容
                            for (int j = 0; j <optionals.length(); j++) {
                                JSONObject item = optionals.getJSONObject(j);
                                EvaluationBean entity=new EvaluationBean();
                                String key=item.getString("key");
                                String value=item.getString("value");
                                entity.key=key;
                                entity.value=value;
                                unsatisfactoryItems.add(entity);
                            }
                            selectedUnsatisfactory = new SparseArray<>(unsatisfactoryItems.size());

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The screen opens on the satisfactory group, matching the default of
                // isSatisfactory.
                currentItems.addAll(satisfactoryItems);
                tagAdapter.notifyDataChanged();
            }

            @Override
            public void onError(int errCode, String errMsg) {

            }
        });


    }


    private void showShareDialog(Context context) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        View sharePictureView = LayoutInflater.from(context).inflate(R.layout.bottom_dialog_layout,null);
        LinearLayout qqPlatformLayout = sharePictureView.findViewById(R.id.qq_share_layout);
        LinearLayout qqZonePlatformLayout = sharePictureView.findViewById(R.id.qq_zone_share_layout);
        LinearLayout weixinPlatformLayout = sharePictureView.findViewById(R.id.weixin_share_layout);
        LinearLayout weixinCirclePlatformLayout = sharePictureView.findViewById(R.id.weixin_friends_share_layout);

        qqPlatformLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        qqZonePlatformLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(AppContext.getInstance().getContext(), "QQ空间分享", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        weixinPlatformLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both WeChat entries share the same app text and title only when ShareHelper
                // reports WeChat as installed. Otherwise they show a toast. Either way the sheet
                // is dismissed afterwards.
                if (ShareHelper.getInstance(AppContext.getInstance().getContext()).isWechatInstalled(AppContext.getInstance().getContext())) {
                    ShareHelper.getInstance(AppContext.getInstance().getContext()).shareToWechat(getString(R.string.share_app_to_friends_content), "提溜：提溜一下，马上解答");
                } else {
                    CommonUtils.showToast(AppContext.getInstance().getContext(), "请安装微信客户端！");
                }
                dialog.dismiss();
            }
        });

        weixinCirclePlatformLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareHelper.getInstance(AppContext.getInstance().getContext()).isWechatInstalled(AppContext.getInstance().getContext())) {
                    ShareHelper.getInstance(AppContext.getInstance().getContext()).shareToWechatMoments(getString(R.string.share_app_to_friends_content), "提溜：提溜一下，马上解答");
                } else {
                    CommonUtils.showToast(AppContext.getInstance().getContext(), "请安装微信客户端！");
                }
                dialog.dismiss();
            }
        });

        dialog.setContentView(sharePictureView);
        dialog.show();
    }

    public void onCheckUserInfo(View view) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit_comment://提交评论
                // selectedKeys becomes non-empty only after the adapter has drawn the last tag of
                // the current group with at least one selection. For example, keys "3" and "7"
                // give "3,7". The request sends the stored user id, the evaluated username,
                // anonymity as 1 or 0, the issue id, the group type 0 or 1, and the joined keys.
                if (!TextUtils.isEmpty(selectedKeys)) {
                    AccountApi apiService = dataManager.createService(AccountApi.class);
                    Call commentCall = apiService.submitIssueComment(CommonUtils.getPrefString(this, UserPrefKeys.userId), username, isAnonymous ? 1 : 0, issueId, isSatisfactory ? SATISFACTORY_TYPE : UNSATISFACTORY_TYPE, selectedKeys);
                    dataManager.enqueueWithCode(commentCall, new ApiClient.CodedCallback<Object>() {
                        @Override
                        public void onSuccess(HttpResult<Object> result) {
                            CommonUtils.showToast(EvaluationUserActivity.this, "评价成功!");
                            // finish is posted 2000 ms later on the app handler, so the success
                            // toast appears before the screen closes.
                            AppContext.getInstance().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 2000);
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                        }
                    });
                } else {
                    CommonUtils.showToast(this, "请选择一个评价");
                }

                break;
            case R.id.btn_evaluate_satisfactory:
                // Selections of the other group stay in their own SparseArray, so switching back
                // re-highlights them. selectedKeys and the button text are rebuilt for the new
                // group when its last tag is drawn.
                isSatisfactory = true;
                satisfactoryButton.setBackgroundResource(R.drawable.shape_selected_btn_bg);
                unsatisfactoryButton.setBackgroundResource(R.drawable.shape_unselected_btn_bg);
                currentItems.clear();
                currentItems.addAll(satisfactoryItems);
                tagAdapter.notifyDataChanged();
                break;
            case R.id.btn_evaluate_unsatisfactory:
                isSatisfactory = false;
                satisfactoryButton.setBackgroundResource(R.drawable.shape_unselected_btn_bg);
                unsatisfactoryButton.setBackgroundResource(R.drawable.shape_selected_btn_bg);
                currentItems.clear();
                currentItems.addAll(unsatisfactoryItems);
                tagAdapter.notifyDataChanged();
                break;
            case R.id.btn_share_issue:
                showShareDialog(this);
                break;
            case R.id.btn_mark_down:
                showTabDialog();
                break;
        }

    }

    /**
     * Declared after currentItems, so that list is already assigned when this field initializer
     * runs and hands it to the adapter.
     */
    private TagAdapter tagAdapter = new TagAdapter<EvaluationBean>(currentItems) {

        @Override
        public View getView(FlowLayout parent, int position, EvaluationBean tag) {
            TextView tv = (TextView) LayoutInflater.from(EvaluationUserActivity.this).inflate(R.layout.search_page_flowlayout_tv,
                    tagLayout, false);
            tv.setText(tag.value);

            tv.setBackgroundResource(R.drawable.shape_gray_stoke_bg);
            // Every call resets selectedKeys and the prompt text, and only the call for the last
            // position restores them. After a pass over all tags they therefore reflect the
            // current group's selection.
            selectedKeys = "";
            submitButton.setText("请至少选择一个评价");
            if (isSatisfactory) {
                // Reads the selection array for the current group; a stored non-empty key marks
                // this position as selected and switches the tag to the blue outline and default
                // text color.
                if (!TextUtils.isEmpty(selectedSatisfactory.get(position))) {
                    tv.setBackgroundResource(R.drawable.shape_blue_stoke_bg);
                    tv.setTextColor(getResources().getColor(R.color.common_color_default));
                }
                if (position == currentItems.size() - 1) {
                    if (selectedSatisfactory.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < selectedSatisfactory.size(); i++) {
                            // SparseArray.keyAt walks keys in ascending order, so keys are joined
                            // in list order. Positions 0 and 2 holding keys "3" and "7" build
                            // ",3,7", and substring(1) drops the leading comma to give "3,7".
                            sb.append("," + selectedSatisfactory.get(selectedSatisfactory.keyAt(i)));
                        }
                        selectedKeys = sb.substring(1);
                        submitButton.setText(R.string.submit_comment);
                    }
                }
            } else {
                // Same highlighting and key joining as the branch above, applied to the
                // unsatisfactory group's selections.
                if (!TextUtils.isEmpty(selectedUnsatisfactory.get(position))) {
                    tv.setBackgroundResource(R.drawable.shape_blue_stoke_bg);
                    tv.setTextColor(getResources().getColor(R.color.common_color_default));
                }
                if (position == currentItems.size() - 1) {
                    if (selectedUnsatisfactory.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < selectedUnsatisfactory.size(); i++) {
                            sb.append("," + selectedUnsatisfactory.get(selectedUnsatisfactory.keyAt(i)));
                        }
                        selectedKeys = sb.substring(1);
                        submitButton.setText(R.string.submit_comment);
                    }
                }
            }
            return tv;
        }

        @Override
        public void onItemClick(int position, View v) {
            // Toggles the clicked position in the current group's array. A stored key is removed;
            // otherwise the item's key is stored under its position. The full redraw then
            // recomputes the highlights, selectedKeys and the button text.
            super.onItemClick(position, v);
            String id = currentItems.get(position).key;
            if (isSatisfactory) {
                if (!TextUtils.isEmpty(selectedSatisfactory.get(position))) {
                    selectedSatisfactory.remove(position);
                } else {
                    selectedSatisfactory.put(position, id);
                }
            } else {
                if (!TextUtils.isEmpty(selectedUnsatisfactory.get(position))) {
                    selectedUnsatisfactory.remove(position);
                } else {
                    selectedUnsatisfactory.put(position, id);
                }
            }
            tagAdapter.notifyDataChanged();
        }
    };
    private void showTabDialog() {
        if (tabDialog == null) {
            tabDialog = new TabManageDialog(this);
            tabDialog.setListener(new TabManageDialog.TabManageListener() {
                @Override
                public void onAddTab() {
                    Intent intent = new Intent(EvaluationUserActivity.this, TabEditActivity.class);
                    // Request code 1002 is the one onActivityResult checks before reloading the
                    // dialog.
                    startActivityForResult(intent, 1002);
                }

                @Override
                public void onFinish(Set<TabInfo> tabList) {
                    addIssuesToTabs(tabList);
                    // Dropping the reference after passing on the chosen tabs makes the next
                    // mark-down click build a new dialog.
                    tabDialog = null;
                }
            });
            tabDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    tabDialog = null;
                }
            });
        }
        tabDialog.show();
    }

    private void addIssuesToTabs(Set<TabInfo> set) {
        StringBuilder sb = new StringBuilder();
        // A null or empty set returns before any request is made.
        if (set == null || set.isEmpty()) return;
        for (TabInfo tabInfo : set) {
            sb.append(tabInfo.getTabId()).append(",");
        }
        // For tab ids 5 and 9 the loop builds "5,9,", and deleteCharAt removes the trailing comma
        // to give "5,9". The id order follows the set's iteration order.
        sb.deleteCharAt(sb.lastIndexOf(","));
        Logger.debug("selected tabIds===" + sb.toString());
        TabApi tabApi = dataManager.createService(TabApi.class);
        Call call = tabApi.addIssuesTab(sb.toString(),issueId);
        dataManager.enqueue(call, new ApiClient.ResultCallback<Object>() {
            @Override
            public void onSuccess(HttpResult<Object> result) {
                Logger.debug("add issues to tab success===");
                CommonUtils.showToast(AppContext.getInstance().getContext(),"添加标记成功");
            }

            @Override
            public void onError(String errMsg) {
                Logger.debug("add issues to tab failed===" + errMsg);
                CommonUtils.showToast(AppContext.getInstance().getContext(),"添加标记失败");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return for request 1002 from TabEditActivity triggers a reload. The
        // null check covers the dialog having been finished or dismissed in the meantime.
        if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
            if (tabDialog != null) {
                tabDialog.reload();
            }
        }
    }
}
