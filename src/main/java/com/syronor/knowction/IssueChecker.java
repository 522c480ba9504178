package com.syronor.knowction;

import com.google.gson.JsonObject;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.question.model.IssueBean;

/**
 * Asks the server whether an issue can still be grabbed: it is available while its status is 0.
 */
public class IssueChecker {

    public interface IssueCallback {
        /** issue is null when it could not be loaded. */
        void onChecked(boolean isIssueAvailable, IssueBean issue);
    }

    public static void checkIssue(String issueId, final IssueCallback callback) {
        ApiClient client = ApiClient.getInstance(AppContext.getInstance().getContext());
        client.enqueue(client.createService(IssueApi.class).getIssueById(issueId), new ApiClient.ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(HttpResult<JsonObject> result) {
                IssueBean issue = IssueParser.parseIssue(result.getData().toString());
                callback.onChecked(issue.getStatus() == 0, issue);
            }

            @Override
            public void onError(String errorMsg) {
                callback.onChecked(false, null);
            }
        });
    }
}
