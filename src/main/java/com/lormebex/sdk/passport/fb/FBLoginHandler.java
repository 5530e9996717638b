/*
 * Sends a Facebook token to the SDK server on a background thread and turns the server's reply
 * into the SDK's logged-in state. login starts one FBLoginTask at a time. The task builds the
 * request in doLogin, then handleResponse runs on the UI thread. On success it records the account
 * in GumpPreference and GumpSDK and notifies the login listener; on failure it logs the user out
 * of Facebook. Either way the caller's LoginCallback receives 0 for success or -1 for failure.
 */
package com.lormebex.sdk.passport.fb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lormebex.sdk.ApiConfig;
import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bean.LoginInfo;
import com.lormebex.sdk.net.http.HttpRequest;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.parser.LoginParser;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.EmptyAccessToken;
import com.lormebex.sdk.web.CookiesUtility;

import org.json.JSONObject;

public class FBLoginHandler {
	
	/**
	 * Holds the last task started, used only to drop a login request while that task is still
	 * running.
	 */
	private FBLoginTask currentTask=null;
	
	public FBLoginHandler(Activity activity) {
		this.activity=activity;
	}
	
	private Activity activity;
	
	public void login(String token, LoginCallback callback) {
		// A task that is PENDING or FINISHED is replaced. Only a RUNNING one turns this call into
		// a no-op, and then the new callback is never invoked.
		if(currentTask!=null && currentTask.getStatus()==AsyncTask.Status.RUNNING) {
			Logger.info(LOG_TAG, "FB login result is being uploaded,the task is duplicated.");
		}else{
			currentTask=new FBLoginTask(activity, token, callback);
			currentTask.execute();
		}
	}
	
	public static void logout(Activity activity) {
		// Stores an empty FB-typed token through AccessTokenManager and clears Facebook cookies,
		// so a later web login does not pick up the old session.
		FBAccessToken.setCurrentAccessToken(new EmptyAccessToken(AccessToken.TokenType.FB_TOKEN));
		CookiesUtility.clearFacebookCookies(activity.getApplicationContext());
	}
	
	public interface LoginCallback {
		public void onResult(int resultCode);
	}
	
	private static final String LOG_TAG="FBLoginHandler";
	
	public class FBLoginTask extends AsyncTask<Void, Void, ApiResponse> {

		private Activity activity;
		private LoginCallback callback;
		private boolean showProgress=false;
		ProgressDialog progressDialog;
		private String token;
		
		public FBLoginTask(Activity activity,String token, LoginCallback callback) {
			this.token=token;
			this.activity=activity;
			this.callback=callback;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog appears only when showProgress is true and the activity is not finishing;
			// handleResponse cancels it.
			if(!activity.isFinishing() && showProgress) {
				progressDialog=ProgressDialog.show(activity, "", ResourceUtils.getString(activity, "loading"));
			}
		}
		
		@Override
		protected ApiResponse doInBackground(Void... args) {
			return doLogin(args);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			handleResponse(result);
		}

		protected void handleResponse(ApiResponse response) {
			if(progressDialog!=null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			// Success needs both a response and a LoginInfo parsed from its data. A null response,
			// including the one doLogin returns when there is no device id, falls through to the
			// failure path.
			if(response!=null) {
				Logger.error(LOG_TAG,"/facebook/loginsdk.do response received");
				LoginInfo loginInfo=LoginParser.parse((JSONObject) response.getData());
				if( loginInfo!=null) {
			    	GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
			    	GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
			    	GumpPreference.getInstance(activity).setQuickUname(loginInfo.userName);
			    	// The uid is kept in the static GumpSDK.payExtra, which is shared across the
			    	// SDK.
			    	GumpSDK.payExtra=loginInfo.uid;
			    	
			    	//通知登录结果
					if(GumpSDK.loginStateListener!=null) {
						GumpUser user= new GumpUser();
						user.setAccountType(GumpPreference.ACCOUNT_TYPE_FB);
						user.setSessionKey(loginInfo.sessionKey);
						user.setUid(loginInfo.uid);
						GumpSDK.loginStateListener.onLoginSuccess(user);
					}
					Logger.info(LOG_TAG, "activity is "  + (activity == null ? "" : "not ") + "null");

					if(callback!=null) callback.onResult(0);
					// Returning here skips the logout below, which runs on every failure.
					return;
				}
			}
			logout(activity);//登录失败时登出fb
			if(callback!=null) callback.onResult(-1);
			super.onPostExecute(response);
		}

		protected ApiResponse doLogin(Void... args) {
			HttpRequest httpRequest = DefaultRestClient.createDefaultClient();
			String deviceId=DeviceUtils.getDeviceId(activity);
			
			// Without a device id no request is sent, and the null result is reported as a failed
			// login.
			if(TextUtils.isEmpty(deviceId)) {
				return null;
			}

			return httpRequest
					.path("/facebook2/checklogin.do")
                    .param(ApiConfig.ParamKeys.deviceIdParam, deviceId)
                    .param(ApiConfig.ParamKeys.appIdParam, GumpSDK.appId)
                    .param(ApiConfig.ParamKeys.appKeyParam, GumpSDK.appKey)
					.param("token",token)
					.param("from","android")
					.execute();
		}
	}
}
