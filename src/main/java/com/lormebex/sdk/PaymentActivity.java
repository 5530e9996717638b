/*
 * Hosts both purchase flows started by GumpSDK. With inflateView true it shows a WebView that
 * loads the server's payment page, or a result page when it is launched with a data uri whose host
 * is com.gump.sdk. With inflateView false it shows nothing, fetches the Google public key and
 * hands the purchase Bundle to GooglePayHelper. Outcomes go to the static GumpSDK.purchaseCallback
 * from a back press, a key failure or GooglePayHelper. The static GooglePayHelper.instance
 * receives activity results here and is released in onDestroy, together with its receiver.
 */
package com.lormebex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lormebex.sdk.ApiConfig.ParamKeys;
import com.lormebex.sdk.billing.GooglePayHelper;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.sdk.web.JSPay;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class PaymentActivity extends Activity {
	private static final String TAG = "Orbit Payment in PaymentActivity";

	/**
	 * webView and progressBar stay null when inflateView is false, because initWebView returns
	 * early; only the inflated flow touches them, and onBackPressed checks for null.
	 */
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Kept so that startIap can refuse a second key fetch while one is still running.
	 */
	private NetworkTask iapTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(GumpSDK.getSettings().isScreenLandscape ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		boolean inflateView = getIntent().getBooleanExtra("inflateView",true);
		initWebView(inflateView);
		
		if(inflateView) {
			// A result uri takes priority over the payment page, so an activity opened by a
			// payment redirect shows the order result.
			String resultPath = getResultPath(getIntent());
	        if(resultPath != null) {
	        	loadResultPage(resultPath);
	        } else {
	        	loadPaymentPage();
	        }
		} else {
			startIap();
		}
	}
	
	public void startIap() {
		Logger.info(TAG, "Starting iap...");
		// Only a RUNNING task blocks; a finished task is simply replaced by a new one.
		if(iapTask != null && iapTask.getStatus() == AsyncTask.Status.RUNNING) {
			Logger.info(TAG, "Fetching the pubKey of IAP...");
			return;
		}
		iapTask = new NetworkTask<ApiResponse>(this) {
			@Override
			protected ApiResponse doInBackground(Void... params) {
				DefaultRestClient client = DefaultRestClient.createDefaultClient();
				Logger.info(TAG, "IAP params:"+"appId="+GumpSDK.appId
						+",channelId="+GumpSDK.channelId);
				ApiResponse response = client
						.request("/v1/init_google.do")
						.addParam(ParamKeys.appIdParam, GumpSDK.appId)
						.addParam(ParamKeys.appKeyParam, GumpSDK.appKey)
						.addParam(ParamKeys.channelIdParam, GumpSDK.channelId)
						.execute();
				return response;
			}
			
			@Override
			protected void onPostExecute(ApiResponse response) {
				super.onPostExecute(response);
				JSONObject result = (JSONObject) response.getData();
				if(result != null) {
					Logger.info(TAG, "/v1/init_google.do==>"+result.toString());
					int code = result.optInt(ParamKeys.codeParam);
					// Only code 100000 builds a GooglePayHelper, using the key from data.google
					// and the purchase Bundle from the launching Intent; every other outcome,
					// including a null body, goes to noKey.
					if(code == 100000) {
						JSONObject data = result.optJSONObject("data");
						String pubKey = data.optString("google");
						Bundle paymentInfo = getIntent().getBundleExtra(ParamKeys.payInfoParam);
						GooglePayHelper googlePayHelper = new GooglePayHelper(PaymentActivity.this, pubKey, paymentInfo);
						googlePayHelper.setPurchaseCallback(GumpSDK.purchaseCallback);
						googlePayHelper.pay();
					} else {
						Logger.info(TAG, "response code:"+code);
						noKey();
					}
				} else {
					noKey();
				}
			}
		};
		iapTask.executeIfNetOk();
	}

	/**
	 * Reports error -1 and closes the activity, which in the billing flow has no view of its own
	 * to leave open.
	 */
	private void noKey() {
		if(GumpSDK.purchaseCallback != null) {
			GumpSDK.purchaseCallback.onPurchaseError(-1, "Can't fetch the google pubkey from Orbit.");
		}
		finish();
	}
	
    /**
     * Returns the uri path only when the host is com.gump.sdk. For example, a path of /12345 on
     * that host comes back as /12345, which loadResultPage turns into oid=12345.
     */
    private String getResultPath(Intent intent) {
    	Uri uri = intent.getData();
    	if(uri != null) {
    		if("com.gump.sdk".equals(uri.getHost())) {
    			return uri.getPath();
    		}
    	}
    	return null;
    }
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Delivers a result redirect to an activity that is already open; an intent without a
		// matching uri leaves the current page as it is.
		super.onNewIntent(intent);
		
		String resultPath = getResultPath(intent);
		if(resultPath != null) {
			loadResultPage(resultPath);
		}
	}
	
	private void loadResultPage(String path) {
		// A path of just / (length 1) carries no order id, so nothing is loaded.
		if(path.length() > 1) {
			webView.addJavascriptInterface(new JSPay(PaymentActivity.this, webView, null), "sdk");
			String version = GumpSDK.getSettings().getPaymentVersion().toString();
			webView.loadUrl(ApiConfig.getBaseUrl()+version+"/p/result.do?oid="+path.substring(1));
		}
	}
	
	private void loadPaymentPage() {
		// The url is the base url, then the payment version, then /wide in landscape, then
		// /p/index.do, followed by the query string built below.
		StringBuilder payUrlBuilder = new StringBuilder();
		String version = GumpSDK.getSettings().getPaymentVersion().toString();
		payUrlBuilder.append(ApiConfig.getBaseUrl()).append(version).append(
				GumpSDK.getSettings().isScreenLandscape ? "/wide" : "").
				append("/p/index.do");

		// Kept separate because this query, up to and including amount=, is also handed to JSPay,
		// which therefore receives it without the amount value.
		StringBuilder payParamBuilder = new StringBuilder("?");
		payParamBuilder.append(ParamKeys.appIdParam).append("=").append(GumpSDK.appId);
		payParamBuilder.append("&").append(ParamKeys.appKeyParam).append("=").append(GumpSDK.appKey);
		payParamBuilder.append("&").append(ParamKeys.userIdParam).append("=").append(GumpSDK.payExtra);
		Bundle paymentInfo = getIntent().getBundleExtra(ParamKeys.payInfoParam);
		// The Bundle from the payInfoParam extra is required here; a missing amount reads as 0.
		String serverId = paymentInfo.getString(ParamKeys.serverIdParam);
		String roleId = paymentInfo.getString(ParamKeys.roleIdParam);
		String productName = paymentInfo.getString(ParamKeys.productParam);
		String extra = paymentInfo.getString(ParamKeys.extraInfoParam);
		String sessionKey = paymentInfo.getString(ParamKeys.sessionKeyParam);
		float amount = paymentInfo.getFloat(ParamKeys.amountParam);
		payParamBuilder.append("&").append(ParamKeys.channelIdParam).append("=").append(GumpSDK.channelId);
		payParamBuilder.append("&").append(ParamKeys.serverIdParam).append("=").append(serverId);
		payParamBuilder.append("&").append(ParamKeys.roleIdParam).append("=").append(roleId);
		// Product name and extra info are URL-encoded with the platform default charset; the other
		// values are appended as they are.
		payParamBuilder.append("&").append(ParamKeys.productParam).append("=").append(URLEncoder.encode(productName));
		payParamBuilder.append("&").append(ParamKeys.extraInfoParam).append("=").append(URLEncoder.encode(extra));
		payParamBuilder.append("&sdk_ver=").append(GumpSDK.VERSION_NAME);
		payParamBuilder.append("&operator=").append(DeviceUtils.getOperator(getApplicationContext()));
		payParamBuilder.append("&").append(ParamKeys.amountParam).append("=");
		// amount is a float, so 6 is written as 6.0.
		payUrlBuilder.append(payParamBuilder).append(amount);

		// isgp is appended as true or false.
		payUrlBuilder.append("&isgp=").append(DeviceUtils.hasGooglePlay(getApplicationContext()));
		payUrlBuilder.append("&sessionKey=").append(sessionKey);
		payUrlBuilder.append("&locale=");
		String country = Locale.getDefault().getCountry();
		String language = Locale.getDefault().getLanguage();
		// Written as language_country, for example en_US; if the country is empty, this gives en_.
		payUrlBuilder.append(language+"_"+country);
		webView.addJavascriptInterface(new JSPay(this, webView, payParamBuilder.toString()), "sdk");
		// The query holds the app key and the session key, so only the page is logged
		Logger.info(TAG, "payment url:"+payUrlBuilder.substring(0, payUrlBuilder.indexOf("?")));
        webView.loadUrl(payUrlBuilder.toString());
	}


	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void initWebView(boolean inflateView) {//if false,webview is invisible
		// In the billing flow no layout is set, so the activity stays without content.
		if(!inflateView) return;
		
		// The layout and view ids are looked up by name through ResourceUtils.
		setContentView(ResourceUtils.getLayoutId(getApplicationContext(), "pay_container"));
		
		webView = (WebView) findViewById(ResourceUtils.getId(this, "payment_web"));
		progressBar = (ProgressBar) findViewById(ResourceUtils.getId(this, "loading_prog"));
		
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// LOAD_NO_CACHE makes every payment page come from the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are passed to GooglePayHelper only while its static instance exists; when it
		// does not handle a result, super gets it.
		if(GooglePayHelper.instance == null) return;
		//Handle activity return instructions
		if (!GooglePayHelper.instance.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first walks the WebView history; only leaving the activity counts as a cancel. In
		// the billing flow webView is null, so back cancels at once.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			if(GumpSDK.purchaseCallback != null) {
				GumpSDK.purchaseCallback.onPurchaseCanceled();
			}
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static instance means a later onActivityResult finds no helper. The
		// receiver is unregistered with this activity as the context.
		if(GooglePayHelper.instance != null) {
			GooglePayHelper.instance.dispose();
			GooglePayHelper.instance = null;
		}
		
		if(GooglePayHelper.receiver != null) {
			unregisterReceiver(GooglePayHelper.receiver);
			GooglePayHelper.receiver = null;
		}
	}
	
	
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.info(TAG, "The webview is going to load url:"+url);
			if (url.startsWith("sms:")) {
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
			    sendIntent.setData(Uri.parse(url));
			    startActivity(sendIntent);
			} else if (url.startsWith("https://web-pay.line.me")) {  //LINE Pay is opened outside the web view
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				view.getContext().startActivity(intent);
			} else {
				view.loadUrl(url);
			}
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The progress bar is shown while a page loads and hidden when it finishes.
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		}
		
	};
	
	private WebChromeClient webChromeClient = new WebChromeClient() {
		 // Feeds the page's 0 to 100 progress to the bar.
		 public void onProgressChanged(WebView view, int progress) {
			 progressBar.setProgress(progress);
			super.onProgressChanged(view, progress);
		}
	};
}
