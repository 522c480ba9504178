/*
 * Retrofit interface with one form-encoded PUT that updates a user's security settings, sending
 * username, level and sciences as strings and returning an untyped Object payload.
 */
package com.syronor.knowction;

import com.syronor.knowction.http.bean.HttpResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.PUT;

public interface UserSecurityApi {
    @FormUrlEncoded
    @PUT("system/sys/security/user")
    Call<HttpResult<Object>> updateSecurityUser(@Field("username") String username,
                                                @Field("level") String level,
                                                @Field("sciences") String sciences);
}
