/*
 * Connects Facebook sign-in to the Gump backend. init sets up the Facebook SDK and registers a
 * callback whose successful result starts an upload task. login either reuses an unexpired cached
 * token or opens the Facebook permission prompt. init must run before login or
 * handleActivityResult, since both depend on the callback manager it creates. FBLoginTask posts
 * the token to the backend, then on a parsed user stores login state, calls onLoginSuccess on
 * GumpSDK.c when it is set, and finishes the activity; on failure it logs out of Facebook.
 */
package com.lormebex.sdk.bridge.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bridge.a;
import com.lormebex.sdk.c_2;
import com.lormebex.sdk.d.a.l;
import com.lormebex.sdk.d.a.p;
import com.lormebex.sdk.f.c;
import com.lormebex.sdk.f.d;

import java.util.Arrays;

import org.json.JSONObject;

public class FBLoginBridgeImpl implements a {

    private static final String TAG = "Gump Passport in FBLoginBridgeImpl";

    private CallbackManager callbackManager;

    private Activity currentActivity;

    /**
     * Holds the most recent task so that onSuccess can drop a second Facebook result while an
     * upload is still running.
     */
    private FBLoginTask thirdLoginTask = null;
    /**
     * When true, the next task started without a progress dialog discards its successful result
     * and clears this flag; tasks that show a dialog ignore it.
     */
    private boolean                           interruptAutoLogin = false;

    public void init(final Activity contextActivity) {
        // The application ID is set before sdkInitialize so that initialization uses it.
        FacebookSdk.setApplicationId(GumpSDK.i);
        FacebookSdk.sdkInitialize(contextActivity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Skip if a previous login result is still being uploaded
                        if (thirdLoginTask != null
                                && thirdLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
                            com.lormebex.sdk.f.a.a(TAG, "FB login result is being uploaded,the task is duplicated.");
                            return;
                        }
                        // Prompt results use the activity passed to init, not currentActivity, and
                        // always show the progress dialog.
                        thirdLoginTask = new FBLoginTask(contextActivity, loginResult
                                .getAccessToken().getToken(),true);
                        thirdLoginTask.execute();
                    }

                    @Override
                    public void onCancel() {
                    }


                    @Override
                    public void onError(FacebookException exception) {
                        com.lormebex.sdk.f.a.c(TAG, "Facebook login error:" + exception.getMessage());
                    }
                });
    }
    public void interruptAutoLogin(boolean interrupt) {
        interruptAutoLogin = interrupt;
    }
    /**
     * The cached-token path in login builds its task with currentActivity, so this must be called
     * before login.
     */
    public void refreshContext(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    @Override
    public void login(Fragment fragment, boolean showLoadingDialog) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // With an unexpired token, no prompt is shown and the token is uploaded directly.
        // Otherwise the prompt's result arrives later through onSuccess, once handleActivityResult
        // forwards it.
        if (accessToken != null && !accessToken.isExpired()){
            thirdLoginTask = new FBLoginTask(currentActivity,accessToken.getToken(),showLoadingDialog);
            thirdLoginTask.execute();
        }else{
            LoginManager.getInstance().logInWithReadPermissions(fragment,
                    Arrays.asList("public_profile"));
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whether Facebook consumed the result; without this forwarding the callback
        // registered in init never fires.
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public class FBLoginTask extends AsyncTask<Void, Void, p> {
        private String           token = null;
        private Activity         activity;
        private boolean          showProgress;
        ProgressDialog           progressDialog;

        public FBLoginTask(Activity activity, String token,boolean showProgress) {
            this.token = token;
            this.activity = activity;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A finishing activity gets no dialog, but the task still runs.
            if(activity.isFinishing()){
                return ;
            }

            if (this.showProgress) {
                progressDialog = ProgressDialog.show(this.activity, "", c.a(activity, "loading"));
            }
        }

        @Override
        protected void onPostExecute(p r) {
            // The dialog is dismissed first, so it closes on failure as well as success.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if(r != null) {
                com.lormebex.sdk.f.a.e(TAG, "/facebook/loginsdk.do response:" + r.p());
                com.lormebex.sdk.bean.c userInfo = com.lormebex.sdk.e.a
                        .a((JSONObject) r.a());
                if (userInfo != null) {
                    // For example, login(fragment, false) with interruptAutoLogin set reaches
                    // here: the result is dropped, the flag is reset, and the Facebook session is
                    // kept because this returns before logOut.
                    if(!showProgress && interruptAutoLogin){
                        com.lormebex.sdk.f.a.e(TAG, "FB task interrupt");
                        interruptAutoLogin = false;
                        return;
                    }
                    // The same value 5 is written by both preference setters and used as the
                    // GumpUser account type below.
                    GumpPreference.a(activity).a(5);
                    GumpPreference.a(activity).b(5);
                    GumpPreference.a(activity).b(userInfo.a);
                    GumpSDK.g = userInfo.b;
                    if (GumpSDK.c != null) {
                        GumpUser gumpUser = new GumpUser();
                        gumpUser.setAccountType(5);
                        gumpUser.setSessionKey(userInfo.d);
                        gumpUser.setUid(userInfo.b);
                        GumpSDK.c.onLoginSuccess(gumpUser);
                    }
                    // The activity is finished only after a successful login.
                    if(activity != null) {
                        activity.finish();
                    }
                    return ;
                }
            }

            // Reached when there is no response or the user cannot be parsed. Logging out clears
            // the cached token, so the next login opens the prompt instead of retrying the same
            // token.
            LoginManager.getInstance().logOut();
            super.onPostExecute(r);
        }

        @Override
        protected p doInBackground(Void... params) {
            l mGumpHttpApi = c_2
                    .a(activity);
            String deviceId = d.a(activity);

            // An empty device ID skips the request, and onPostExecute treats the null as a
            // failure.
            if(TextUtils.isEmpty(deviceId)) return null;

            p r = mGumpHttpApi
                    .e("/facebook/loginsdk.do")
                    .a("deviceId", deviceId).a("appId", GumpSDK.e)
                    .a("appkey", GumpSDK.f).a("token", token)
                    .a("isAndroid", 1)
                    .g();
            return r;
        }

    }

    public void logout() {
        // Only the Facebook session is cleared; the values stored in GumpPreference are left as
        // they are.
        LoginManager.getInstance().logOut();
    }
}
