/*
 * Exercises the profile screens through Device, which signs users in, taps and finds views by id
 * name, types, and waits against the stub server. Each test seeds the user on the server before
 * signing in, so the first profile fetch shows those values. The tests cover four text fields
 * saved and shown, blank and malformed input refused, the one-field editor started without the
 * profile screen, and an avatar picked from the gallery or the camera that is cropped, uploaded
 * and stored as the logo. Each test has its own Device, which is closed afterwards.
 */
package com.syronor.knowction.module.userInfoNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.syronor.knowction.Device;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.http.UserBean;
import com.syronor.knowction.module.home.MainV2Activity;
import com.syronor.knowction.stubserver.User;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile jobs, each from the "我的" tab against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    /**
     * Longer than ten characters, so any ten-character cap applied to it would show.
     */
    private static final String SIGNATURE = "这是一段超过十个字的个性签名";
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * The fields are set before signIn so the profile fetch returns them. The stored "2" for
     * sciences is expected to show as the label asserted later.
     */
    private User openMyTab(String phone) throws Exception {
        User user = device.server.user(phone);
        user.nickname = "小明";
        user.description = SIGNATURE;
        user.school = "第一中学";
        user.sciences = "2";
        device.signIn(phone);
        device.tap("layout_my");
        return user;
    }

    private String text(String idName) {
        return ((TextView) device.find(idName)).getText().toString();
    }

    /**
     * Opens the row's editor, types, confirms, and waits until the profile shows the new value,
     * which means the update round trip is done.
     */
    private void save(String row, String value, String shownIn) throws Exception {
        device.tap(row);
        device.type("edit_input_content", value);
        device.tap("tv_text_ok");
        device.waitFor(() -> value.equals(text(shownIn)));
    }

    /**
     * Leaves the editor open and returns the error set on the input. If no error is set, toString
     * throws and the test fails.
     */
    private String errorAfterOk(String value) {
        device.type("edit_input_content", value);
        device.tap("tv_text_ok");
        return ((TextView) device.find("edit_input_content")).getError().toString();
    }

    @Test
    public void fourFieldsAreSavedAndShownAndEmptyOrBadEmailIsRefused() throws Exception {
        User user = openMyTab("13700000001");
        // A logo already on the server, used to check that later updates keep it.
        user.logo = "https://localhost/old.jpg";
        synchronized (device.server) {   // the server has not answered yet: a tap on a row opens nothing
            // Both taps must come inside the block to land before the profile has loaded.
            device.tap("user_nick_name");
            device.tap("ll_edit_nick");
        }
        device.waitFor(() -> "小明".equals(text("edit_user_nick_name")));
        // The sciences code from the server is shown as its label.
        assertEquals("理科", text("tv_user_sciences"));
        save("ll_edit_nick", "小红", "edit_user_nick_name");
        // the nickname's cap of 10 no longer cuts the next field's stored text
        device.tap("ll_edit_des");
        assertEquals(SIGNATURE, text("edit_input_content"));
        save("ll_edit_des", "十个字以上的新个性签名写在这里", "edit_user_status_desc");
        save("ll_edit_school", "第二中学", "tv_user_school");
        device.tap("ll_edit_email");
        // A blank entry and a malformed address are both refused, and nothing is saved.
        assertEquals("编辑内容不能为空", errorAfterOk(" "));
        assertEquals("您的邮箱格式不正确", errorAfterOk("abc@"));
        save("ll_edit_email", "xiaohong@school.cn", "edit_user_email");

        assertEquals("小红", user.nickname);
        assertEquals("十个字以上的新个性签名写在这里", user.description);
        assertEquals("第二中学", user.school);
        assertEquals("xiaohong@school.cn", user.email);
        // the app sends an empty logo with each update, which keeps the stored one
        assertEquals("https://localhost/old.jpg", user.logo);
        // Going back shows the tab that opened the profile, now with the saved nickname.
        device.back();
        assertEquals("小红", text("user_nick_name"));
    }

    @Test
    public void oneFieldEditorSavesANicknameAndRefusesAnEmptyOne() throws Exception {
        User user = openMyTab("13700000002");
        UserBean bean = new UserBean();
        bean.nickname = "小明";
        bean.description = SIGNATURE;
        bean.school = "第一中学";
        // These are the extras the editor reads: the current value, the whole profile, and the
        // field type, where 0 is the nickname.
        bean.email = "";
        // nothing in the app starts this screen: it is started as declared, with the extras it reads
        device.top().startActivity(new Intent(device.app, UserInfoEditCommonActivity.class)
                .putExtra("info", "小明").putExtra("userInfo", bean).putExtra("infotype", 0));
        device.settle();
        // Two characters already used against a cap of 10 leaves 8.
        assertEquals("(剩余8字)", text("tv_editing_count_down"));
        // The cancel icon clears the input, so the OK tap that follows finds it empty.
        device.tap("iv_cancel_edit");
        device.tap("tv_auxiliary_tool");
        assertEquals("昵称不能为空", ((TextView) device.find("edit_user_info")).getError().toString());

        device.type("edit_user_info", "小刚");
        device.tap("tv_auxiliary_tool");
        device.waitFor(() -> device.top() instanceof MainV2Activity);
        assertEquals("小刚", user.nickname);
        // Only the nickname changed; the school sent with it is the one in the passed profile.
        assertEquals("第一中学", user.school);
        assertEquals("小刚", PrefUtils.getString(device.app, UserPrefKeys.userNickName, null));

        // started as the shell starts it, for a field with no value yet: no "info", no "userInfo"
        device.start("module.userInfoNew.UserInfoEditCommonActivity", "--ei", "infotype", "3");
        // With no starting value, the whole cap of 30 remains.
        assertEquals("(剩余30字)", text("tv_editing_count_down"));
        device.type("edit_user_info", "第二中学");
        device.tap("tv_auxiliary_tool");
        device.waitFor(() -> "第二中学".equals(user.school));
        // The school update leaves the nickname the earlier step saved.
        assertEquals("小刚", user.nickname);
    }

    @Test
    public void avatarFromTheGalleryOrTheCameraIsUploadedAndBecomesTheLogo() throws Exception {
        User user = openMyTab("13700000003");
        File photo = new File(device.app.getExternalFilesDir(null), "DCIM/me.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 400 by 300 JPEG serves as the picked photo.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        device.tap("user_profile_avatar");
        device.tap("layout_user_avatar");
        // Denying camera permission shows the toast below and opens no picker.
        device.answerPermission(false);   // here a refusal counts as permanent: no rationale is due
        assertTrue(device.toasts.contains("需要开通系统拍照权限，请到设置中打开权限！"));
        device.tap("layout_user_avatar");
        device.answerPermission(true);
        device.tap("tv_avatar_gallery");
        device.pick(photo);   // the gallery
        device.pick(photo);   // the crop screen, 180 x 180

        device.waitFor(() -> user.logo.startsWith(device.server.baseUrl() + "file/"));
        byte[] stored = device.server.file(user.logo);
        // The stored upload decodes at the crop width of 180, not the source's 400.
        assertTrue(stored != null && BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth() == 180);

        String fromGallery = user.logo;
        device.tap("layout_user_avatar");
        device.tap("tv_avatar_camera");
        // Recreating the screen while the camera is in front checks that the later camera and crop
        // results still reach the new instance.
        device.recreate();   // the screen is made again while the camera app is in front
        device.pick(photo);   // the camera
        device.pick(photo);   // the crop screen
        // A different logo URL shows that the camera path uploaded its own file.
        device.waitFor(() -> !user.logo.equals(fromGallery));
    }
}
