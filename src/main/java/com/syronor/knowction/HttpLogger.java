/*
 * Forwards each line from OkHttp's HttpLoggingInterceptor to Logger.info under the HttpLog tag.
 */
package com.syronor.knowction;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * 日志拦截器
 */

public class HttpLogger implements HttpLoggingInterceptor.Logger {
    @Override
    public void log(String message) {
        Logger.info("HttpLog", message);
    }
}
