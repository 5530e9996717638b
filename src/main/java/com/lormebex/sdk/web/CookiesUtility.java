/*
 * Expires every cookie that the web view's CookieManager holds for a fixed set of sign-in URLs. It
 * then flushes the cookie store once, after all URLs are done.
 */
package com.lormebex.sdk.web;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Clears the cookies a web sign-in left, so the next sign-in starts anew.
 */
public class CookiesUtility {

    public static void clearFacebookCookies(Context context) {
        clearCookies("https://www.facebook.com", "https://m.facebook.com", "https://facebook.com");
    }

    public static void clearGoogleCookies(Context context) {
        clearCookies("https://accounts.google.com", "https://www.google.com", "https://google.com");
    }

    /**
     * For each URL, each name in the name=value pairs is set again with an empty value and a past
     * expiry, which removes it. A URL with no cookies is skipped. For example, "a=1; b=2" yields
     * the names a and b, with the whitespace trimmed.
     */
    private static void clearCookies(String... urls) {
        CookieManager manager = CookieManager.getInstance();
        for (String url : urls) {
            String cookies = manager.getCookie(url);
            if (cookies == null) {
                continue;
            }
            for (String cookie : cookies.split(";")) {
                String name = cookie.split("=")[0].trim();
                manager.setCookie(url, name + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;");
            }
        }
        manager.flush();
    }
}
