/*
 * Retrofit interface that posts an error message and a secret as query parameters to an absolute
 * URL, which overrides any Retrofit base URL.
 */
package com.syronor.knowction;

import com.syronor.knowction.http.bean.HttpResult;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ErrorReportApi {

    @POST("https://www.console-host.example/console/error")
    Call<HttpResult<Object>> reportError(@Query("secret") String secret,
                                         @Query("msg") String msg);

}
