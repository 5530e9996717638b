/*
 * Bridges a login web page to the SDK: a WebView exposes this object to JavaScript, and the page
 * calls closeWin when login finishes. The loginType fixed at construction decides whether the
 * token is parsed and saved as the current Facebook or Google token. Login preferences and
 * GumpSDK.payExtra are set, then on the main thread the login listener is told and the hosting
 * activity is closed. getAppId and getDeviceId let the page read values it needs.
 */
package com.lormebex.sdk.web;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.passport.PassportException;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.fb.FBAccessToken;

public class JSPassport {
	
	 private Context context;
	 private int loginType;
	 
	 public JSPassport(Context context, int loginType){
	 this.context = context;
	 this.loginType = loginType;
	 }
	 

	 @JavascriptInterface
	 public void closeWin(final String uid, final String token,
			 final String sessionKey) {
		 // Any other loginType ignores the call and leaves the window open.
		 if(loginType == GumpPreference.ACCOUNT_TYPE_FB){
			 FBLoginWork(uid, token, sessionKey);
		 }else if(loginType == GumpPreference.ACCOUNT_TYPE_GOOGLE){
			 googleLoginWork(uid, token, sessionKey);
		 }
	 }
	 
	private static final String TAG = "JSPassport";

	private void FBLoginWork(final String uid, final String token,
			final String sessionKey) {
		// Preferences and payExtra are written before the token is parsed, so they stay changed
		// even when parsing fails.
		GumpPreference.getInstance(context).setLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
		GumpPreference.getInstance(context).setLastLoginType(GumpPreference.ACCOUNT_TYPE_FB_WEB);
		GumpSDK.payExtra = uid;
		try {
			FBAccessToken accessToken = FBAccessToken
					.createAccessTokenFromString(token);

			// Syncs WebView cookies to storage before the token is saved.
			CookieSyncManager.createInstance(context).sync();
			FBAccessToken.setCurrentAccessToken(accessToken);

			// closewindow
			Handler handler = new Handler(context.getMainLooper());
			// JavaScript interface methods run off the UI thread, so the listener call and finish
			// are posted to the main looper. context must be an Activity for the cast inside run
			// to succeed.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (GumpSDK.loginStateListener != null) {
						GumpUser user = new GumpUser();
						user.setUid(uid);
						user.setSessionKey(sessionKey);
						user.setAccountType(GumpPreference.ACCOUNT_TYPE_FB);
						GumpSDK.loginStateListener.onLoginSuccess(user);
					}
					((Activity) context).finish();
				}
			});

		} catch (PassportException e) {
			e.printStackTrace();
		}
	}

	
	private void googleLoginWork(final String uid, final String googleToken, final String authToken) {
		Logger.error(TAG, "google Token received");
		GumpPreference.getInstance(context).setLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
		GumpPreference.getInstance(context).setLastLoginType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
		GumpSDK.payExtra = uid;
		try {
			GoogleAccessToken accessToken = GoogleAccessToken
					.createFromString(googleToken);

			CookieSyncManager.createInstance(context).sync();
			GoogleAccessToken.setCurrentAccessToken(accessToken);

			// closewindow
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (GumpSDK.loginStateListener != null) {
						GumpUser user = new GumpUser();
						user.setUid(uid);
						// For Google logins, the session key given to the listener is the third
						// argument from the page.
						user.setSessionKey(authToken);
						user.setAccountType(GumpPreference.ACCOUNT_TYPE_GOOGLE);
						GumpSDK.loginStateListener.onLoginSuccess(user);
					}
					((Activity) context).finish();
				}
			});

		} catch (PassportException e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
     public String getAppId() {
         return GumpSDK.appId;
     }
 
     @JavascriptInterface
     public String getDeviceId() {
         return DeviceUtils.getDeviceId(context);
     }

}
