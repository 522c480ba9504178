package com.syronor.knowction.module.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.syronor.knowction.Device;
import com.syronor.knowction.R;
import com.syronor.knowction.module.question.presenter.questioner.ReadAnswerActivity;
import com.syronor.knowction.module.userInfoNew.evaluation.EvaluationUserActivity;
import com.syronor.knowction.stubserver.Issue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyQuestionTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    private RecyclerView list() {
        return (RecyclerView) device.find("rv_question_records");
    }

    private String content(int n) {
        RecyclerView.ViewHolder row = list().findViewHolderForAdapterPosition(n);
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.tv_issue_content)).getText().toString();
    }

    @Test
    public void theThreeStateTabsLoadAndAnAcceptedQuestionMovesToClosed() throws Exception {
        String phone = "13800000331";
        device.server.addIssue(phone, "已关闭的问题", 1, null).issuesStatus = 2;
        device.server.addIssue(phone, "已取消的问题", 1, null).issuesStatus = 4;
        device.server.addIssue(phone, "等待抢答的问题", 1, null);
        Issue answered = device.server.addIssue(phone, "有解答的问题", 1, null);
        device.server.addAnswer(answered, "13800000339", "解答");
        device.signIn(phone);
        device.tap("layout_my");
        assertTrue(device.tap("nav_my_question") instanceof MyQuestionActivity);
        device.waitFor(() -> device.find("rv_question_records").isShown() && list().getAdapter().getItemCount() == 2);
        assertEquals("有解答的问题", content(0));

        device.tap("tab_question_closed");
        device.waitFor(() -> list().getAdapter().getItemCount() == 1 && content(0).equals("已关闭的问题"));
        device.tap("tab_question_canceled");
        device.waitFor(() -> list().getAdapter().getItemCount() == 1 && content(0).equals("已取消的问题"));

        device.tap("tab_question_on_doing");
        assertTrue(device.item("rv_question_records", 0) instanceof ReadAnswerActivity);
        device.waitFor(() -> device.find("btn_accept_answer").isShown());
        device.tap("btn_accept_answer");
        device.waitFor(() -> device.top() instanceof EvaluationUserActivity && device.find("btn_evaluate_satisfactory").isShown()
                && ((TextView) device.find("btn_evaluate_satisfactory")).getText().length() > 0);
        device.back();
        device.back();
        device.waitFor(() -> list().getAdapter().getItemCount() == 1 && content(0).equals("等待抢答的问题"));

        device.tap("tab_question_closed");
        device.waitFor(() -> list().getAdapter().getItemCount() == 2 && content(0).equals("有解答的问题"));
    }
}
