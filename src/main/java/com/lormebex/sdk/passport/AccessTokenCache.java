/*
 * Keeps at most one serialized token per provider in a private SharedPreferences file, keyed by
 * TokenType.getCacheKey. put stores the toJSONObject output as a string, get reads it back and
 * rebuilds the token through AccessTokenFactory, and remove deletes the entry.
 */
package com.lormebex.sdk.passport;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormebex.sdk.GumpSDK;

import org.json.JSONException;
import org.json.JSONObject;

class AccessTokenCache {
    static final String PREFS_NAME = "com.gump.AccessTokenManager.SharedPreferences";

    static final String FB_CACHE_KEY = "com.gump.fb.AccessTokenManager.CachedAccessToken";
    static final String GOOGLE_CACHE_KEY = "com.gump.google.AccessTokenManager.CachedAccessToken";
    private final SharedPreferences preferences;


    AccessTokenCache(SharedPreferences sharedPreferences) {
        preferences = sharedPreferences;
    }

    /**
     * Needs GumpSDK's application context to be available when called; the package-private
     * constructor accepts any SharedPreferences instead.
     */
    public AccessTokenCache(){
        this(GumpSDK.getApplicationContext().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE));
    }

    public AccessToken get(AccessToken.TokenType type) {
        AccessToken accessToken = null;

        if (contains(type)) {
            accessToken = read(type);
        }

        return accessToken;
    }

    /**
     * Callers must not pass an EmptyAccessToken, since its toJSONObject returns null and the
     * toString call below would then fail; AccessTokenManager calls remove for those. A
     * JSONException leaves any earlier entry untouched.
     */
    public void put(AccessToken accessToken) {
        Validate.notNull(accessToken, "accessToken");
        JSONObject jsonObject = null;
        try {
            jsonObject = accessToken.toJSONObject();
            // apply() writes to disk in the background, but later reads through the same
            // preferences see the new value at once.
            preferences.edit().putString(accessToken.origin.getCacheKey(), jsonObject.toString())
                    .apply();
        } catch (JSONException e) {
            //ignore
        }
    }

    public void remove(AccessToken.TokenType type){
        preferences.edit().remove(type.getCacheKey()).apply();
    }

    private boolean contains(AccessToken.TokenType type){
        return preferences.contains(type.getCacheKey());
    }

    private AccessToken read(AccessToken.TokenType type){
        String cached = preferences.getString(type.getCacheKey(), null);

        // A missing entry and unparseable JSON both give null, so get cannot tell a corrupt entry
        // from an absent one.
        if (cached != null) {
            try {
                JSONObject jsonObject = new JSONObject(cached);
                return new AccessToken.AccessTokenFactory().setJson(jsonObject).build(type);
            } catch (JSONException e) {
                // ignore
            }
        }

        return null;
    }
}
