package com.syronor.knowction.module.userInfoNew;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonUtils2;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.TestServer;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.http.UserBean;
import com.syronor.knowction.stubserver.StubServer;
import com.syronor.knowction.stubserver.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The profile jobs against the stub server: the four fields, the one-field editor, the avatar. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    private static int phones;
    private StubServer server;
    private User user;
    private Application app;

    @Before
    public void setUp() {
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        String phone = "1370000" + String.format("%04d", ++phones);
        user = server.user(phone);
        user.nickname = "小明";
        user.description = "这是一段超过十个字的个性签名";
        user.school = "第一中学";
        user.sciences = "2";
        user.isValid = 1;
        CommonUtils2.putPrefString(app, UserPrefKeys.userId, phone);
        PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, user.secret);
    }

    private EditUserInfoActivity openEditor() throws Exception {
        EditUserInfoActivity screen = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
        TestServer.waitFor(() -> "小明".equals(text(screen, R.id.edit_user_nick_name)));
        return screen;
    }

    @Test
    public void fourFieldsAreSavedAndShownAndEmptyOrBadEmailIsRefused() throws Exception {
        user.logo = "https://localhost/old.jpg";
        EditUserInfoActivity screen = openEditor();
        assertEquals("理科", text(screen, R.id.tv_user_sciences));
        EditText input = (EditText) screen.findViewById(R.id.edit_input_content);
        save(screen, R.id.ll_edit_nick, "小红", R.id.edit_user_nick_name);
        // the nickname's cap of 10 no longer cuts the next field's stored text
        screen.findViewById(R.id.ll_edit_des).performClick();
        assertEquals(user.description, input.getText().toString());
        save(screen, R.id.ll_edit_des, "十个字以上的新个性签名写在这里", R.id.edit_user_status_desc);
        save(screen, R.id.ll_edit_school, "第二中学", R.id.tv_user_school);

        screen.findViewById(R.id.ll_edit_email).performClick();
        input.setText(" ");
        screen.findViewById(R.id.tv_text_ok).performClick();
        assertEquals("编辑内容不能为空", input.getError().toString());
        input.setText("abc@");
        screen.findViewById(R.id.tv_text_ok).performClick();
        assertEquals("您的邮箱格式不正确", input.getError().toString());
        save(screen, R.id.ll_edit_email, "xiaohong@school.cn", R.id.edit_user_email);

        assertEquals("小红", user.nickname);
        assertEquals("十个字以上的新个性签名写在这里", user.description);
        assertEquals("第二中学", user.school);
        assertEquals("xiaohong@school.cn", user.email);
        // the app sends an empty logo with each update, which keeps the stored one
        assertEquals("https://localhost/old.jpg", user.logo);
        assertEquals("小红", PrefUtils.getString(app, UserPrefKeys.userNickName, null));
    }

    private void save(EditUserInfoActivity screen, int row, String value, int shownIn) throws Exception {
        screen.findViewById(row).performClick();
        ((EditText) screen.findViewById(R.id.edit_input_content)).setText(value);
        screen.findViewById(R.id.tv_text_ok).performClick();
        TestServer.waitFor(() -> value.equals(text(screen, shownIn)));
    }

    @Test
    public void oneFieldEditorSavesANicknameAndRefusesAnEmptyOne() throws Exception {
        UserBean bean = new UserBean();
        bean.nickname = "小明";
        bean.description = user.description;
        bean.school = user.school;
        bean.email = "";
        Intent start = new Intent(app, UserInfoEditCommonActivity.class)
                .putExtra("info", "小明").putExtra("userInfo", bean).putExtra("infotype", 0);
        UserInfoEditCommonActivity screen = Robolectric.buildActivity(UserInfoEditCommonActivity.class, start).setup().get();
        EditText input = (EditText) screen.findViewById(R.id.edit_user_info);
        assertEquals("(剩余8字)", text(screen, R.id.tv_editing_count_down));
        screen.findViewById(R.id.iv_cancel_edit).performClick();
        screen.findViewById(R.id.tv_auxiliary_tool).performClick();
        assertEquals("昵称不能为空", input.getError().toString());

        input.setText("小刚");
        screen.findViewById(R.id.tv_auxiliary_tool).performClick();
        TestServer.waitFor(screen::isFinishing);
        assertEquals("小刚", user.nickname);
        assertEquals("第一中学", user.school);
        assertEquals("小刚", PrefUtils.getString(app, UserPrefKeys.userNickName, null));
    }

    @Test
    public void avatarFromTheGalleryIsUploadedAndBecomesTheLogo() throws Exception {
        EditUserInfoActivity screen = openEditor();
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.layout_user_avatar).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_avatar_gallery).performClick();

        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Intent crop = shadow.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picture, crop.getData());
        Bitmap cropped = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        TestServer.waitFor(() -> user.logo.startsWith(server.baseUrl() + "file/"));
        byte[] stored = server.file(user.logo);
        assertTrue(stored != null && BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth() == 180);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
