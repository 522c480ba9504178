package com.syronor.knowction.module.home;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.R;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.ActivityStackManager;
import com.syronor.knowction.Event;
import com.syronor.knowction.EventSubscriber;
import com.syronor.knowction.EventBus;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.AccountApi;
import com.syronor.knowction.MyIssuesApi;
import com.syronor.knowction.LoginApi;
import com.syronor.knowction.CameraPermissionHelper;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.Logger;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.CommonAlertDialog;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.home.student.presenter.UserInfoFragment;
import com.syronor.knowction.module.question.QuestionMainActivity;
import com.syronor.knowction.module.userLogin.presenter.NewLoginActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.RuntimePermissions;

import retrofit2.Call;

@RuntimePermissions
public class MainV2Activity extends BaseActivity {

    private boolean showMyQuestions;

    private Class<? extends Fragment> homeFragmentClass;
    private Class<? extends Fragment> myFragmentClass;

    private boolean logoutInProgress;

    private ForceLogoutReceiver forceLogoutReceiver = new ForceLogoutReceiver();

    //tab点击延迟距离
    long previousTapTime = 0;
    long lastTapTime = 0;

    private boolean homeSelected = true;
    private static boolean backPressArmed = false;

    private boolean skipResumeRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("PL_test", "onCreate()");
        EventBus.getInstance().register(forceLogoutReceiver);
        tabClickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //模拟默认点击home
                selectContent(true);
                checkAppVersion();
            }
        }, 500);
    }

    private void checkAppVersion() {
        Call call = dataManager.createService(AccountApi.class).getKnowledgeVersion(CommonUtils.getVersionName(this));
        dataManager.enqueue(call, new ApiClient.ResultCallback<LinkedTreeMap>() {
            @Override
            public void onSuccess(HttpResult<LinkedTreeMap> baseResp) {
                Logger.debug("knowction", "baseResp: " + baseResp.getData());
                final LinkedTreeMap versionInfo = baseResp.getData();
                int update = ((Double) versionInfo.get("force")).intValue();
                if (update == 1) {
                    CommonAlertDialog dialog = new CommonAlertDialog(MainV2Activity.this, -1);
                    dialog.setTitle(R.string.text_update_version_title);
                    dialog.setContent((String) versionInfo.get("desc"));
                    dialog.setCancelText(R.string.action_cancel);
                    dialog.setConfirmText("立即更新");
                    final Dialog dia = dialog.getDialog();
                    dialog.setOnCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dia.dismiss();
                        }
                    });
                    dialog.setOnConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dia.dismiss();
                            String fileName = "knowction_Official_v" + versionInfo.get("versionName") + ".apk";
                            String url = "https://downloads.app.example/" + fileName;

                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                            DownloadManager manager = (DownloadManager) MainV2Activity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                            manager.enqueue(request);
                        }
                    });
                }
            }

            @Override
            public void onError(String msg) {
                Logger.debug("knowction", "check version update fail, error is: " + msg);
            }
        });


    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_main_v2);
        Logger.debug("PL_test", "setUpContentView()");
    }

    @Override
    protected void initViews() {
        Logger.debug("PL_test", "setUpView()");

        // 跳过首次onResume中的刷新
        skipResumeRefresh = true;

        //设置消息未读提醒
        refreshUnreadTip();

        showMyQuestions = PrefUtils.getInt(AppContext.getInstance().getContext(), UserPrefKeys.authLevel, 0) == 0;
        homeFragmentClass = HomeV2Fragment.class;
        myFragmentClass = UserInfoFragment.class;

        findViewById(R.id.layout_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousTapTime = lastTapTime;
                lastTapTime = System.currentTimeMillis();
                //判断双击
                if (lastTapTime - previousTapTime < 300) {
                    lastTapTime = 0;
                    previousTapTime = 0;
                    tabClickHandler.removeMessages(1);
                    //双击，直接触发
                    tabClickHandler.sendEmptyMessage(2);
                } else {
                    tabClickHandler.sendEmptyMessageDelayed(1, 310);
                }
            }
        });

        findViewById(R.id.layout_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraPermissionHelper.requestCameraPermission(MainV2Activity.this);
            }
        });

        findViewById(R.id.layout_my).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectContent(false);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CameraPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    public void startQuestionMain() {
        startActivity(new Intent(this, QuestionMainActivity.class));
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    public void showCameraDenied() {
        Toast.makeText(this, "需要开通系统拍照权限，请到设置中打开权限！", Toast.LENGTH_SHORT).show();
    }

    private void selectContent(boolean isHome) {
        Logger.debug("PL_test", "setSelectContent()");

        //tab状态设置
        homeSelected = isHome;
        findViewById(R.id.layout_home).setSelected(homeSelected);
        findViewById(R.id.layout_my).setSelected(!homeSelected);

        findViewById(R.id.iv_subject).setVisibility(View.GONE);

        //home和个人中心不同标题
        String title = isHome ? (showMyQuestions ? "我的问题" : "问题广场") : "个人中心";
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        findViewById(R.id.iv_subject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubjectClick();
            }
        });

        //显示指定fragment
        Class<? extends Fragment> showFragmentClass;
        if (isHome) {
            showFragmentClass = homeFragmentClass;
        } else {
            showFragmentClass = myFragmentClass;
        }
        showFragment(showFragmentClass);
    }

    private void onSubjectClick() {
    }

    private void showFragment(Class<? extends Fragment> fragmentClass) {
        String fragmentName = fragmentClass.getName();
        Fragment topFragment = getSupportFragmentManager().findFragmentByTag(fragmentName);
        if (topFragment == null) {
            topFragment = Fragment.instantiate(this, fragmentClass.getName());
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Class<? extends Fragment> hideLastFragmentClass;
        if (fragmentClass == homeFragmentClass) {
            hideLastFragmentClass = myFragmentClass;
        } else {
            hideLastFragmentClass = homeFragmentClass;
        }
        Fragment lastFragment = getSupportFragmentManager().findFragmentByTag(hideLastFragmentClass.getName());
        if (lastFragment != null) {
            transaction.hide(lastFragment);
        }

        if (topFragment.isAdded()) {
            //如果fragment存在但是被隐藏，则只需要显示即可
            transaction.show(topFragment);
        } else {
            //如果fragment不存在，则新建fragment并且显示
            transaction.add(R.id.layout_content, topFragment, fragmentName);
            transaction.show(topFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("PL_test", "onResume()");

        boolean isLogin = PrefUtils.getBoolean(AppContext.getInstance().getContext(), "login_state", false);
        boolean attemptFail = PrefUtils.getBoolean(AppContext.getInstance().getContext(), "un_login_state", false);
        if (!isLogin && !logoutInProgress && attemptFail) {
            showForceLogoutDialog();
        }

        if (!skipResumeRefresh) {
            refreshUnreadTip();
        } else {
            // 清除跳过标记
            skipResumeRefresh = false;
        }
    }

    private void refreshUnreadTip() {
        String userId = CommonUtils.getPrefString(AppContext.getInstance().getContext(), UserPrefKeys.userId);
        dataManager.enqueueWithCode(dataManager.createService(MyIssuesApi.class).getUnreadIssuesCount(userId), new ApiClient.CodedCallback<Object>() {
            @Override
            public void onSuccess(HttpResult<Object> httpResult) {
                Object data = httpResult.getData();
                if (data instanceof LinkedTreeMap) {
                    String unreadCount = (String) ((LinkedTreeMap) data).get("count");
                    //如果消息未读大于0，则显示提示小红点信息
                    if (!TextUtils.isEmpty(unreadCount) && !"0".equals(unreadCount)) {
                        findViewById(R.id.tv_unread_msg_tip).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.tv_unread_msg_tip).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {

            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        Logger.debug("PL_test", "setUpData()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getInstance().unregister(forceLogoutReceiver);
        tabClickHandler.removeCallbacksAndMessages(null);
    }

    class ForceLogoutReceiver extends EventSubscriber {

        @Override
        public String getEventName() {
            return "force_logout";
        }

        @Override
        public void onEvent(Event event) {
            if (event != null && !logoutInProgress) {
                showForceLogoutDialog();
            }
        }
    }

    private void showForceLogoutDialog() {
        logoutInProgress = true;
        final CommonAlertDialog dialog = new CommonAlertDialog(this, -1);
        dialog.setTitle(R.string.notice_logout);
        dialog.setContent("您的账号已在其他设备登录，您已被迫下线");
        dialog.setCancelText("退出");
        dialog.setConfirmText("重新登录");
        final Dialog dia = dialog.getDialog();
        dia.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        dialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoLoginScreen();
                dia.dismiss();
            }
        });
        dialog.setOnConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginByToken();
                dia.dismiss();
            }
        });
    }

    private void loginByToken() {
        final String userId = CommonUtils.getPrefString(this, UserPrefKeys.userId);
        final String cid = JPushInterface.getRegistrationID(getApplicationContext());

        final LoginApi loginApi = dataManager.createService(LoginApi.class);
        Call call = loginApi.getToken(userId, PrefUtils.getString(this, UserPrefKeys.userLoginTokenSecret, ""));
        dataManager.enqueue(call, new ApiClient.ResultCallback<String>() {
            @Override
            public void onSuccess(HttpResult<String> httpResult) {
                String token = httpResult.getData();
                Call call = loginApi.login(userId, cid, token);
                dataManager.enqueueWithCode(call, new ApiClient.CodedCallback<Object>() {
                    @Override
                    public void onSuccess(HttpResult<Object> httpResult) {
                        handleLoginResult(httpResult, userId);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        gotoLoginScreen();
                    }
                });
            }

            @Override
            public void onError(String msg) {
                gotoLoginScreen();
            }
        });
    }

    private void gotoLoginScreen() {
        logoutInProgress = false;
        PrefUtils.putBoolean(MainV2Activity.this, "login_state", false);
        finish();
        Intent intent = new Intent(MainV2Activity.this, NewLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void handleLoginResult(HttpResult<Object> httpResult, String userId) {
        Object data = httpResult.getData();
        Logger.debug("mainV2", "loginByToken response received");
        if (data instanceof JsonObject) {
            JsonObject response = (JsonObject) data;
            try {
                JSONObject jsonObject = new JSONObject(response.toString());
                String secret = jsonObject.getString("secret");
                PrefUtils.putString(this,
                        UserPrefKeys.userLoginTokenSecret, secret);
                JPushInterface.setAlias(getApplicationContext(), 1, userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PrefUtils.putBoolean(this, "login_state", true);

        PrefUtils.putBoolean(AppContext.getInstance().getContext(), "un_login_state", false);
        CommonUtils.putPrefString(this, UserPrefKeys.userId, userId);
        logoutInProgress = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
        }
        return false;
    }

    private void handleBackPress() {
        if (!backPressArmed) {
            backPressArmed = true;
            Toast.makeText(this, R.string.back_exit, Toast.LENGTH_SHORT).show();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    backPressArmed = false;
                }
            }, 2000);
        } else {
            this.finish();
            ActivityStackManager.getInstance().finishAll();
        }
    }

    private Handler tabClickHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Logger.debug("首页tab  单击事件===");
                    if (homeSelected) {
                        //当前是首页，点击tab时，通知列表置顶
                        EventBus.getInstance().post(new Event("refresh_main_tab", 0));
                    } else {
                        selectContent(true);
                    }
                    break;
                case 2:
                    Logger.debug("首页tab  双击事件===");
                    //双击首页，首页自动滚动并刷新
                    selectContent(true);
                    EventBus.getInstance().post(new Event("refresh_main_tab", 0));
                    break;
            }
        }
    };

}
