/*
 * Shows the signed-in user's profile and lets them edit the nickname, email, signature or school
 * through one shared bottom input panel, and replace the avatar by camera or gallery followed by a
 * crop. On each resume loadUserInfo fetches the profile, and showUserInfo fills the views and
 * keeps the bean in userBean. A row click sets editType and opens the panel through
 * showEditDialog. The OK button then runs saveUserInfo, which sends all four fields and reloads on
 * success. The avatar path runs through the permission dispatcher, showAvatarPicker, request 1 or
 * 2, cropImage as request 3, and finally handleCropResult. editType, maxLength and
 * inputMethodManager carry state between the panel's open, type and close steps.
 */
package com.syronor.knowction.module.userInfoNew;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.syronor.knowction.AvatarSourceDialog;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.EditUserInfoPermissionsDispatcher;
import com.syronor.knowction.Logger;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.ToastUtil;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.UserService;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.UserBean;
import com.syronor.knowction.widget.RoundImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.RuntimePermissions;

/**
 * Permission-gated methods below are reached through EditUserInfoPermissionsDispatcher, which also
 * receives the permission results, rather than being called directly.
 */
@RuntimePermissions
public class EditUserInfoActivity extends BaseActivity implements View.OnClickListener {
    private TextView nicknameView;
    private TextView statusDescView;
    private TextView emailView;
    private TextView schoolView;
    private RoundImageView avatarView;
    /**
     * The current* values mirror the last loaded profile, and the new* values hold the full set of
     * four fields sent by the next update.
     */
    private String currentNickname, newNickname;
    private String currentEmail, newEmail;
    private String currentDescription, newDescription;
    private String currentSchool, newSchool;
    private LinearLayout bottomLayout;
    /**
     * Doubles as the open-panel flag: it is non-null only while the panel is open with the
     * keyboard shown, and cancel or a successful save reset it to null.
     */
    private InputMethodManager inputMethodManager;
    /**
     * 0 nickname, 1 email, 2 description, 3 school; set in onClick before the panel opens and read
     * again by saveUserInfo and its success callback.
     */
    private int editType;
    private TextView titleView;
    private TextView descView;
    private EditText contentInput;
    private TextView countView;
    private TextView cancelButton;
    /**
     * Cap for the field being edited: 10 for the nickname and 30 for the others, set by
     * showEditDialog and read by the text watcher.
     */
    private int maxLength=30;
    private TextView okButton;
    private ToastUtil toastHelper;
    /**
     * Null until the first fetch succeeds; while null, the edit rows do nothing and the panel
     * cannot open.
     */
    private UserBean userBean;

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_user_info_editing_new,R.drawable.icon_common_back, R.string.title_profile_edit_info, -1);
    }

    @Override
    protected void initViews() {
        toastHelper=ToastUtil.getInstance();
        nicknameView = (TextView) findViewById(R.id.edit_user_nick_name);
        statusDescView = (TextView) findViewById(R.id.edit_user_status_desc);
        emailView = (TextView) findViewById(R.id.edit_user_email);
        avatarView = (RoundImageView) findViewById(R.id.user_profile_avatar);

        bottomLayout= (LinearLayout) findViewById(R.id.bottom_layout_edit);
        titleView= (TextView) findViewById(R.id.tv_edit_title);
        descView= (TextView) findViewById(R.id.tv_edit_des);
        countView= (TextView) findViewById(R.id.tv_text_count);
        cancelButton= (TextView) findViewById(R.id.tv_text_cancle);
        okButton= (TextView) findViewById(R.id.tv_text_ok);
        contentInput= (EditText) findViewById(R.id.edit_input_content);

        RelativeLayout nickLayout = (RelativeLayout) findViewById(R.id.ll_edit_nick);
        RelativeLayout emailLayout = (RelativeLayout) findViewById(R.id.ll_edit_email);
        LinearLayout descLayout = (LinearLayout) findViewById(R.id.ll_edit_des);

        schoolView= (TextView) findViewById(R.id.tv_user_school);
        RelativeLayout schoolLayout = (RelativeLayout) findViewById(R.id.ll_edit_school);
        TextView toolView= (TextView) findViewById(R.id.tv_auxiliary_tool);



        nickLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        descLayout.setOnClickListener(this);
        schoolLayout.setOnClickListener(this);
        toolView.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // Going through the dispatcher means showAvatarPicker runs only once camera and storage
        // permissions are granted.
        findViewById(R.id.layout_user_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //权限处理
                EditUserInfoPermissionsDispatcher.
                        showAvatarPickerWithCheck(EditUserInfoActivity.this);
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Restoring the capture file lets a camera result arriving after the activity was
        // recreated still find the photo.
        if (savedInstanceState != null) {
            captureFile = (File) savedInstanceState.getSerializable("captureFile");
        }
        // With no stored avatar path, the null URL leaves the placeholder drawable showing.
        String userAvatarUrl = PrefUtils.getString(this, UserPrefKeys.userAvatarAddr, null);
        Glide.with(EditUserInfoActivity.this)
                .load(userAvatarUrl).placeholder(R.drawable.user_photo).into(avatarView);
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example with maxLength 30 and 5 characters typed: the counter shows 30-(5+1)=24.
                int len=s.length();
                if (len>0) {
                    // At the cap, a toast is shown instead of updating the counter; the
                    // LengthFilter from showEditDialog stops further input.
                    if (len==maxLength) {
                        CommonUtils.showToast(EditUserInfoActivity.this,"输入文字不能超过"+maxLength+"字");
                    } else
                    countView.setText(EditUserInfoActivity.this.getString(R.string.text_editing_count_down,maxLength-(len+1)));
                }else if (len==0){
                    // An emptied field shows the full cap again.
                    countView.setText(EditUserInfoActivity.this.getString(R.string.text_editing_count_down,maxLength));
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentNickname = CommonUtils.getPrefString(this, UserPrefKeys.userId);
        // Refetching on every resume makes the views and userBean reflect changes made elsewhere.
        loadUserInfo();
    }

    private void loadUserInfo() {
        UserService.getInstance().fetchUserInfo(new UserService.UserCallback() {
            @Override
            public void onSuccess(UserBean bean) {
                // A null bean or an error leaves the views and userBean as they were.
                if (bean != null) {
                        showUserInfo(bean);
                        userBean=bean;
                }

            }

            @Override
            public void onError(String msg) {
            }
        });
    }

    private void showUserInfo(UserBean bean) {
        int level=bean.level;
        String sciences=bean.sciences;
        TextView roleView= (TextView) findViewById(R.id.tv_user_role);
        TextView sciencesView= (TextView) findViewById(R.id.tv_user_sciences);
        // Level 0 picks one role label; any other level picks the second.
        if (level==0) {
            roleView.setText("高中生");
        } else roleView.setText("大学生");

        // Codes "1" and "3" share one label and "2" and "4" share the other; any other value
        // leaves the layout's text.
        if ("1".equals(sciences) || "3".equals(sciences)) {
            sciencesView.setText("文科");
        } else if ("2".equals(sciences) || "4".equals(sciences)) {
            sciencesView.setText("理科");
        }
        nicknameView.setText(bean.nickname);
        statusDescView.setText(bean.description);
        emailView.setText(bean.email);
        // An empty school keeps whatever text the layout already shows.
        if (!TextUtils.isEmpty(bean.school)) {
            schoolView.setText(bean.school);
        }
        currentNickname=bean.nickname;
        currentDescription=bean.description;
        currentEmail=bean.email;
        currentSchool=bean.school;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Forwarding lets the dispatcher call showAvatarPicker on grant or showPermissionDeniedTip
        // on a permanent denial.
        EditUserInfoPermissionsDispatcher.onRequestPermissionsResult(this,requestCode,grantResults);
    }

    /**
     * Kept in a field, and in the saved state while the camera app is in front, because the camera
     * result carries no file; request 1 rebuilds the Uri from it.
     */
    private File captureFile;//拍摄的照片文件

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("captureFile", captureFile);
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void showAvatarPicker() {//拍照权限
        //权限可用时逻辑处理
        AvatarSourceDialog dialog = new AvatarSourceDialog(this);
        dialog.init();
        dialog.setAvatarSourceListener(new AvatarSourceDialog.AvatarSourceListener() {
            @Override
            public void onGalleryClick() {
                //从相册中选取
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 2 is handled as the gallery branch in onActivityResult.
                startActivityForResult(intent, 2);
            }

            @Override
            public void onCameraClick() {
                //拍照
                captureFile = new File(Environment.getExternalStorageDirectory(), createAvatarFileName());
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Uri photoUri = Build.VERSION.SDK_INT>=Build.VERSION_CODES.N?
                        FileProvider.getUriForFile(EditUserInfoActivity.this,
                        "com.syronor.knowction.fileProvider",captureFile)
                        :Uri.fromFile(captureFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
                Logger.debug("UserInfo", captureFile.toString());
                // Request code 1 is handled by rebuilding the same Uri from captureFile.
                startActivityForResult(intent, 1);
            }
        });
        dialog.show();
    }
    /**
     * Runs when the user has ticked "don't ask again", so no system dialog can appear and only a
     * hint is shown.
     */
    @OnNeverAskAgain({Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void showPermissionDeniedTip(){
        //用户勾选了权限库的“不再询问”选项后需要在这里弹出提示框
        Toast.makeText(EditUserInfoActivity.this,"需要开通系统拍照权限，请到设置中打开权限！",Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results skip every branch, including the crop.
        if (resultCode!=RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 1:
                //拍照
                cropImage(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N?
                        FileProvider.getUriForFile(this, "com.syronor.knowction.fileProvider",
                        captureFile) : Uri.fromFile(captureFile));
                break;
            case 2:
                //相册选择
                if (data == null) {
                    break;
                }
                cropImage(data.getData());
                break;
            case 3:
                //裁切结果在intent中
                if (data == null) {
                    break;
                }

                // Only a non-null result intent reaches the crop handler.
                handleCropResult(data);
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void cropImage(Uri picUri) {
        // Asks the system crop activity for a square 1:1 crop scaled to 180×180. Because
        // return-data is true, the bitmap comes back in the "data" extra rather than as a file.
        // The read-grant flag lets the crop app open content Uris, and the result returns as
        // request 3.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(picUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 180);
        intent.putExtra("outputY", 180);
        intent.putExtra("return-data", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 3);
    }

    private void handleCropResult(Intent data) {
        Bundle extras = data.getExtras();
        // Both the extras and the bitmap may be absent, and either case ends without changing the
        // avatar.
        if (extras == null) {
            return;
        }
        Bitmap bmp = extras.getParcelable("data");
        if (bmp == null) {
            return;
        }
        avatarView.setImageBitmap(bmp);//显示头像
        // Declared as a String, the path is null-checked below; on null the new bitmap is still
        // displayed but neither recorded nor uploaded.
        String filePath = CommonUtils.saveAvatar(bmp,createAvatarFileName());

        if (filePath != null) {
            //记录头像地址
            PrefUtils.putString(this, UserPrefKeys.userAvatarAddr, filePath);
            //保存到服务器
            UserService.getInstance().uploadAvatar(filePath);
        }

        //删除拍摄的头像原文件
        if (captureFile != null && captureFile.exists()) {
            captureFile.delete();
        }
    }
    //创建头像文件名
    private String createAvatarFileName() {
        // The name is "avatar_" plus date and time to the second plus ".jpg", so names are unique
        // only per second.
        Date now = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("'avatar'_yyyyMMdd_HHmmss");
        return format.format(now) + ".jpg";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_edit_nick:
                // editType must be set before the panel opens because saveUserInfo reads it later
                // to decide which field the input replaces.
                editType=0;
                showEditDialog(userBean,0);        //显示弹窗
                break;
            case R.id.ll_edit_school:
                editType=3;
                showEditDialog(userBean,3);
                break;
            case R.id.ll_edit_email:
                editType=1;
                showEditDialog(userBean,1);        //显示弹窗
                break;
            case R.id.ll_edit_des:
                editType=2;
                showEditDialog(userBean,2);        //显示弹窗
                break;
            case R.id.tv_text_cancle:
                // Cancel acts only while the panel is open, hiding the keyboard and panel
                // together.
                if (inputMethodManager!=null) {
                    //隐藏键盘
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
                    bottomLayout.setVisibility(View.GONE);
                    inputMethodManager=null;
                }
                break;
            case R.id.tv_text_ok:
                saveUserInfo(userBean,v);
                break;
            default:break;
        }
    }

    private void showEditDialog(UserBean bean,int type) {
        // Until the user info has loaded there is nothing to prefill or to save with.
        if (bean == null) {
            return;
        }
        bottomLayout.setVisibility(View.VISIBLE);
        contentInput.requestFocus();
        contentInput.setCursorVisible(true);
        // Clearing the field first means the prefill below starts from an empty field.
        contentInput.setText("");
        // The keyboard is toggled only when the panel was closed, since toggling again while it
        // shows would hide it.
        if (inputMethodManager==null) {
            inputMethodManager=(InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // setText runs the installed filters, so the previous field's cap is lifted before the prefill.
        contentInput.setFilters(new InputFilter[0]);
        //按编辑项设置最大长度和提示文字
        switch (type){
            case 0:
                // The nickname gets the shorter cap of 10; the other three fields use 30.
                maxLength=10;
                contentInput.setText(bean.nickname);
                descView.setText("为自己起个好听的名字");
                countView.setText("(剩余10字)");
                titleView.setText("请输入您的昵称");
                break;
            case 1:
                maxLength=30;
                contentInput.setText(bean.email);
                titleView.setText("请输入您的邮箱");
                countView.setText("(剩余30字)");
                descView.setText("填写常用邮箱");
                break;
            case 2:
                maxLength=30;
                contentInput.setText(bean.description);
                descView.setText("设计您的个性签名");
                countView.setText("(剩余30字)");
                titleView.setText("请输入个性签名");
                break;
            case 3:
                maxLength=30;
                contentInput.setText(bean.school);
                descView.setText("填写您的学校全称");
                countView.setText("(剩余30字)");
                titleView.setText("请输入学校全称");
                break;
            default:break;
        }
        // The filter applies only to later edits, so a stored value longer than the cap stays
        // whole until edited.
        contentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    private void saveUserInfo(UserBean bean,final View view) {
        // Trimming makes whitespace-only input count as empty and triggers the error instead of a
        // save.
        String inputText=contentInput.getText().toString().trim();
        if (TextUtils.isEmpty(inputText)) {
            contentInput.setError("编辑内容不能为空");
        }else{
            // Each branch fills all four new* values, taking the edited one from the input and the
            // rest from the loaded bean, because the update call always sends all four.
            if (editType==0) {
                newNickname=inputText;
                newDescription=bean.description;
                newEmail=bean.email;
                newSchool=bean.school;
            }
            if (editType==1) {
                // A malformed email stops here, before the loading dialog is shown.
                if (!TextUtils.isEmpty(inputText) && !CommonUtils.isEmail(inputText)) {
                    contentInput.setError("您的邮箱格式不正确");
                    return;
                }
                newNickname=bean.nickname;
                newDescription=bean.description;
                newEmail=inputText;
                newSchool=bean.school;
            }
            if (editType==2) {
                newNickname=bean.nickname;
                newDescription=inputText;
                newEmail=bean.email;
                newSchool=bean.school;
            }
            if (editType==3) {
                newNickname=bean.nickname;
                newDescription=bean.description;
                newEmail=bean.email;
                newSchool=inputText;
            }
            // Both callbacks dismiss this loading dialog.
            CommonUtils.showLoading(this, R.string.upload_data_processing);
            UserService.getInstance().updateUserInfo("", newNickname, newDescription,
                    newEmail, newSchool, new UserService.UserCallback() {
                @Override
                public void onSuccess(UserBean bean) {
                    CommonUtils.dismissLoading();
                    toastHelper.showToast(getApplicationContext(),"更新信息成功");
                    // Only the nickname is also cached in preferences; the other fields live only
                    // on the server and in the reloaded bean.
                    if (editType==0) {
                        PrefUtils.putString(getApplicationContext(),
                                UserPrefKeys.userNickName, newNickname);        //用户昵称
                    }
                    // The OK button's window token is used to close the keyboard and panel,
                    // mirroring cancel.
                    if (inputMethodManager!=null) {
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
                        bottomLayout.setVisibility(View.GONE);
                        inputMethodManager=null;
                    }
                    // Reloading refreshes both the displayed fields and userBean, so the next edit
                    // starts from saved values.
                    loadUserInfo();

                }

                @Override
                public void onError(String msg) {
                    // On failure the panel stays open with the typed text, so the user can retry.
                    CommonUtils.dismissLoading();
                    CommonUtils.showToast(getApplicationContext(),"更新信息失败");
                }
            });
        }
    }
}
