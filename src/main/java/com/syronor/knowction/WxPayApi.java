/*
 * Retrofit interface with two form-encoded POST calls that return HttpResult. getWxPayParameter
 * sends its money argument in field acount as a String, while wechatCash sends acount as a double
 * with paypwd and auth_code.
 */
package com.syronor.knowction;

import com.google.gson.JsonObject;
import com.syronor.knowction.http.bean.HttpResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface WxPayApi {

    /**
     * 获取支付签名参数
     */
    @FormUrlEncoded
    @POST("knowledge/wxPay/wxPayParameter")
    Call<HttpResult<JsonObject>> getWxPayParameter(@Field("acount") String money);


    /**
     * 提现接口
     */
    @FormUrlEncoded
    @POST("knowledge/wxPay/wechatCash")
    Call<HttpResult<Object>> wechatCash(@Field("paypwd") String paypwd, @Field("auth_code") String auth_code
            , @Field("acount") double acount);

}
