/*
 * Checks that another user's profile shows the nickname, school, asked and answered counts, and
 * evaluation tags pulled from the stub server. One user is signed in; the other is seeded with a
 * nickname, a school, one question of their own, one answer to the signed-in user's question, and
 * two evaluations with tag keys. The screen is opened for the other user by the "simpleUserName"
 * extra. The test waits until the tag layout has children, then reads the counts and tags. The
 * expected labels come from tags counted across evaluations: key "a" in both and key "c" in one.
 */
package com.syronor.knowction.module.userInfoNew;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.TestServer;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.stubserver.Evaluation;
import com.syronor.knowction.stubserver.Issue;
import com.syronor.knowction.stubserver.StubServer;
import com.syronor.knowction.stubserver.User;
import com.syronor.knowction.widget.flowlayout.TagFlowLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtherUserInfoTest {

    @Test
    public void profileShowsNicknameSchoolCountsAndEvaluationTags() throws Exception {
        StubServer server = TestServer.get();
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        CommonUtils.putPrefString(app, UserPrefKeys.userId, "13800000401");
        PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, server.user("13800000401").secret);
        User other = server.user("13800000402");
        other.nickname = "王老师";
        other.school = "北京大学";
        // This question counts toward the asked total.
        server.addIssue("13800000402", "一道题", 1, null);
        Issue answered = server.addIssue("13800000401", "另一道题", 1, null);
        // This answer counts toward the answered total.
        server.addAnswer(answered, "13800000402", "答案");
        server.evaluations().add(new Evaluation("13800000401", "13800000402", answered.id, 1, 0, Arrays.asList("a", "c")));
        // A third user's evaluation also counts toward the tags, raising "a" to 2.
        server.evaluations().add(new Evaluation("13800000403", "13800000402", answered.id, 0, 0, Arrays.asList("a")));

        OtherUserInfoActivity screen = Robolectric.buildActivity(OtherUserInfoActivity.class,
                new Intent(app, OtherUserInfoActivity.class).putExtra("simpleUserName", "13800000402")).setup().get();
        TagFlowLayout tags = (TagFlowLayout) screen.findViewById(R.id.search_page_flowlayout);
        // The tags arrive last, so once they are present the other fields are already filled.
        TestServer.waitFor(() -> tags.getChildCount() > 0);

        assertEquals("王老师", text(screen, R.id.other_info_name));
        assertEquals("北京大学", text(screen, R.id.tv_other_school));
        assertEquals("1", text(screen, R.id.tv_request_account_other));
        assertEquals("1", text(screen, R.id.tv_answer_num_other));
        assertEquals(2, tags.getChildCount());
        // "a", which appears in both evaluations, comes first with 2; "c" follows with 1.
        assertEquals("解答清晰  2", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("耐心细致  1", ((TextView) tags.getChildAt(1)).getText().toString());
        // The empty placeholder is hidden because tags exist.
        assertEquals(View.GONE, screen.findViewById(R.id.no_content).getVisibility());
    }

    private static String text(OtherUserInfoActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
