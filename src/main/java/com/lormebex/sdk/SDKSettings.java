/*
 * Mutable holder of SDK options. GumpSDK creates one instance and returns it from getSettings, and
 * because the fields are package-private, PaymentActivity reads isScreenLandscape directly. The
 * defaults are landscape, Facebook and Google on, VK off, logo hidden, and payment version V3.
 */
package com.lormebex.sdk;

import com.lormebex.sdk.util.Logger;

public class SDKSettings {
	boolean isShowLogo = false;
	boolean isScreenLandscape = true;
	/**
	 * Has no setter in this class, so it stays false unless code in the same package assigns it.
	 */
	boolean isDebug = false;
	boolean fbEnable = true;
	boolean vkEnable = false;
	boolean googleEnable = true;
	
	/**
	 * Static, and it changes Logger.logLevel rather than isDebug.
	 */
	public static void enableDebugLogging(boolean isDebug) {
		Logger.logLevel = (isDebug ? Logger.LEVEL_ON : Logger.LEVEL_OFF);
	}
	
	public void setLogoShow(boolean isShow) {
		this.isShowLogo = isShow;
	}
	
	public void setFBEnable(boolean enable) {
		this.fbEnable = enable;
	}
	
	public void setVKEnable(boolean enable) {
		this.vkEnable = enable;
	}
	
	public void setGoogleEnable(boolean enable) {
		this.googleEnable = enable;
	}
	
	public void setScreenLandscape(boolean isLandscape) {
		this.isScreenLandscape = isLandscape;
	}
	
	/**
	 * Its toString is inserted into the payment and result page urls by PaymentActivity.
	 */
	PaymentVersion paymentVersion = PaymentVersion.V3;
	public void setPaymentVersion(PaymentVersion paymentVersion){
		this.paymentVersion = paymentVersion;
	}
	
	public boolean isShowLogo() {
		return isShowLogo;
	}
	
	public boolean isScreenLandscape() {
		return isScreenLandscape;
	}
	
	public boolean isDebug() {
		return isDebug;
	}
	
	public boolean isFbEnable() {
		return fbEnable;
	}
	
	public boolean isVkEnable() {
		return vkEnable;
	}
	
	public boolean isGoogleEnable() {
		return googleEnable;
	}

	boolean debugToast = false;

	public boolean isDebugToast() {
		return debugToast;
	}
	
	public void setDebugToast(boolean yes) {
		this.debugToast = yes;
	}

	public PaymentVersion getPaymentVersion() {
		return paymentVersion;
	}
}
