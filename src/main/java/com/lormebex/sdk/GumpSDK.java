/*
 * Static entry point of the SDK that keeps app-wide state in public static fields and routes the
 * host app to the login, payment and Google billing screens. init has to run first: it stores
 * appId, appKey and channelId, keeps the application context, starts PushService, restores access
 * tokens and records activation, then fetches the Facebook and VK ids in the background and
 * reports the outcome through InitializeCallback. start, pay, iap and checkRisk all read those
 * static fields, so calling them before init leaves appId and appKey null when they are read. pay
 * and iap park the PurchaseCallback in purchaseCallback, where PaymentActivity picks it up.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.library.image.loader.core.ImageDownloader;
import com.lormebex.sdk.ApiConfig.ParamKeys;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.DefaultInterceptor;
import com.lormebex.sdk.callback.InitializeCallback;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.lormebex.sdk.callback.ResultCallback;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.google.GoogleLogin;

import java.io.File;

import org.json.JSONObject;

/**
 * The GumpSDK class. 
 */
public class GumpSDK {

	private final static String TAG = "GumpSDK";
	
	public static final String VERSION_NAME = "4.2.1";
	
	public static final int VERSION_CODE = 41;
	
	// Platform code
	public static final class CODE {
		public static final int OK = 0;  // Success
		/**
		 * Reported by init whenever the parameter request has no JSON body or its code is anything
		 * other than 100000.
		 */
		public static final int ERR_FETCH_INIT_PARAMS = 130;  // Failed to fetch the init params
		public static final int ERR_LOGIN_FAILED = 100;  // Login failed
		public static final int ERR_LOGIN_CANCELED = 110;  // Login cancelled
	}
	
	/**
	 * Static, so one listener serves the whole process and each call to setUserStateListener
	 * replaces the previous one; logout notifies it.
	 */
	public static LoginStateListener loginStateListener = null;  // login callback
	
	/**
	 * Overwritten by every pay or iap call, and PaymentActivity reads it for cancel, error and
	 * billing results, so only the most recent purchase's callback is told anything.
	 */
	public static PurchaseCallback purchaseCallback = null;  // purchase callback
	
	public static String appId;  // appId
	public static String appKey;  // appKey
	/**
	 * Sent to the payment page as the user id parameter; only the four-argument pay sets it, so
	 * the three-argument pay reuses whatever an earlier call left here.
	 */
	public static String payExtra;  // payExtra
	/**
	 * init overwrites this, and the four-argument init passes 1000 as well, so the value stays
	 * 1000 unless a caller supplies its own channel.
	 */
	public static String channelId = "1000";  // channelId
	/**
	 * FBID and vkId are filled only when init's background request succeeds, and keep their
	 * defaults (null and 0) until then.
	 */
	public static String FBID;  // Facebook app id
	public static int vkId;  // VK app id

	/**
	 * The application context rather than the caller's, so keeping it in a static field does not
	 * hold an Activity alive; it stays null until init runs.
	 */
	private static Context appContext;
	
	/**
	 * SDK initialization, fetching the Facebook and VK ids.
	 * 
	 * @param context Context
	 * @param appId The app id
	 * @param appKey The app key
	 * @param channelId The channel id
	 * @param callback Initialization callback
	 */
	public static void init(final Context context, 
			final String appId, final String appKey, final String channelId, final InitializeCallback callback) {
		Logger.debug(TAG, "GumpSDK "+VERSION_NAME+" initializing...");
		Logger.debug(TAG, "appId="+appId);
		GumpSDK.appId = appId;
		GumpSDK.appKey = appKey;
		GumpSDK.channelId = channelId;
		appContext = context.getApplicationContext();
		// Also persists appId in preferences, separately from the static field.
		GumpPreference.getInstance(context).setAppId(appId);
		// Start push service
		context.startService(new Intent(context, PushService.class));

		// Restore access token
		AccessTokenManager.getInstance().restoreAll();
		// Runs on its own thread and never touches the callback, so a failed activation record
		// cannot change what init reports.
		recordActive(appContext);

		// doInBackground makes the request off the main thread; onPostExecute then runs on the
		// main thread, where the callback is invoked.
		new AsyncTask<Void, Void, ApiResponse>() {
			@Override
			protected ApiResponse doInBackground(Void... arg0) {
				ApiResponse response = DefaultRestClient.createDefaultClient()
						.request("/v1/facebookparam.do")
						.addParam(ParamKeys.appIdParam, appId)
						.addParam(ParamKeys.appKeyParam, appKey)
						.addParam("isAndroid", 1)
						.execute();
				return response;
			}

			@Override
			protected void onPostExecute(ApiResponse response) {
				JSONObject result = (JSONObject)response.getData();
				Logger.info(TAG, "Init sdk result:"+response.getMessage());
				if (result != null) {
					int code = result.optInt(ParamKeys.codeParam);
					// Only code 100000 leads to CODE.OK. Any other code, or a missing one (optInt
					// then returns 0), reports ERR_FETCH_INIT_PARAMS.
					if (code == 100000) {
						JSONObject data = result.optJSONObject("data");
						FBID = data.optString("fbId");
						vkId = data.optInt("vkId");
						if (callback != null) {
							callback.initComplete(CODE.OK);
						}
					} else {
						if (callback != null) {
							callback.initComplete(CODE.ERR_FETCH_INIT_PARAMS);
						}
					}
				} else {
					if (callback != null) {
						callback.initComplete(CODE.ERR_FETCH_INIT_PARAMS);
					}
				}
				super.onPostExecute(response);
			}
		}.execute();
	}

	/**
	 * Convenience overload that fixes the channel to 1000.
	 */
	public static void init(final Context context, final String appId, 
			final String appKey, final InitializeCallback callback) {
		init(context, appId, appKey, "1000", callback);
	}
	
	/**
	 * 
	 * @return The application context
	 */
	public static Context getApplicationContext() {
		return appContext;
	}
	
	/**
	 * Record the activation of this device
	 * @param ctx Context
	 */
	private static void recordActive(final Context ctx) {
		// Fire-and-forget thread aimed at a separate host. The response body is only logged, and
		// nothing waits on it.
		new Thread() {
			public void run() {
				DefaultRestClient client = DefaultRestClient.createClient("http://ad.orbitsdk.example");
				client.addInterceptor(new DefaultInterceptor());
				ApiResponse response = client
						.request("/v1/record_active.do")
						.addParam("timestamp", System.currentTimeMillis())
						.addParam("sdk_app_id", appId)
						.addParam("event", "active")
						.addParam("device_id",
								DeviceUtils.getDeviceId(ctx))
						.addParam("sdk_ver", VERSION_NAME).execute();

				Logger.info("basepay", "/v1/record_active.do," + response.getBody());
			}
		}.start();
	}
	
	/**
	 * Get the version name
	 * <p>
	 * current version is 4.2.1
	 */
	public static String getVersion() {
		return VERSION_NAME;
	}

	// The settings
	private static final SDKSettings settings = new SDKSettings();
	
	/**
	 * Get the settings
	 */
	public static SDKSettings getSettings() {
		return settings;
	}
	
	/**
	 * To set callback which cares about the state of login or logout.
	 */
	public static void setUserStateListener(LoginStateListener loginStateListener) {
		GumpSDK.loginStateListener = loginStateListener;
	}
	
	/**
	 * To open the login and feedback page.
	 * @param activity The activity
	 * @param loginType The login type
	 */
	private static void openContainer(Activity activity, int loginType) {
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtra("action_type", loginType);
		activity.startActivity(intent);
	}
	
	/**
	 * To open the login page.
	 * @param activity The activity
	 */
	public static void start(final Activity activity) {
		// When an exchange is due, launchExchange takes over and decides for itself whether to
		// fall back to the login page, so start returns here.
		if (GumpPreference.getInstance(activity).isExchangeDue()) {
			launchExchange(activity);
			return;
		}
		openContainer(activity, GumpPreference.getInstance(activity).getLoginType());
	}
	
	/**
	* Requests the app exchange recommendation and shows it, else opens the login page
	* @param act
	*/
	private static void launchExchange(final Activity act) {
		// The background step fetches a recommendation and downloads its picture. It returns a
		// pair of local file path and download url, or null, and onPostExecute chooses the screen
		// from that.
		new NetworkTask<String[]>(act) {
			@Override
			protected String[] doInBackground(Void... params) {

				DefaultRestClient client = DefaultRestClient.createClient("http://ad.orbitsdk.example");
				ApiResponse response = client
						.request("/v1/pay/appExchange.do")
						.addParam(ParamKeys.appIdParam, appId)
						.execute();

				try {
					Logger.info("Orbit Exchange", response.getMessage() + "");
					JSONObject jsonObject = (JSONObject)response.getData();
					
					if (jsonObject != null) {
						int code = jsonObject.optInt("code");
						// A non-success code returns null, which onPostExecute turns into the
						// normal login page.
						if (code != 100000) {
							return null;
						}
						
						// Both urls are read from data.app. If data or app is missing, a
						// NullPointerException is thrown, caught below, and treated as no
						// recommendation.
						String downloadUrl = jsonObject.optJSONObject("data").optJSONObject("app").optString("downloadUrl");
						String picUrl = jsonObject.optJSONObject("data").optJSONObject("app").optString("picUrl");
						if (!TextUtils.isEmpty(picUrl)
								&& !TextUtils.isEmpty(downloadUrl)) {
							// The picture is downloaded here on the background thread, so
							// ExchangeWindow receives a local file path instead of an image url.
							File bitmap = ImageDownloader.download(act, picUrl);
							return new String[]{ bitmap.getAbsolutePath(), downloadUrl };
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String[] result) {
				// result[0] is the image file path and result[1] the download url, in the order
				// they were built above.
				if (result != null) {
					// The calling activity is handed over through a static field, since an Intent
					// cannot carry it.
					ExchangeWindow.callerActivity = act;
					Intent intent = new Intent(act, ExchangeWindow.class);
					intent.putExtra("bitmap", result[0]);
					intent.putExtra("downUrl", result[1]);
					act.startActivity(intent);
					
				} else {
					int loginType = GumpPreference.getInstance(act).getLoginType();
					openContainer(act, loginType);
				}
				super.onPostExecute(result);
			}
		}.executeIfNetOk();
	}
	
	/**
	 * Log out
	 * @param activity The Activity to handle logout
	 */
	public static void logout(Activity activity) {
		GumpPreference.getInstance(activity).setLoginType(-1);
		// The provider to sign out is chosen from the last login type, which is read after the
		// current login type has been set to -1.
		if (GumpPreference.getInstance(activity).getLastLoginType() == GumpPreference.ACCOUNT_TYPE_FB_WEB) {  // Facebook
			com.lormebex.sdk.passport.fb.FBLoginHandler.logout(activity);
		} else if(GumpPreference.getInstance(activity).getLastLoginType() == GumpPreference.ACCOUNT_TYPE_GOOGLE) {  // Google
			GoogleLogin.logout(activity);
		}
		// The listener hears onLogout even when the last login was neither Facebook nor Google.
		if (loginStateListener != null) {
			loginStateListener.onLogout();
		}
	}
	
	/**
	 * Take a purchase<p>
	 * 
	 * @param activity
	 * @param purchaseInfo Purchase information
	 * @param payExtra User Id
	 * @param callback Purchase callback
	 */
	public static void pay(Activity activity, Bundle purchaseInfo, String payExtra, PurchaseCallback callback) {
		GumpSDK.payExtra = payExtra;
		pay(activity, purchaseInfo, callback);
	}

	/**
	 * Take a purchase<p>
	 * 
	 * @param activity
	 * @param purchaseInfo Purchase information
	 * @param callback Purchase callback
	 */
	public static void pay(Activity activity, Bundle purchaseInfo, PurchaseCallback callback) {
		GumpSDK.purchaseCallback = callback;
		int loginType = GumpPreference.getInstance(activity).getLoginType();
		
		// With inflateView true, PaymentActivity shows its WebView payment page; the purchase
		// Bundle travels under payInfoParam.
		Intent intent = new Intent(activity,PaymentActivity.class);
		intent.putExtra("inflateView", true);
		intent.putExtra(ParamKeys.payInfoParam, purchaseInfo);
		activity.startActivity(intent);
	}
	
	/**
	 * Google IAP
	 * 
	 * @param activity
	 * @param purchaseInfo Purchase information
	 * @param callback Purchase callback
	 */
	public static void iap(Activity activity, Bundle purchaseInfo, PurchaseCallback callback) {
		GumpSDK.purchaseCallback = callback;
		Intent intent = new Intent(activity,PaymentActivity.class);
		// With inflateView false, PaymentActivity sets no layout and goes straight to Google
		// billing with the same Bundle.
		intent.putExtra("inflateView", false);
		intent.putExtra(ParamKeys.payInfoParam, purchaseInfo);
		activity.startActivity(intent);
	}
	
	/**
	 * Asks the server whether the content may be displayed and reports the answer to the callback.
	 * 
	 * @param context
	 */
	public static void checkRisk(final Context context, final ResultCallback callback) {
		// The callback gets true only when the JSON body has a boolean data field set to true; a
		// missing body or field gives false. If the package lookup fails, doInBackground returns
		// null and the callback is never called.
		new AsyncTask<Void,Void,ApiResponse>() {
			@Override
			protected ApiResponse doInBackground(Void... params) {
				DefaultRestClient client = DefaultRestClient.createDefaultClient();
				ApiResponse response;
				try {
					// The host app's own versionName is sent as the game version, so
					// NameNotFoundException can arise only if the app cannot find its own package.
					String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
					response = client.request("/content_display_switch.do")
					.addParam(ParamKeys.appIdParam, appId)
					.addParam(ParamKeys.deviceIdParam, DeviceUtils.getDeviceId(context))
					.addParam(ParamKeys.channelIdParam,channelId)
					.addParam(ParamKeys.packageNameParam, context.getPackageName())
					.addParam(ParamKeys.gameVerParam, versionName)
					.addParam(ParamKeys.osParam, Build.VERSION.RELEASE+"/"+Build.MODEL)
					.addParam(ParamKeys.fromParam,"android")
					.execute();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					return null;
				}
				return response;
			}
			
			@Override
			protected void onPostExecute(ApiResponse response) {
				super.onPostExecute(response);
				if(response != null){
					JSONObject result = (JSONObject) response.getData();
					Logger.info(TAG, "/content_display_switch.do==>"+result);
					boolean isOk = result != null && result.optBoolean("data", false);
					if(callback != null){
						callback.onResult(isOk);
					}
				}
			}
		}.execute();
	}
}
