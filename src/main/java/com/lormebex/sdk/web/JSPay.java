/*
 * Lets a payment web page drive purchases. The page reports its version, asks whether Google Play
 * is present and starts a Google Play purchase through GooglePayHelper. Finally it calls closeWin,
 * which closes PaymentActivity and reports the outcome to GumpSDK.purchaseCallback.
 */
package com.lormebex.sdk.web;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.PaymentActivity;
import com.lormebex.sdk.billing.GooglePayHelper;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;

public class JSPay {
	
	private static final String TAG = "JSPay";
	
	private PaymentActivity context;
	
	private String webVer;
	
	private String generateOrderUrlQuery;
	private WebView web;
	
	public JSPay(Context context,WebView web, String query) {
		// The cast throws ClassCastException unless the context is a PaymentActivity.
		this.context=(PaymentActivity) context;
		generateOrderUrlQuery= query;
	    this.web = web;
	}
	
	@JavascriptInterface
	public void webVer(String webVer){
		// Passed to GooglePayHelper on each payWithGP call; it stays null if the page never calls
		// webVer first.
		this.webVer =webVer;
	}
	
	
	@JavascriptInterface
	public void closeWin(String errorCode, String orderID, String extra) {
		context.finish();
			
		if (GumpSDK.purchaseCallback != null) {
        	// 关闭界面时检查pay回调接口是否为null
    		if(TextUtils.isEmpty(errorCode))
    			GumpSDK.purchaseCallback.onPurchaseCanceled();
    		else{
    		  GumpSDK.purchaseCallback.onPurchaseCompleted(orderID);
               }
             }
	}

	@JavascriptInterface
	public void payWithGP(String productId, String productName, String price, String orderId) {
		if(context!=null){
			GooglePayHelper helper=new GooglePayHelper(context,productId, price, productName, orderId, generateOrderUrlQuery, webVer);
			helper.attachWebView(web);
			helper.pay();
		}
		
	}
	
	@JavascriptInterface
	public void payWithBlue(int productId, int productName, String price, String orderId) {
		// Only logs: no purchase starts and no callback fires.
		Logger.error(TAG, "Blue payment has been not supported!");
		
	}
	
	@JavascriptInterface
	public boolean hasGP() {
		return DeviceUtils.hasGooglePlay(context);
	}
	
}
