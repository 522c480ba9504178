/*
 * Builds the profile tab: initViews wires each row to the activity it opens, initData fills the
 * avatar and nickname from stored preferences, and loadData asks AccountApi for the user's
 * balances and writes them into three text views. BaseFragment runs these three in order once the
 * view exists. loadData runs again whenever the tab is shown after being hidden, and initData runs
 * again when the profile editor returns. A failed balance request starts the login flow.
 */
package com.syronor.knowction.module.home.student.presenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.AccountApi;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.LoginManager;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.activity.SettingActivity;
import com.syronor.knowction.base.BaseFragment;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.issuemark.presenter.TabManageActivity;
import com.syronor.knowction.module.money.MyPurseActivity;
import com.syronor.knowction.module.question.MyQuestionActivity;
import com.syronor.knowction.module.question.presenter.answerer.AnswerRecordActivity;
import com.syronor.knowction.module.question.presenter.questioner.QuestionRecordActivity;
import com.syronor.knowction.module.userInfoNew.evaluation.MyEvaluationActivity;
import com.syronor.knowction.module.userInfoNew.EditUserInfoActivity;
import com.syronor.knowction.module.msgcenter.presenter.MessageCenterActivity;
import com.syronor.knowction.module.msgcenter.presenter.QuestionMessageActivity;

/**
 * The "我的" tab: avatar, nickname and the three balances, then one row for each screen it opens.
 */
public class UserInfoFragment extends BaseFragment {

    /**
     * Found in initViews and used by initData and the balance callback, so both of those depend on
     * initViews having run first.
     */
    private ImageView avatarImage;
    private TextView nickNameText;
    private TextView rechargedAccountText;
    private TextView incomeText;
    private TextView diliuCoinText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_info, container, false);
    }

    @Override
    protected void initViews(View view) {
        avatarImage = (ImageView) view.findViewById(R.id.user_profile_avatar);
        nickNameText = (TextView) view.findViewById(R.id.user_nick_name);
        rechargedAccountText = (TextView) view.findViewById(R.id.tv_recharged_account);
        incomeText = (TextView) view.findViewById(R.id.tv_come);
        diliuCoinText = (TextView) view.findViewById(R.id.tv_diliu_coin);
        view.findViewById(R.id.nav_my_purse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MyPurseActivity.class));
            }
        });
        view.findViewById(R.id.nav_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });
        // records, my questions, evaluations and marks; the answer record only for answerers
        int[] rows = {R.id.nav_my_question, R.id.nav_question_record, R.id.nav_answer_record, R.id.nav_my_evaluation, R.id.nav_my_tab};
        // Parallel to rows: screens[i] is opened by rows[i], so the two arrays must keep the same
        // order and length.
        Class<?>[] screens = {MyQuestionActivity.class, QuestionRecordActivity.class, AnswerRecordActivity.class, MyEvaluationActivity.class, TabManageActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // Copied into a final local so each anonymous listener captures its own class rather
            // than the changing loop index.
            final Class<?> screen = screens[i];
            view.findViewById(rows[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), screen));
                }
            });
        }
        // An authLevel of 0, or no stored value, hides the answer-record row; any other value
        // shows it. Its click listener is attached in the loop above either way.
        view.findViewById(R.id.nav_answer_record).setVisibility(PrefUtils.getInt(getContext(), UserPrefKeys.authLevel, 0) == 0 ? View.GONE : View.VISIBLE);
        View.OnClickListener editProfile = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result with request code 0 so onActivityResult can refresh the
                // header afterwards.
                startActivityForResult(new Intent(getActivity(), EditUserInfoActivity.class), 0);
            }
        };
        avatarImage.setOnClickListener(editProfile);
        nickNameText.setOnClickListener(editProfile);
        view.findViewById(R.id.nav_system_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MessageCenterActivity.class));
            }
        });
        view.findViewById(R.id.nav_question_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), QuestionMessageActivity.class));
            }
        });
    }

    /**
     * Back from EditUserInfoActivity (request 0), which sets no result: the avatar and nickname are
     * read again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is checked, so any result code, including a cancel, refreshes the
        // avatar and nickname.
        if (requestCode == 0) {
            initData();
        }
    }

    @Override
    protected void initData() {
        // Reads the avatar address and nickname saved in preferences rather than asking the
        // server; a missing nickname shows as empty text.
        Glide.with(this).load(PrefUtils.getString(getContext(), UserPrefKeys.userAvatarAddr, null))
                .placeholder(R.drawable.user_photo).into(avatarImage);
        nickNameText.setText(PrefUtils.getString(getContext(), UserPrefKeys.userNickName, ""));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only when the tab becomes visible; hiding it does nothing, so the balances are fetched
        // again each time the user returns to the tab.
        if (!hidden) {
            loadData();
        }
    }

    /**
     * Balances as the legacy main screen shows them; an error starts the login flow.
     */
    @Override
    protected void loadData() {
        ApiClient client = ApiClient.getInstance(getContext());
        client.enqueueWithCode(client.createService(AccountApi.class).getAccount(CommonUtils.getPrefString(getContext(), UserPrefKeys.userId)),
                new ApiClient.CodedCallback<Object>() {
                    @Override
                    public void onSuccess(HttpResult<Object> result) {
                        // Gson turns an untyped JSON object into a LinkedTreeMap, so any other
                        // data, including null, is ignored. isAdded skips the update when the
                        // fragment was detached before the reply arrived.
                        if (result.getData() instanceof LinkedTreeMap && isAdded()) {
                            LinkedTreeMap map = (LinkedTreeMap) result.getData();
                            // The keys must match the server's spelling exactly; a missing key
                            // gives map.get a null, which concatenation prints, so the text reads
                            // null元.
                            rechargedAccountText.setText(map.get("rechargeAcount") + "元");
                            incomeText.setText(map.get("incomeAcount") + "元");
                            diliuCoinText.setText(map.get("diliuAcount") + "个");
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        // Called for any failure; both errCode and errMsg are ignored.
                        LoginManager.startLogin();
                    }
                });
    }
}
