/*
 * VKLoginBridgeImpl calls onLoginSuccess with a GumpUser built from the parsed login answer.
 */
package com.lormebex.sdk.callback;

import com.lormebex.sdk.bean.GumpUser;

/**
 * Told when the player logs in, logs out or leaves the sign-in screen.
 */
public interface LoginStateListener {
    void onLoginSuccess(GumpUser user);

    void onLogout();

    void onLoginCanceled();
}
