package com.syronor.knowction;

import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.http.bean.HttpResult;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Calls about answer journals. getMyJournal and getMyJournalList post the same fields to the same
 * endpoint and differ only in the expected data: one object or a list. If the declared type does
 * not match the JSON shape, parsing fails, so use the method that matches the reply. The three
 * answer methods also share one endpoint and differ only in whether notes and filepath are sent. A
 * null String field is omitted from the form.
 */
public interface JournalApi {

    /**
     * 放弃回答问题
     * @param journals_id 流水id
     */
    @FormUrlEncoded
    @POST("knowledge/journals/giveUpAnswer")
    Call<HttpResult<Object>> giveUpAnswer(@Field("journals_id") String journals_id);


    /**
     * 我的流水
     * @param username 用户
     * @param page 页数
     */
    @FormUrlEncoded
    @POST("knowledge/journals/getMyJournals")
    Call<HttpResult<JsonObject>> getMyJournal(@Field("username") String username,
                                                                @Field("page") int page);

    /**
     * 我的流水列表
     * @param username 用户
     * @param page 页数
     */
    @FormUrlEncoded
    @POST("knowledge/journals/getMyJournals")
    Call<HttpResult<ArrayList<JsonObject>>> getMyJournalList(@Field("username") String username,
                                                       @Field("page") int page);


    /**
     * @param issues_id 问题id
     */
    @FormUrlEncoded
    @POST("knowledge/journals/firstAnswer")
    Call<HttpResult<JsonObject>> firstAnswer(@Field("issues_id") String issues_id);

    /**
     * 回答
     * @param issues_id  待回答问题id
     * @param journals_id 问题交易流水id
     * @param notes 文本回答
     * @param degree 难度
     */
    @FormUrlEncoded
    @POST("knowledge/journals/answer")
    Call<HttpResult<LinkedTreeMap>> answerJournalWithNotes(@Field("issues_id") String issues_id,
                                                             @Field("journals_id") String journals_id,
                                                             @Field("notes") String notes,
                                                             @Field("degree") String degree);

    /**
     * 回答
     * @param issues_id  待回答问题id
     * @param journals_id 问题交易流水id
     * @param notes 文本回答
     * @param degree 难度
     * @param filepath 图片名称
     */
    @FormUrlEncoded
    @POST("knowledge/journals/answer")
    Call<HttpResult<LinkedTreeMap>> answerJournalWithFile(@Field("issues_id") String issues_id,
                                                           @Field("journals_id") String journals_id,
                                                           @Field("notes") String notes,
                                                           @Field("degree") String degree,
                                                           @Field("filepath") String filepath);

    /**
     * 图片
     * @param issues_id  待回答问题id
     * @param journals_id 问题交易流水id
     * @param degree 难度
     * @param filepath 图片名称
     */
    @FormUrlEncoded
    @POST("knowledge/journals/answer")
    Call<HttpResult<LinkedTreeMap>> answerJournal(@Field("issues_id") String issues_id,
                                                          @Field("journals_id") String journals_id,
                                                          @Field("degree") String degree,
                                                          @Field("filepath") String filepath);

}
