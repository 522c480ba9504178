/*
 * Declares Retrofit endpoints for account balance, handling fees, trading records, the pay
 * password, recharge, verification codes, issue comments, evaluations, a key pair and the
 * knowledge version. Form-encoded POST methods send each argument as a named body field, while the
 * GET methods put the username and page number into the URL path or a query parameter. No method
 * does any work itself: each returns an unexecuted Call whose body Gson converts into an
 * HttpResult. The implementation comes from ApiClient.createService, and the Call is then normally
 * passed to ApiClient.enqueue or enqueueWithCode.
 */
package com.syronor.knowction;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.http.bean.HttpResult;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * These paths have no leading slash, so Retrofit appends them to the full base URL set in
 * ApiClient, path segment included; a leading slash would resolve against the host root instead.
 * Server-side errors are not thrown here but come back as an HttpResult code for ApiClient to
 * interpret.
 */
public interface AccountApi {

    /**
     * 获取我的账户
     *
     * @param username 账号（手机号码或者邮箱）
     */
    @FormUrlEncoded
    @POST("knowledge/account/myAccount")
    Call<HttpResult<Object>> getAccount(@Field("username") String username);

    /**
     * 手续费
     */
    @FormUrlEncoded
    @POST("knowledge/account/myHandCash")
    Call<HttpResult<ArrayList<JsonObject>>> getHandCash(
            @Field("username") String username,
            @Field("page") int page);

    /**
     * 查询交易记录
     */
    @FormUrlEncoded
    @POST("knowledge/account/myTradingRecord")
    Call<HttpResult<ArrayList<JsonObject>>> getTradingRecords(
            @Field("username") String username,
            @Field("page") int page
    );

    /**
     * 设置支付密码
     */
    @FormUrlEncoded
    @POST("knowledge/account/setPayPwd")
    Call<HttpResult<Object>> setPayPassword(@Field("username") String username, @Field("paypwd") String payPwd);


    /**
     * 查询评价信息
     */
    @GET("knowledge/collect/evaluation/{username}")
    Call<HttpResult<JsonObject>> getEvaluation(@Path("username") String username);

    /**
     * 充值
     * @param username 用户名
     * @param tradeNo 外部交易号
     * @param orderNo 交易号
     * @param payType 支付类型
     * @param acount 充值金额
     * @param handTime 充值时间
     */
    @FormUrlEncoded
    @POST("knowledge/account/rechargeAmount")
    Call<HttpResult<Object>> rechargeAmount(@Field("username") String username,
                                             @Field("tradeNo") String tradeNo,
                                             @Field("orderNo") String orderNo,
                                             @Field("payType") int payType,
                                             @Field("acount") double acount,
                                             @Field("handTime") String handTime);


    /**
     * Posts to the same sso/sendCode path as sendSmsCodeStatus and differs only in reading the
     * data as Object rather than Boolean; the argument is named email but is sent as the username
     * field.
     */
    @FormUrlEncoded
    @POST("sso/sendCode")
    Call<HttpResult<Object>> sendSmsCode(@Field("username") String email);

    /**
     * Sends only the code, with no username; when built through ApiClient, the request still
     * carries whatever cookies that client's cookie jar holds, as every request from it does.
     */
    @FormUrlEncoded
    @POST("sso/verifyCode")
    Call<HttpResult<Object>> verifySmsCode(@Field("code") String code);

    /**
     * @param fromuser      评论人
     * @param touser        被评论人
     * @param anonymity     是否匿名
     * @param issueid       问题id
     * @param iswell        是否点赞
     * @param features      特征
     */
    @FormUrlEncoded
    @POST("klabel/evaluate/issuescomment")
    Call<HttpResult<Object>> submitIssueComment(@Field("fromuser") String fromuser,
                                      @Field("touser") String touser,
                                      @Field("anonymity") int anonymity,
                                      @Field("issueid") String issueid,
                                      @Field("iswell") int iswell,
                                      @Field("features") String features);

    /**
     * 给用户发送验证码
     * @param email 用户
     * @return 发送状态
     */
    @FormUrlEncoded
    @POST("sso/sendCode")
    Call<HttpResult<Boolean>> sendSmsCodeStatus(@Field("username") String email);

    /**
     * 密钥对
     */
    @GET("sso/keyPair")
    Call<HttpResult<LinkedTreeMap>> getKeyPair();


    /**
     * 用户收到的评论
     * @param username 用户
     * @param pageno 页数
     */
    @GET("knowledge/collect/evaluation/touser/{username}/{pageno}")
    Call<HttpResult<JsonArray>> getEvaluationsToUser(@Path("username") String username,
                                                                   @Path("pageno") int pageno);


    /**
     * 用户发出的评论
     * @param username 用户
     * @param pageno 页数
     */
    @GET("knowledge/collect/evaluation/fromuser/{username}/{pageno}")
    Call<HttpResult<JsonArray>> getEvaluationsFromUser(@Path("username") String username,
                                                                      @Path("pageno") int pageno);

    /**
     * 获取知识点版本
     */
    @GET("knowledge/version")
    Call<HttpResult<LinkedTreeMap>> getKnowledgeVersion(@Query("versionCode") String versionCode);
}
