/*
 * Keeps OkHttp cookies in a private SharedPreferences file, keyed by host, each value being
 * Set-Cookie lines joined by newlines. saveCookies merges incoming cookies into what loadCookies
 * returns; loadCookies parses the lines back, filtering by expiry and URL match. Both are
 * synchronized on the store, so one merge's read and write aren't interleaved with another call.
 */
package com.syronor.knowction.http.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookies per host in SharedPreferences, one Set-Cookie line each. Expired cookies are dropped.
 */
public class SPCookieStore {

    private final SharedPreferences prefs;

    public SPCookieStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("knowction_cookie", Context.MODE_PRIVATE);
    }

    public synchronized void saveCookies(HttpUrl url, List<Cookie> cookies) {
        List<Cookie> kept = new ArrayList<>();
        // A stored cookie is dropped when an incoming one has the same name and path, so the new
        // value wins: a stored sid on / plus an incoming sid on / keeps only the incoming one.
        for (Cookie old : loadCookies(url)) {
            boolean replaced = false;
            for (Cookie cookie : cookies) {
                replaced |= cookie.name().equals(old.name()) && cookie.path().equals(old.path());
            }
            if (!replaced) kept.add(old);
        }
        kept.addAll(cookies);
        List<String> lines = new ArrayList<>();
        for (Cookie cookie : kept) {
            if (cookie.expiresAt() > System.currentTimeMillis()) lines.add(cookie.toString());
        }
        prefs.edit().putString(url.host(), TextUtils.join("\n", lines)).apply();
    }

    public synchronized List<Cookie> loadCookies(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        String saved = prefs.getString(url.host(), "");
        for (String line : TextUtils.split(saved, "\n")) {
            Cookie cookie = Cookie.parse(url, line);
            if (cookie != null && cookie.expiresAt() > System.currentTimeMillis() && cookie.matches(url)) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }
}
