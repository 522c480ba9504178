package com.syronor.knowction;

import com.google.gson.JsonObject;
import com.syronor.knowction.http.bean.HttpResult;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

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

}
