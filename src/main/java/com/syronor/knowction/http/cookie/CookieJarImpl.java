/*
 * Adapts SPCookieStore to OkHttp's CookieJar: each response's cookies are merged into the store,
 * and each request is given the stored cookies for its host that are unexpired and match its URL.
 * The jar holds no state besides the store.
 */
package com.syronor.knowction.http.cookie;

import com.syronor.knowction.http.cookie.store.SPCookieStore;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * OkHttp's cookie jar over the persistent store, so the server session survives restarts.
 */
public class CookieJarImpl implements CookieJar {

    private final SPCookieStore cookieStore;

    public CookieJarImpl(SPCookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cookieStore.saveCookies(url, cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return cookieStore.loadCookies(url);
    }
}
