/*
 * Sign-out marker for one token type; saving it clears that type's token and its cached copy.
 */
package com.lormebex.sdk.passport;

import org.json.JSONObject;

public class EmptyAccessToken extends AccessToken {
    public EmptyAccessToken(TokenType type) {
        this.origin = type;
    }

    @Override
    public JSONObject toJSONObject() {
        return null;
    }
}
