/*
 * Settings screen that sends taps on its rows to other screens and runs an in-app version check.
 * All registered rows share onClick, which switches on the view id. The update row shows a loading
 * indicator and sends the installed version name to the server; depending on the reply's force
 * flag it either builds an update dialog whose confirm button hands an APK download to the system
 * DownloadManager, or shows an up-to-date toast.
 */
package com.syronor.knowction.activity;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.AccountApi;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonAlertDialog;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.Logger;
import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.bean.HttpResult;

public class SettingActivity extends BaseActivity implements View.OnClickListener {


    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_setting, R.drawable.icon_navigation_back, R.string.title_about_mkv, -1);
    }

    @Override
    protected void initViews() {

        findViewById(R.id.setting_account_security).setOnClickListener(this);
        findViewById(R.id.setting_user_guidance).setOnClickListener(this);
        findViewById(R.id.setting_user_agreement).setOnClickListener(this);
        findViewById(R.id.setting_rate_us).setOnClickListener(this);
        findViewById(R.id.setting_update_app).setOnClickListener(this);
        findViewById(R.id.setting_about_mkv).setOnClickListener(this);
        findViewById(R.id.setting_give_score).setOnClickListener(this);
        findViewById(R.id.contact_us).setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle bundle) {

        TextView textView = (TextView) findViewById(R.id.tv_app_curr_version);
        // text_version_name is used as a format string, and the version name read by CommonUtils
        // fills its placeholder.
        textView.setText(String.format(getString(R.string.text_version_name), CommonUtils.getVersionName(this)));

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.setting_user_agreement:
                //捕捉用户协议与隐私权事件，进入用户协议与隐私权界面
                startActivity(new Intent(this, LegalStatementActivity.class));
                break;
            case R.id.setting_user_guidance:
                //捕捉使用指导事件，进入使用指导界面
                startActivity(new Intent(this, UserGuideActivity.class));
                break;
            case R.id.setting_rate_us:
                //进入隐私声明界面
                startActivity(new Intent(this, PrivacyStatementActivity.class));
                break;
            case R.id.setting_give_score:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The market: scheme asks an installed app store to search for this package;
                    // when no app can handle it, startActivity throws ActivityNotFoundException,
                    // which the catch turns into a toast.
                    intent.setData(Uri.parse("market://search?q=" + AppContext.getInstance().getContext().getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
            case R.id.setting_update_app:
                // The indicator is dismissed in both onSuccess and onError, so it is cleared
                // whichever way the request ends.
                CommonUtils.showLoading(this, R.string.text_check_version);

                dataManager.enqueue(dataManager.createService(AccountApi.class).
                        getKnowledgeVersion(CommonUtils.getVersionName(this)), new ApiClient.ResultCallback<LinkedTreeMap>() {
                    @Override
                    public void onSuccess(HttpResult<LinkedTreeMap> result) {

                        Logger.debug("knowction", "baseResp: " + result.getData());

                        LinkedTreeMap info = result.getData();

                        CommonUtils.dismissLoading();
                        // Gson stores untyped JSON numbers in a LinkedTreeMap as Double, hence the
                        // cast; force 1 (1.0) leads to the update dialog, and any other value is
                        // treated as already current. A reply without force makes force null and
                        // the unboxing throws.
                        Double force = (Double)info.get("force");
                        if(force.intValue() == 1) {

                            final CommonAlertDialog updateDialog = new CommonAlertDialog(SettingActivity.this, -1);
                            updateDialog.setTitle(R.string.text_update_version_title);
                            updateDialog.setContent((String)info.get("desc"));
                            updateDialog.setCancelText(R.string.action_cancel);
                            updateDialog.setConfirmText("立即更新");
                            final Dialog dialog = updateDialog.getDialog();
                            updateDialog.setOnCancelClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            updateDialog.setOnConfirmClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                    // The APK name comes from the reply's versionName, so a
                                    // versionName V gives knowction_Official_vV.apk on the fixed
                                    // download host.
                                    String fileName = "knowction_Official_v"+info.get("versionName")+".apk";
                                    String downloadUrl = "https://downloads.example/" + fileName;

                                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                                    // The file is saved in the public Downloads folder, and
                                    // enqueue hands the transfer to the system download service,
                                    // which runs it apart from this activity.
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,fileName);
                                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                    // add a download task
                                    downloadManager.enqueue(request);
                                }
                            });
                        }else{
                            CommonUtils.showToast(SettingActivity.this, "当前已经是最新版本啦！");
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // On failure only the loading indicator is cleared; the user sees no
                        // message.
                        CommonUtils.dismissLoading();
                    }
                });

                break;
            case R.id.setting_about_mkv:
                startActivity(new Intent(this, AboutMKVActivity.class));
                break;
            case R.id.contact_us:
                startActivity(new Intent(getApplicationContext(), ClientServiceActivity.class));
                break;
        }
    }

}
