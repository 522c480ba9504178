/*
 * Shows another user's public profile, chosen by the "simpleUserName" intent extra. initViews
 * binds a tag adapter over the evaluations list. initData reads the name and fetches the profile
 * once. On success the evaluation tags either fill the flow layout or give way to the empty view,
 * and the header fields are bound from the same bean. Errors are ignored and leave the views
 * unchanged.
 */
package com.syronor.knowction.module.userInfoNew;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.R;
import com.syronor.knowction.TagAdapter;
import com.syronor.knowction.UserService;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.UserBean;
import com.syronor.knowction.http.bean.EvaluationBean;
import com.syronor.knowction.widget.RoundImageView;
import com.syronor.knowction.widget.flowlayout.FlowLayout;
import com.syronor.knowction.widget.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

public class OtherUserInfoActivity extends BaseActivity {

    /**
     * The adapter below is built over this same list, so adding to it and calling
     * notifyDataChanged refreshes the tags.
     */
    private List<EvaluationBean> evaluations=new ArrayList<>();
    private TagAdapter tagAdapter=new TagAdapter<EvaluationBean>(evaluations) {
        @Override
        public View getView(FlowLayout parent, int position, EvaluationBean bean) {
            // Inflating with the parent but attachToRoot false applies the layout's params without
            // adding the view; the flow layout adds what is returned.
            TextView tv = (TextView) LayoutInflater.from(OtherUserInfoActivity.this)
                    .inflate(R.layout.search_page_flowlayout_tv, tagLayout, false);
            // Each tag reads as the value, two spaces, then the evaluation text.
            tv.setText(bean.value+"  "+bean.evaluate);
            return tv;
        }
    };
    private TextView schoolView;
    private RoundImageView avatarView;
    private TextView nameView;
    private TextView signatureView;
    private TextView requestCountView;
    private TextView answerCountView;
    private TagFlowLayout tagLayout;
    private TextView emptyView;
    private String userName;

    @Override
    protected void initLayout() {
            setContentWithTitleBar(R.layout.layout_otherinfo_new,R.drawable.icon_navigation_back, R.string.title_profile_other_info, -1);
    }

    @Override
    protected void initViews() {
        schoolView= (TextView) findViewById(R.id.tv_other_school);
        avatarView= (RoundImageView) findViewById(R.id.other_info_pic);
        emptyView= (TextView) findViewById(R.id.no_content);
        tagLayout= (TagFlowLayout) findViewById(R.id.search_page_flowlayout);
        requestCountView= (TextView) findViewById(R.id.tv_request_account_other);
        answerCountView= (TextView) findViewById(R.id.tv_answer_num_other);
        nameView= (TextView) findViewById(R.id.other_info_name);
        signatureView= (TextView) findViewById(R.id.other_info_signature);
        // The adapter is attached here, before initData fetches, so the later notify has a target.
        tagLayout.setAdapter(tagAdapter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The user name may be null if the extra is missing, and it is passed on as is.
        userName=getIntent().getStringExtra("simpleUserName");
        loadUser();
    }

    private void loadUser() {
        UserService.getInstance().fetchUserProfile(userName, new UserService.UserCallback() {
            @Override
            public void onSuccess(UserBean bean) {
            if (bean!=null) {
                //数据绑定
                if (bean.list!=null && bean.list.size()>0) {
                    emptyView.setVisibility(View.GONE);
                    tagLayout.setVisibility(View.VISIBLE);
                    // The list is appended to; loadUser is only called from initData, so it fills
                    // once.
                    evaluations.addAll(bean.list);
                    tagAdapter.notifyDataChanged();
                }else {
                    // A null or empty list shows the empty view in place of the tags.
                    emptyView.setVisibility(View.VISIBLE);
                    tagLayout.setVisibility(View.GONE);
                }
                showUser(bean);
            }
            }

            @Override
            public void onError(String msg) {

            }
        });
    }

    private void showUser(UserBean bean) {
        // Loading through the application context ties the Glide request to the app rather than to
        // this activity's lifecycle.
        Glide.with(AppContext.getInstance().getContext())
                .load(bean.logo).placeholder(R.drawable.user_photo).into(avatarView);
        // An empty school leaves the layout's default text in place.
        if (!TextUtils.isEmpty(bean.school)) {
            schoolView.setText(bean.school);
        }
        nameView.setText(bean.nickname);
        signatureView.setText(bean.description);
        // Appending "" turns each count into text before it is shown.
        requestCountView.setText(bean.issuesCount + "");    //别人求问数量
        answerCountView.setText(bean.journalsCount + "");    //别人回答数量
    }


}
