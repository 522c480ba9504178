/*
 * Retrofit interface adding user endpoints to those inherited from UserSecurityApi; each call
 * returns a Call of HttpResult holding JsonArray, JsonObject, Object or String. The form-encoded
 * PUT calls send fields, getUserByUsername puts the username in the path, and upload sends one
 * multipart part.
 */
package com.syronor.knowction;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syronor.knowction.http.bean.HttpResult;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface UserApi extends UserSecurityApi {

    @GET("klabel/evaluate/feature")
    Call<HttpResult<JsonArray>> getFeature();

    /**
     * 获取用户信息
     */
    @GET("system/sys/security/user/username/{username}")
    Call<HttpResult<JsonObject>> getUserByUsername(@Path("username") String username);


    /**
     * 更新用户的头像
     */
    @PUT("system/sys/security/user")
    @FormUrlEncoded
    Call<HttpResult<Object>> updateUserLogo(@Field("username") String username, @Field("logo") String logo);

    /**
     * Uses the same PUT path as updateUserLogo, but sends nickname, description, email and school
     * alongside username and logo.
     */
    @PUT("system/sys/security/user")
    @FormUrlEncoded
    Call<HttpResult<Object>> updateUser(@Field("username") String username, @Field("nickname") String nickname,
                                        @Field("description") String description, @Field("logo") String logo, @Field("email") String email,
                                        @Field("school") String school);

    /**
     * 上传文件，返回保存后文件的地址
     */
    @Multipart
    @POST("file/upload")
    Call<HttpResult<String>> upload(@Part MultipartBody.Part file);
}
