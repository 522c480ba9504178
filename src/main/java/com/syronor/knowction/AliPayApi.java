/*
 * Declares the payment endpoints: fetching pay parameters for an amount, confirming a finished
 * payment, withdrawing with the pay password and requesting user authorisation, each returning an
 * unexecuted Call of HttpResult.
 */
package com.syronor.knowction;

import com.syronor.knowction.http.bean.HttpResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The amount is sent as a String in getPayParameter but as a double in withdrawAlipay;
 * getUserAuthority is a POST without form encoding or fields, so its body is empty.
 */
public interface AliPayApi {
    /**
     * 获取支付参数
     * @param acount 支付金额
     */
    @FormUrlEncoded
    @POST("knowledge/aliPay/payParameter")
    Call<HttpResult<String>> getPayParameter(@Field("acount") String acount);

    /**
     * 支付结果确认
     * @param username 用户名
     * @param authCode 支付结果的result值
     */
    @FormUrlEncoded
    @POST("knowledge/aliPay/confirmWXPayOrAliPay")
    Call<HttpResult<Object>> confirmPayment(@Field("username") String username, @Field("auth_code") String authCode);

    /**
     * 提现
     * @param username 用户名(邮箱或者手机号码)
     * @param payPws 支付密码
     * @param acount 提现金额
     */
    @FormUrlEncoded
    @POST("knowledge/aliPay/alipayCash")
    Call<HttpResult<Object>> withdrawAlipay(@Field("username") String username,
                                            @Field("paypwd") String payPws,
                                            @Field("acount") double acount);

    /**
     * 支付授权
     */
    @POST("knowledge/aliPay/userAuthority")
    Call<HttpResult<String>> getUserAuthority();
}
