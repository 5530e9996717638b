/*
 * Base type for the Facebook and Google tokens. `origin` records which provider a token belongs to
 * and chooses its key in AccessTokenCache, and AccessTokenFactory rebuilds a concrete token from
 * cached JSON.
 */
package com.lormebex.sdk.passport;

import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.fb.FBAccessToken;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccessToken {
    public TokenType origin;//FB token or Google token

    public enum TokenType {
        GOOGLE_TOKEN, FB_TOKEN;

        /**
         * Any value other than FB_TOKEN maps to the Google key.
         */
        public String getCacheKey() {
            if (this == FB_TOKEN) {
                return AccessTokenCache.FB_CACHE_KEY;
            } else {
                return AccessTokenCache.GOOGLE_CACHE_KEY;
            }
        }
    }

    public abstract JSONObject toJSONObject() throws JSONException;

    public static class AccessTokenFactory {
        private JSONObject json;

        public AccessTokenFactory setJson(JSONObject json) {
            this.json = json;
            return this;
        }

        /**
         * setJson must be called first. The token type, not the JSON content, decides which class
         * parses it, so a Google entry built as FB_TOKEN goes to the Facebook parser.
         */
        public AccessToken build(TokenType tokenType) throws JSONException {
            if (tokenType == TokenType.FB_TOKEN) {
                return FBAccessToken.createFromJSONObject(json);
            } else {
                return GoogleAccessToken.createFromJSONObject(json);
            }
        }
    }
}
