/*
 * Exchanges a token for an SDK session by posting it to the backend on NetworkTask's thread pool.
 * On success it records the login type and user name in GumpPreference, sets GumpSDK.payExtra,
 * notifies GumpSDK.loginStateListener and reports 0 to the Callback. Any failure calls logout,
 * which clears the stored token and cookies, and reports -1. login ignores a new call while the
 * previous task is RUNNING, so only one exchange per GoogleLogin is in flight.
 */
package com.lormebex.sdk.passport.google;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lormebex.sdk.ApiConfig;
import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetworkTask;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bean.LoginInfo;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.HttpRequest;
import com.lormebex.sdk.parser.LoginParser;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.EmptyAccessToken;
import com.lormebex.sdk.web.CookiesUtility;

import org.json.JSONObject;

public class GoogleLogin {
	private static final String LOG_TAG = "GoogleLoginHandler";
	/**
	 * Holds the last started task; it is replaced once that task is no longer RUNNING.
	 */
	private GoogleLoginTask currentTask = null;
	private Activity activity;
	public GoogleLogin(Activity activity) {
		this.activity = activity;
	}
   
	/**
	 * 使用Google token登录
	 * @param token Google token
	 * @param listener 登录结果回调
	 */
	public void login(String token, Callback listener) {
		if (currentTask != null
				&& currentTask.getStatus() == AsyncTask.Status.RUNNING) {
			Logger.debug(LOG_TAG, "Google login result is being uploaded,the task is duplicated.");
			return;
		}
		currentTask = new GoogleLoginTask(activity, token,listener);
		currentTask.executeOnExecutor(NetworkTask.threadPool);
	}

	public class GoogleLoginTask extends NetworkTask<ApiResponse> {

		private String token;
		private Activity activity;
		private Callback callback;

		public GoogleLoginTask(Activity activity, String token, Callback listener) {
			super(activity, false);
			this.token = token;
			this.activity = activity;
			this.callback = listener;
		}

		protected void handleResponse(ApiResponse value) {

			// A null response, which includes the empty device id case, or a LoginParser result of
			// null falls through to the logout path.
			if (value != null) {
				Logger.error(LOG_TAG, "/facebook/loginsdk.do response:" + value.getBody());
				final LoginInfo loginInfo = LoginParser.parse((JSONObject)value.getData());
				if (loginInfo != null) {// 字段解析成功，登录成功
					// Both the current and last login type are set to the Google account type
					// before listeners run.
					GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
					GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
					GumpPreference.getInstance(activity).setQuickUname(
							loginInfo.userName);
					GumpSDK.payExtra = loginInfo.uid;
					if (GumpSDK.loginStateListener != null) {
						GumpUser user=new GumpUser();
						user.setAccountType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
						user.setSessionKey(loginInfo.sessionKey);
						user.setUid(loginInfo.uid);
						GumpSDK.loginStateListener.onLoginSuccess(user);
					}
					Logger.debug(LOG_TAG,"activity is "+(activity == null ? "" : "not ")+"null");
					if (callback != null) {
						callback.onResult(0);
					}
					return;
				}
			}
			// Failure path: the stored token and cookies are cleared before the callback sees -1.
			logout(activity);
			if(callback!=null){
				callback.onResult(-1);
			}
			super.onPostExecute(value);
		}

		protected ApiResponse requestToken(Void... voids) {
			HttpRequest httpRequest = DefaultRestClient.createDefaultClient();
			String deviceId = DeviceUtils.getDeviceId(activity);
			Logger.debug(LOG_TAG, "deviceId:" + deviceId);
			// Without a device id no request is sent, and null is returned so handleResponse
			// treats it as a failure.
			if (TextUtils.isEmpty(deviceId)) {
				return null;
			} else {
				// Posts the device id, app id, app key, token and "from=android" to the
				// check-login endpoint.
				return httpRequest
						.post("/google/clientChecklogin.do")
						.param(ApiConfig.ParamKeys.deviceIdParam, deviceId)
						.param(ApiConfig.ParamKeys.appIdParam, GumpSDK.appId)
						.param(ApiConfig.ParamKeys.appKeyParam, GumpSDK.appKey)
						.param("token", token)
						.param("from", "android")
						.execute();
			}
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			// Runs on the main thread after doInBackground and routes the result into
			// handleResponse.
			handleResponse(result);
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			return requestToken(params);
		}

	}
	/**
	 * 退出Google登录，清除token和cookies
	 * @param activity 
	 */
	public static void logout(Activity activity) {
		// Replaces the current token with an empty Google token. activity must be non-null because
		// its application context is read.
		GoogleAccessToken.setCurrentAccessToken(new EmptyAccessToken(AccessToken.TokenType.GOOGLE_TOKEN));
		CookiesUtility.clearGoogleCookies(activity.getApplicationContext());
	}
	/**
	 * 登陆结果回调接口
	 *
	 */
	public interface Callback {
		/**
		 * This code passes 0 on success and -1 on failure.
		 */
		void onResult(int status);
	}
}
