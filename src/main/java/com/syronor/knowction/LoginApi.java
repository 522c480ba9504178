/*
 * Retrofit interface for the sso endpoints: login, logout, fetching a token from a username and
 * secret, checking a verify code, binding an openId to an account, and OAuth2 code exchange. The
 * login, verify and bind calls each send the username together with a registrationid.
 */
package com.syronor.knowction;

import com.google.gson.JsonObject;
import com.syronor.knowction.http.bean.HttpResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface LoginApi {

    /**
     * Sends the token next to username and registrationid; the payload comes back untyped as
     * Object.
     */
    @FormUrlEncoded
    @POST("sso/login")
    Call<HttpResult<Object>> login(@Field("username") String username, @Field("registrationid") String registrationid,
                                   @Field("token") String token);

    @GET("sso/logout")
    Call<HttpResult<Boolean>> logout();

    /**
     * The token comes back as a plain String payload inside HttpResult.
     */
    @FormUrlEncoded
    @POST("sso/gettoken")
    Call<HttpResult<String>> getToken(@Field("username") String username, @Field("secret") String secret);

    @FormUrlEncoded
    @POST("sso/auth")
    Call<HttpResult<Object>> verifyLoginCode(@Field("username") String username, @Field("registrationid") String registrationid,
                                     @Field("verifycode") String verifyCode);

    /**
     * Like verifyLoginCode, but also sends openId and type to bind the account.
     */
    @FormUrlEncoded
    @POST("sso/bind")
    Call<HttpResult<Object>> bindAccount(@Field("username") String username, @Field("registrationid") String registrationid,
                                   @Field("verifycode") String verifyCode, @Field("openId") String openId,
                                         @Field("type") String type);

    /**
     * Exchanges a code and type for an JsonObject. No username is sent.
     */
    @FormUrlEncoded
    @POST("sso/oAuth2")
    Call<HttpResult<JsonObject>> oAuth2Login(@Field("code") String code, @Field("type") String type);


}
