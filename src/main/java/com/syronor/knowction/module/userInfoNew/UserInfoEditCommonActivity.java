/*
 * Lets the user edit one profile field, chosen by the infotype extra (nickname, email, signature
 * or school), and submit it. initViews reads the extras, sets the length cap, tip and title for
 * that field, and pre-fills the current value. initData then attaches a watcher that keeps the
 * remaining-character count and the clear button in step with the text. Tapping finish validates
 * the input, takes the other three fields from the passed-in UserBean, sends all four through
 * UserService and closes the screen on success.
 */
package com.syronor.knowction.module.userInfoNew;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronor.knowction.R;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.UserService;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.UserBean;

/**
 * 个人信息编辑页面
 * infotype 0:昵称
 * infotype 1:邮箱
 * infotype 2:个性签名
 * infotype 3:学校
 */

public class UserInfoEditCommonActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Profile passed in by the caller; it supplies the unchanged fields for each update request.
     */
    private UserBean userInfo;
    private EditText editText;
    private TextView countDownView;
    private ImageView clearView;
    /**
     * Character cap for the current field. It is set in initViews before the LengthFilter and the
     * counter read it.
     */
    private int maxLength = 30;//最大文字
    /**
     * Field type from the "infotype" extra; onClick uses it to choose which field the input
     * replaces.
     */
    int infoType;
    String initialContent;
    /**
     * The four values sent in the last update. They are kept as fields so the async success
     * callback can read the nickname.
     */
    private String nickname;
    private String description;
    private String email;
    private String school;

    @Override
    protected void initLayout() {

        setContentWithTitleBar(R.layout.activity_user_info_editing_common, R.drawable.icon_navigation_back, R.string.title_profile_edit_info, R.string.action_finish);
    }

    @Override
    protected void initViews() {

        editText = (EditText) findViewById(R.id.edit_user_info);
        clearView = (ImageView) findViewById(R.id.iv_cancel_edit);
        TextView tipView = (TextView) findViewById(R.id.tv_info_des);
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        countDownView = (TextView) findViewById(R.id.tv_editing_count_down);
        TextView okView = (TextView) findViewById(R.id.tv_auxiliary_tool);
        okView.setOnClickListener(this);
        clearView.setOnClickListener(this);
        // Asks for the soft keyboard to be shown whenever this window gets input focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        initialContent = getIntent().getStringExtra("info");
        userInfo = (UserBean) getIntent().getSerializableExtra("userInfo");
        // Without it the other fields go empty, which leaves them as they are on the server.
        if (userInfo == null) {
            userInfo = new UserBean();
        }
        // A missing extra falls back to 3, the school field. A value outside 0 to 3 matches no
        // case, which keeps maxLength at 30 and leaves the layout's own tip and title.
        infoType = getIntent().getIntExtra("infotype", 3);//默认为学校
        switch (infoType) {
            case 0:
                // Nicknames get the shorter 10-character cap; every other case uses 30.
                maxLength = 10;
                tipView.setText(getString(R.string.text_tip_for_nickname, maxLength));
                titleView.setText("更改昵称");
                break;
            case 1:
                maxLength = 30;
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                titleView.setText("更改邮箱");
                tipView.setText(getString(R.string.text_tip_for_email_addr, maxLength));
                break;
            case 2:
                maxLength = 30;
                tipView.setText(getString(R.string.text_tip_for_signature, maxLength));
                titleView.setText("个性签名");
                break;
            case 3:
                maxLength = 30;
                tipView.setText(getString(R.string.text_tip_for_school, maxLength));
                titleView.setText("学校全称");
                break;
        }
        // Pre-filled text puts the caret at the end and shows the clear button for it.
        if (!TextUtils.isEmpty(initialContent)) {
            editText.setText(initialContent);
            editText.setSelection(initialContent.length());
            clearView.setVisibility(View.VISIBLE);
        }
        // The filter cuts typed or pasted text at maxLength. The counter starts at maxLength minus
        // the pre-filled length, e.g. 10 - 3 = 7 for the nickname "abc".
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        countDownView.setText(getString(R.string.text_editing_count_down, maxLength - editText.length()));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // s is the whole current text, so its length drives both the counter and the clear
                // button.
                int size = s.length();
                if (size > 0) {
                    clearView.setVisibility(View.VISIBLE);
                    // The filter stops input at maxLength, so reaching exactly that length is when
                    // the limit warning shows.
                    if (size == maxLength) {
                        CommonUtils.showToast(UserInfoEditCommonActivity.this, "输入文字不能超过" + maxLength + "字");
                    }
                    countDownView.setText(getString(R.string.text_editing_count_down, maxLength - size));
                } else if (size == 0) {
                    countDownView.setText(getString(R.string.text_editing_count_down, maxLength));
                    clearView.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_cancel_edit://清空
                // Clearing fires the watcher, which resets the counter and hides this button.
                editText.setText("");
                break;
            case R.id.tv_auxiliary_tool://完成
                // Input is trimmed, so text made only of spaces counts as empty.
                String inputText = editText.getText().toString().trim();
                // A nickname is required: empty input shows an inline error and sends nothing.
                if (infoType == 0) {
                    if (TextUtils.isEmpty(inputText)) {
                        editText.setError("昵称不能为空");
                        return;
                    }
                    nickname = inputText;
                    description = userInfo.description;
                    email = userInfo.email;
                    school = userInfo.school;
                }
                if (infoType == 1) {
                    // An empty email is accepted and sent as empty; only non-empty text must pass
                    // CommonUtils.isEmail.
                    if (!TextUtils.isEmpty(inputText)&&!CommonUtils.isEmail(inputText)) {
                        editText.setError("您的邮箱格式不正确");
                        return;
                    }
                    nickname = userInfo.nickname;
                    description = userInfo.description;
                    email = inputText;
                    school = userInfo.school;
                }
                if (infoType == 2) {
                    // Signature and school take the trimmed text as it is, with no validation.
                    nickname = userInfo.nickname;
                    description = inputText;
                    email = userInfo.email;
                    school = userInfo.school;
                }
                if (infoType == 3) {
                    nickname = userInfo.nickname;
                    description = userInfo.description;
                    email = userInfo.email;
                    school = inputText;
                }
                // The loading indicator is dismissed in both callbacks.
                CommonUtils.showLoading(this, R.string.upload_data_processing);
                // All four fields are sent every time, with the unchanged ones copied from
                // userInfo.
                UserService.getInstance().updateUserInfo("", nickname, description, email, school, new UserService.UserCallback() {
                    @Override
                    public void onSuccess(UserBean userInfo) {

                        CommonUtils.dismissLoading();
                        CommonUtils.showToast(AppContext.getInstance().getContext(), "更新信息成功");
                        // Only a nickname change is also cached in preferences. It stores the
                        // nickname field set before the request, since the callback's own userInfo
                        // parameter is not read.
                        if (infoType == 0) {//昵称
                            PrefUtils.putString(getApplicationContext(), UserPrefKeys.userNickName, nickname);
                        } 
                        finish();
                    }

                    @Override
                    public void onError(String error) {

                        CommonUtils.dismissLoading();
                        // On failure the screen stays open with the input kept, so the user can
                        // tap finish again.
                        CommonUtils.showToast(getApplicationContext(), "更新信息失败");
                    }
                });
                break;
        }
    }
}
