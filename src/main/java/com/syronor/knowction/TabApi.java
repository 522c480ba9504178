package com.syronor.knowction;

import com.google.gson.JsonArray;
import com.syronor.knowction.http.bean.HttpResult;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * Retrofit endpoints for tabs. Each returns an HttpResult, holding JsonArray for the two GET
 * queries and Object otherwise. The DELETE calls send their arguments as query parameters.
 * addIssuesTab takes tabId as a String, while the others take a long.
 */
public interface TabApi {
    /**
     * 根据相应的页面返回
     */
    @GET("knowledge/tabManage/getTabIssues")
    Call<HttpResult<JsonArray>> getTabIssues(@Query("tabId") long tabId, @Query("page") int pageNum);

    /**
     * 获取用户构建的标签列表
     */
    @GET("knowledge/tabManage/getMyTab")
    Call<HttpResult<JsonArray>> getMyTab(@Query("username") String username);

    /**
     * 删除相应的标签
     */
    @DELETE("knowledge/tabManage/removeTab")
    Call<HttpResult<Object>> removeTab(@Query("username") String username, @Query("tabId") long tabId);

    /**
     * 删除问题标签
     */
    @DELETE("knowledge/tabManage/removeIssuesTab")
    Call<HttpResult<Object>> removeIssuesTab(@Query("username") String username, @Query("tabId") long tabId, @Query("issuesId") String issuesId);

    /**
     * 添加用户标签
     */
    @PUT("knowledge/tabManage/addTab")
    @FormUrlEncoded
    Call<HttpResult<Object>> addTab(@Field("username") String username, @Field("tabId") long tabId, @Field("tabName") String tabName,
                                    @Field("tabMessage") String tabMessage);

    /**
     * 添加问题标签
     */
    @PUT("knowledge/tabManage/addIssuesTab")
    @FormUrlEncoded
    Call<HttpResult<Object>> addIssuesTab(@Field("tabId") String tabId, @Field("issuesId") String issuesId);

}
