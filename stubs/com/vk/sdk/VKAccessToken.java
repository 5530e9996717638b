/*
 * Stand-in for the VK sign-in SDK (stubs/: not VK's own SDK): the token a VK sign-in gave, kept in
 * the app's preferences until logout.
 */
package com.vk.sdk;

import android.content.SharedPreferences;

public class VKAccessToken {
    public final String accessToken;
    public final String userId;
    /** When it expires, in ms; 0 for never. */
    public final long expiresAt;

    VKAccessToken(String accessToken, String userId, long expiresAt) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.expiresAt = expiresAt;
    }

    public boolean isExpired() {
        return expiresAt != 0 && System.currentTimeMillis() > expiresAt;
    }

    /** The saved token, or null when there is none. */
    public static VKAccessToken currentToken() {
        SharedPreferences prefs = VKSdk.preferences();
        String token = prefs == null ? null : prefs.getString("access_token", null);
        return token == null ? null
                : new VKAccessToken(token, prefs.getString("user_id", ""), prefs.getLong("expires_at", 0));
    }

    void save() {
        VKSdk.preferences().edit().putString("access_token", accessToken).putString("user_id", userId)
                .putLong("expires_at", expiresAt).commit();
    }
}
