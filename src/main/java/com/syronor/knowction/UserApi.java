package com.syronor.knowction;

import com.syronor.knowction.http.bean.HttpResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface UserApi {

    @GET("klabel/evaluate/feature")
    Call<HttpResult<JsonData>> getFeature();

    /**
     * 获取用户信息
     */
    @GET("system/sys/security/user/username/{username}")
    Call<HttpResult<IssueResponse>> getUserByUsername(@Path("username") String username);


    /**
     * 更新用户的头像
     */
    @PUT("system/sys/security/user")
    @FormUrlEncoded
    Call<HttpResult<Object>> updateUserLogo(@Field("username") String username, @Field("logo") String logo);

    @PUT("system/sys/security/user")
    @FormUrlEncoded
    Call<HttpResult<Object>> updateUser(@Field("username") String username, @Field("nickname") String nickname,
                                        @Field("description") String description, @Field("logo") String logo, @Field("email") String email,
                                        @Field("school") String school);
}
