/*
 * Retrofit interface for a user's own help requests and the shared issues corner: paged lists,
 * adding an issue to the corner, unread counts, marking an issue read and urging it. Page numbers
 * are plain ints. The two form-encoded PUT methods send issues_id in the body, while
 * updateIssuesRead puts its values in the query string. Payloads range from JsonArray lists to the
 * untyped Object or LinkedTreeMap.
 */
package com.syronor.knowction;

import com.google.gson.JsonArray;
import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.http.bean.HttpResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * 我的求助
 */
public interface MyIssuesApi {
    /**
     * Lists the user's issues filtered by an int status and a page, all sent in the query string;
     * the status value is passed through unchanged.
     */
    @GET("knowledge/myIssues/getMyIssues")
    Call<HttpResult<JsonArray>> getMyIssues(@Query("username") String username,
                                                          @Query("status") int status,
                                                          @Query("page") int page);

    /**
     * Same query shape as getMyIssues but under knowledge/myJournals, unlike
     * JournalApi.getMyJournal, which posts username and page as form fields to knowledge/journals.
     */
    @GET("knowledge/myJournals/getMyJournals")
    Call<HttpResult<JsonArray>> getMyJournals(@Query("username") String username,
                                                            @Query("status") int status,
                                                            @Query("page") int page);

    /**
     * 问题查看角
     * @param page 页数
     */
    @FormUrlEncoded
    @POST("knowledge/issuesCorner/queryIssuesCorner")
    Call<HttpResult<LinkedTreeMap>> queryIssuesCorner(@Field("page") int page);

    /**
     * 我的问题查看角
     */
    @GET("knowledge/myIssues/queryIssuesCorner")
    Call<HttpResult<JsonArray>> queryMyIssuesCorner(@Query("page") int page);

    /**
     * 加入问题查看角
     * @param issues_id 问题id
     */
    @FormUrlEncoded
    @PUT("knowledge/issuesCorner/putIssuesCorner")
    Call<HttpResult<Object>> putIssuesCorner(@Field("issues_id") String issues_id);

    /**
     * 查看未读数量
     * @param username 用户
     */
    @GET("knowledge/myIssues/getUnreadCount")
    Call<HttpResult<Object>> getUnreadIssuesCount(@Query("username") String username);

    /**
     * 更新问题为已读
     * @param username 用户
     * @param issues_id 问题id
     */
    @PUT("knowledge/myIssues/updateIssuesRead")
    Call<HttpResult<Boolean>> updateIssuesRead(@Query("username") String username,
                                          @Query("issues_id") String issues_id);


    /**
     * 加急问题
     */
    @FormUrlEncoded
    @PUT("knowledge/myIssues/urgentIssues")
    Call<HttpResult<Object>> urgentIssues(@Field("issues_id") String issues_id);

}
