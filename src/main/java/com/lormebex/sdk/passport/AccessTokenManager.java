/*
 * Holds the current Facebook and Google tokens in memory, one slot each, backed by
 * AccessTokenCache. saveToken updates a slot and the cache together. restoreToken and restoreAll
 * refill slots from the cache without writing back. Saving an EmptyAccessToken signs that provider
 * out: the slot becomes null, its cache entry is removed and Facebook cookies are cleared.
 */
package com.lormebex.sdk.passport;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.web.CookiesUtility;

public final class AccessTokenManager {
    static final String TAG = "AccessTokenManager";
    /**
     * Double-checked locking in getInstance relies on volatile so other threads see a fully built
     * instance without taking the lock.
     */
    private static volatile AccessTokenManager instance;

    private FBAccessToken fbToken;
    private GoogleAccessToken googleToken;

    private final AccessTokenCache accessTokenCache;

    AccessTokenManager(AccessTokenCache accessTokenCache) {
        Validate.notNull(accessTokenCache, "accessTokenCache");

        this.accessTokenCache = accessTokenCache;
    }

    public static AccessTokenManager getInstance() {
        if (instance == null) {
            synchronized (AccessTokenManager.class) {
                if (instance == null) {
                    AccessTokenCache accessTokenCache = new AccessTokenCache();
                    instance = new AccessTokenManager(accessTokenCache);
                }
            }
        }

        return instance;
    }

    public FBAccessToken getFbToken() {
        return fbToken;
    }

    public GoogleAccessToken getGoogleToken() {
        return googleToken;
    }

    public boolean restoreToken(AccessToken.TokenType type) {
        AccessToken accessToken = accessTokenCache.get(type);
        if (accessToken != null){
            storeToken(accessToken, false);
            return true;
        }

        return false;
    }

    public boolean restoreAll(){
        // Uses the non-short-circuit `|` so both types are always restored. For example, no FB
        // entry and a Google entry gives false | true = true.
        return restoreToken(AccessToken.TokenType.FB_TOKEN) | restoreToken(AccessToken.TokenType.GOOGLE_TOKEN);
    }

    public void saveToken(AccessToken accessToken){
        storeToken(accessToken, true);
    }

    private void storeToken(AccessToken accessToken, boolean cacheToken) {
        boolean isEmptyToken = accessToken instanceof EmptyAccessToken;
        // A non-empty token must be of its origin's class, or the cast throws ClassCastException.
        if (accessToken.origin == AccessToken.TokenType.FB_TOKEN) {
            this.fbToken = isEmptyToken ? null : (FBAccessToken) accessToken;
        } else {
            this.googleToken = isEmptyToken ? null : (GoogleAccessToken) accessToken;
        }

        if (cacheToken) {
            if (isEmptyToken) {
                accessTokenCache.remove(accessToken.origin);
                // Runs for an empty token of either origin.
                CookiesUtility.clearFacebookCookies(GumpSDK.getApplicationContext());
            } else {
                accessTokenCache.put(accessToken);
            }
        }
    }
}
