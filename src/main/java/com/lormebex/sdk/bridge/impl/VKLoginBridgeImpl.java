/*
 * Signs the player in with VK and turns the VK access token into an SDK account. login reuses a
 * saved, unexpired token or opens the VK sign-in, whose token comes back through
 * handleActivityResult. Either way, upload starts one VKLoginTask, which posts the token together
 * with the device id, app id and key. When an account comes back, the task records VK as the login
 * type, sets GumpSDK.payExtra, tells GumpSDK.loginStateListener and finishes the activity. The
 * interruptAutoLogin flag, shared with the task, lets a caller drop the result of one silent
 * login.
 */
package com.lormebex.sdk.bridge.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.lormebex.sdk.ApiConfig;
import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetworkTask;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bean.LoginInfo;
import com.lormebex.sdk.bridge.VkLoginBridge;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.parser.LoginParser;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;

import org.json.JSONObject;

/**
 * VK sign-in through the VK SDK, loaded by name by PassportManager when VK is enabled. The VK
 * token is posted to /v1/sdk/vk_login.do, which answers with the player's account.
 */
public class VKLoginBridgeImpl implements VkLoginBridge {

    private static final String TAG = "Gump Passport in VKLoginBridgeImpl";

    /**
     * New tasks are built on this activity. refreshContext replaces it, but a task already created
     * keeps the activity it was given.
     */
    private Activity currentActivity;

    /**
     * The last task started; upload keeps it only to tell whether one is still running.
     */
    private VKLoginTask thirdLoginTask = null;
    /**
     * VKLoginTask.onPostExecute reads and clears this flag, and it has effect only on tasks
     * started without progress.
     */
    private boolean interruptAutoLogin = false;

    /**
     * Must run before login() and handleActivityResult(), with the VK app id that init fetched.
     */
    public void init(Activity contextActivity) {
        VKSdk.initialize(contextActivity.getApplicationContext(), GumpSDK.vkId);
        currentActivity = contextActivity;
    }

    public void interruptAutoLogin(boolean interrupt) {
        interruptAutoLogin = interrupt;
    }

    public void refreshContext(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    @Override
    public void login(Fragment fragment, boolean showLoadingDialog) {
        // With no saved token, or an expired one, VKSdk.login opens the sign-in on the fragment,
        // and the token arrives later through handleActivityResult.
        VKAccessToken accessToken = VKAccessToken.currentToken();
        if (accessToken != null && !accessToken.isExpired()) {
            // A saved, unexpired token skips the VK sign-in.
            upload(accessToken.accessToken, showLoadingDialog);
        } else {
            VKSdk.login(fragment);
        }
    }

    /**
     * The host must forward its activity results here, or the VK sign-in never ends.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whatever VKSdk.onActivityResult reports for this result.
        return VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                // Tokens from the VK sign-in always show the progress dialog and so are never
                // interrupted.
                upload(token.accessToken, true);
            }

            @Override
            public void onError(String error) {
                // An error is only logged: no listener is told and nothing finishes the activity.
                Logger.e(TAG, "VK login error:" + error);
            }
        });
    }

    private void upload(String token, boolean showProgress) {
        // Skip if a previous login result is still being uploaded
        if (thirdLoginTask != null && thirdLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
            Logger.i(TAG, "VK login result is being uploaded,the task is duplicated.");
            return;
        }
        // The task keeps the currentActivity of this moment for its request, its preferences and
        // the final finish.
        thirdLoginTask = new VKLoginTask(currentActivity, token, showProgress);
        thirdLoginTask.executeIfNetOk();
    }

    /**
     * Inner, not static, so onPostExecute can read and clear the enclosing bridge's
     * interruptAutoLogin.
     */
    public class VKLoginTask extends NetworkTask<ApiResponse> {
        private final String token;
        private final Activity activity;
        private final boolean showProgress;

        public VKLoginTask(Activity activity, String token, boolean showProgress) {
            // showProgress goes to the base class and is also kept here, where onPostExecute
            // checks it before applying an interrupt.
            super(activity, showProgress);
            this.token = token;
            this.activity = activity;
            this.showProgress = showProgress;
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            // Sends the same device id, app id and key that the other SDK calls send, plus the VK
            // token and isAndroid set to 1.
            return DefaultRestClient.createDefaultClient().path("/v1/sdk/vk_login.do")
                    .param(ApiConfig.ParamKeys.deviceIdParam, DeviceUtils.getDeviceId(activity))
                    .param(ApiConfig.ParamKeys.appIdParam, GumpSDK.appId)
                    .param(ApiConfig.ParamKeys.appKeyParam, GumpSDK.appKey)
                    .param("token", token)
                    .param("isAndroid", 1)
                    .execute();
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            super.onPostExecute(response);
            // getBody is null when the request failed before any answer came back, and this line
            // then logs null.
            Logger.e(TAG, "/v1/sdk/vk_login.do response:" + response.getBody());
            // LoginParser returns null for a missing, failed or uid-less answer, and that case
            // falls through to the logout below.
            LoginInfo loginInfo = LoginParser.parse((JSONObject) response.getData());
            if (loginInfo != null) {
                // An interrupt only cancels a silent login (no progress dialog), once.
                if (!showProgress && interruptAutoLogin) {
                    Logger.e(TAG, "VK task interrupt");
                    // Cleared here, so interruptAutoLogin(true) drops only one silent result. A
                    // dropped result leaves the activity open and the VK token in place.
                    interruptAutoLogin = false;
                    return;
                }
                // Both the current and the last login type become VK, and the user name is stored
                // as the quick-login name.
                GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_VK);
                GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_VK);
                GumpPreference.getInstance(activity).setQuickUname(loginInfo.userName);
                // Set to the uid whether or not a listener is registered.
                GumpSDK.payExtra = loginInfo.uid;
                if (GumpSDK.loginStateListener != null) {
                    GumpUser user = new GumpUser();
                    user.setAccountType(GumpPreference.ACCOUNT_TYPE_VK);
                    user.setSessionKey(loginInfo.sessionKey);
                    user.setUid(loginInfo.uid);
                    GumpSDK.loginStateListener.onLoginSuccess(user);
                }
                // The listener hears of the login first, and finishing the activity this task was
                // built with then closes the sign-in screen.
                activity.finish();
                return;
            }
            // A refused token is dropped, so the next login asks VK again.
            VKSdk.logout();
        }
    }
}
