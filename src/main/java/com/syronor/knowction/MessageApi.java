/*
 * Retrofit interface for announcements, activities and system messages. The two version endpoints
 * return a Long in HttpResult. The info and query endpoints return one page of items as a Gson
 * JsonArray, chosen by username and pageNo. The PUT methods mark issues, journals or messages as
 * read, sending every argument as a query parameter and getting a Boolean back.
 */
package com.syronor.knowction;

import com.google.gson.JsonArray;
import com.syronor.knowction.http.bean.HttpResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * 信息接口
 */
public interface MessageApi {

    /**
     * 获取通知公告版本
     */
    @GET("kmessage/announce/version")
    Call<HttpResult<Long>> getAnnounceVersion();

    /**
     * 获取通知公告
     * @param username 用户
     * @param pageNo 页码
     */
    @GET("kmessage/announce/info")
    Call<HttpResult<JsonArray>> getAnnounceInfo(@Query("username") String username,
                                                              @Query("pageNo") int pageNo);

    /**
     * 获取活动数据版本
     */
    @GET("kmessage/activity/version")
    Call<HttpResult<Long>> getActivityVersion();


    /**
     * 获取活动信息
     */
    @GET("kmessage/activity/info")
    Call<HttpResult<JsonArray>> getActivityInfo(@Query("username") String username,
                                               @Query("pageNo") int pageNo);

    /**
     * Calls the same knowledge/myIssues/updateIssuesRead endpoint as MyIssuesApi.updateIssuesRead,
     * with identical query parameters and a Boolean result.
     */
    @PUT("knowledge/myIssues/updateIssuesRead")
    Call<HttpResult<Boolean>> updateIssuesReadStatus(@Query("username") String username,
                                          @Query("issues_id") String issues_id);

    /**
     * Marks one journal as read for a user; like the other PUTs here it sends no body, only query
     * parameters.
     */
    @PUT("knowledge/myIssues/updateJournalsRead")
    Call<HttpResult<Boolean>> updateJournalsRead(@Query("username") String username,
                                      @Query("journals_id") String journals_id);

    /**
     * 查看系统消息
     */
    @GET("kmessage/queryMessage")
    Call<HttpResult<JsonArray>> queryMessages(@Query("username") String username,
                                             @Query("pageNo") int pageNo);

    /**
     * 更新已读信息
     * @param type 信息类型
     */
    @PUT("kmessage/updateRead")
    Call<HttpResult<Boolean>> updateReadStatus(@Query("targetId") String targetId,
                                               @Query("username") String username,
                                               @Query("type") int type);
}
