/*
 * Checks that a new-question message parsed by Gson survives a LitePal save and reload with its
 * nested issue intact.
 */
package com.syronor.knowction.module.msgcenter.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewQuestionInfoTest {

    @Test
    public void issueFromTheServerSurvivesTheLocalTable() {
        // LitePal must be set up before save or find.
        LitePal.initialize(RuntimeEnvironment.getApplication());
        String json = "{\"targetId\":\"7\",\"date\":1700000000000,\"title\":\"新问题\","
                + "\"issueInfo\":{\"_id\":\"7\",\"notes\":\"求解方程\",\"price\":5.0,\"issuesStatus\":1}}";
        // _id and notes in the nested object must come back through getIssueId and getDescription,
        // so the server's names have to map onto the stored fields.
        new Gson().fromJson(json, NewQuestionInfo.class).save();

        List<NewQuestionInfo> stored = DataSupport.order("date desc").find(NewQuestionInfo.class);

        assertEquals(1, stored.size());
        assertEquals("7", stored.get(0).getIssueInfo().getIssueId());
        assertEquals("求解方程", stored.get(0).getIssueInfo().getDescription());
        assertEquals(5.0, stored.get(0).getIssueInfo().getPrice(), 0);
    }
}
