/*
 * Retrofit interface for help requests: posting a question with text, a picture or both, reading
 * or cancelling it by issues_id, pulling a knowledge label list, and confirming or detailing an
 * answer. Every call returns a Retrofit Call wrapping HttpResult, with a payload typed as Object,
 * Gson JsonObject, JsonArray or LinkedTreeMap. The three add methods share one form-encoded
 * endpoint and differ only in the fields they send. pullKlabel fills its URL path with level first
 * and then science, the reverse of its parameter order.
 */
package com.syronor.knowction;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.http.bean.HttpResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 问题求助接口
 */
public interface IssueApi {

    /**
     * 发布文本问题
     * @param description   求助描述
     * @param price         求助金额
     * @param payway        支付方式
     * @param paypwd        支付密码
     */
    @FormUrlEncoded
    @POST("knowledge/issues/add")
    Call<HttpResult<Object>> addIssue(@Field("description") String description, @Field("price") double price,
                                      @Field("payway") int payway, @Field("paypwd") String paypwd);

    @FormUrlEncoded
    @POST("knowledge/issues/add")
    Call<HttpResult<Object>> addIssueWithFile(@Field("description") String description, @Field("price") double price,
                                      @Field("filepath") String filepath, @Field("picWidth") String picWidth,
                                      @Field("picHeight") String picHeight, @Field("payway") int payway,
                                      @Field("paypwd") String paypwd);

    /**
     * 发布图片求助
     * @param price         求助金额
     * @param filepath      上传的图片文件名
     * @param picWidth      你所上传图片的宽
     * @param picHeight     你所上传图片的高
     * @param payway        支付方式
     * @param paypwd        支付密码
     */
    @FormUrlEncoded
    @POST("knowledge/issues/add")
    Call<HttpResult<Object>> addIssueWithPicture(@Field("price") double price, @Field("filepath") String filepath,
                                      @Field("picWidth") String picWidth, @Field("picHeight") String picHeight,
                                      @Field("payway") int payway, @Field("paypwd") String paypwd);


    /**
     * 根据id查询求助信息
     * @param issuesId 问题id
     */
    @FormUrlEncoded
    @POST("knowledge/issues/getIssuesById")
    Call<HttpResult<JsonObject>> getIssueById(@Field("issues_id") String issuesId);


    /**
     * 取消问题
     */
    @FormUrlEncoded
    @POST("knowledge/issues/cancelIssues")
    Call<HttpResult<Object>> cancelIssue(@Field("issues_id") String issuesId);


    /**
     * 获取知识点清单
     */
    @GET("knowledge/collect/klabel/pull/{level}/{science}")
    Call<HttpResult<JsonArray>> pullKlabel(@Path("science") String science,
                                                         @Path("level") int level);


    /**
     * Sends is_correct as an int for the answer named by the issues_id and journals_id pair. The
     * body is parsed into a raw Gson LinkedTreeMap, so any numbers in it arrive as Double.
     */
    @FormUrlEncoded
    @POST("knowledge/issues/configAnswer")
    Call<HttpResult<LinkedTreeMap>> configAnswer(@Field("issues_id") String issues_id,
                                                 @Field("journals_id") String journals_id,
                                                 @Field("is_correct") int is_correct);

    /**
     * Posts a follow-up for an issue and journal pair with notes, a file name, picture size and
     * length. All of these travel as strings, and only type is numeric. Null fields are left out
     * of the form.
     */
    @FormUrlEncoded
    @POST("knowledge/issues/detailAnswer")
    Call<HttpResult<Object>> detailAnswer(@Field("issues_id") String issues_id,
                                          @Field("journals_id") String journals_id,
                                          @Field("notes") String notes, @Field("filepath") String filepath,
                                          @Field("picWidth") String picWidth, @Field("picHeight") String picHeight,
                                          @Field("length") String length, @Field("type") int type);
}
