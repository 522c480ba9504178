/*
 * Collects a new user's academic level and subject from two radio groups and submits them before
 * entering the home screen. onCreate wires the next button and both groups to this activity, and
 * onCheckedChanged keeps academicLevel and subject in step with the checked buttons. onClick
 * submits only once both groups have a selection. submitUserInfo then maps the pair to a user type
 * code and sends it with the user name from the launching intent. On success it marks the user
 * registered, stores the level as the auth level and opens MainV2Activity.
 */
package com.syronor.knowction.module.userLogin.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.syronor.knowction.R;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.UserApi;
import com.syronor.knowction.LoginPreferences;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.home.MainV2Activity;

import retrofit2.Call;

/**
 * 显示用户强制选择的用户信息界面Activity
 */

public class NewUserInfoActivity extends Activity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener{
    private String userName;
    private ApiClient accountManager;
    private UserApi userService;
    private RadioGroup roleGroup;
    private RadioGroup disciplineGroup;
    private int academicLevel = 0;//学业水平，0：中学，１：高中
    private int subject = 0;//学科，０：理科，１文科

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user_info);
        accountManager = ApiClient.getInstance(this);
        userService = accountManager.createService(UserApi.class);
        // Read from the "userName" extra; if the launching intent lacks it this stays null and is
        // passed to the request unchanged.
        userName = getIntent().getStringExtra("userName");
        ImageView imageView = (ImageView) findViewById(R.id.iv_next);
        roleGroup = (RadioGroup) findViewById(R.id.rg_slect_role);
        disciplineGroup = (RadioGroup) findViewById(R.id.rg_select_discipline);
        imageView.setOnClickListener(this);
        roleGroup.setOnCheckedChangeListener(this);
        disciplineGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_next:
                // RadioGroup reports -1 when nothing is checked; role is tested first, so at most
                // one toast shows per click.
                if (roleGroup.getCheckedRadioButtonId() == -1){
                    Toast.makeText(NewUserInfoActivity.this,"请选择身份",Toast.LENGTH_SHORT).show();
                }else {
                    if (disciplineGroup.getCheckedRadioButtonId() == -1){
                        Toast.makeText(NewUserInfoActivity.this,"请选择学科",Toast.LENGTH_SHORT).show();
                    }else {
                        // The fields, not the groups' checked ids, are submitted; they start at 0,
                        // so they match the screen only because onCheckedChanged has updated them.
                        submitUserInfo(academicLevel,subject);
                    }
                }
                break;
        }
    }

    /**
     * 提交用户选择的身份和学科
     * @param role 0：中学，1：高中
     * @param discipline 0:理科，１：文科
     */
    private void submitUserInfo(final int role,final int discipline) {
        String userType;
        if (role == 0){
            // Level and subject combine into one type code, e.g. role 0 with discipline 1 gives
            // "1", and role 1 with discipline 0 gives "4".
            userType = discipline == 0 ? "2" : "1";
        }else {
            userType = discipline == 0 ? "4" : "3";
        }
        // The level is sent as its own string ("0" or "1") alongside the combined userType.
        Call<HttpResult<Object>> call = userService.updateSecurityUser(userName,
                String.valueOf(role),userType);
        accountManager.enqueueWithCode(call, new ApiClient.CodedCallback<Object>() {
            @Override
            public void onSuccess(HttpResult<Object> result) {
                //设置注册标志
                LoginPreferences.setUserRegistered(true);
                //设置用户权限等级
                PrefUtils.putInt(AppContext.getInstance().getContext(),UserPrefKeys.authLevel,role);
                Intent intent = new Intent(getApplicationContext(), MainV2Activity.class);
                // The activity is started from the application context rather than an Activity,
                // which requires FLAG_ACTIVITY_NEW_TASK; finish() then drops this screen so Back
                // cannot return to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(int code, String error) {
                // Only error code -1 shows its message; every other code is ignored without
                // feedback.
                if (code == -1) {
                    CommonUtils.showToast(getApplicationContext(), error);
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // One listener serves both groups, so the switch keys on the button id alone; ids not
        // listed leave both fields unchanged.
        switch (checkedId){
            case R.id.mid_student:
                this.academicLevel = 0;
                break;
            case R.id.hig_student:
                this.academicLevel = 1;
                break;
            case R.id.liberal_student:
                this.subject = 1;
                break;
            case R.id.science_student:
                this.subject = 0;
                break;
        }
    }
}
