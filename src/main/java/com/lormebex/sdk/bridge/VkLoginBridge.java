/*
 * init must run first. login then starts a sign-in, and the host forwards activity results to
 * handleActivityResult until that sign-in ends.
 */
package com.lormebex.sdk.bridge;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * The VK sign-in that PassportManager loads by name when VK is enabled.
 */
public interface VkLoginBridge {
    void init(Activity activity);

    /**
     * @param showLoadingDialog false for an auto-login, which may be interrupted
     */
    void login(Fragment fragment, boolean showLoadingDialog);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Passing true makes the result of the next silent login be dropped, once.
     */
    void interruptAutoLogin(boolean interrupt);

    void refreshContext(Activity activity);
}
