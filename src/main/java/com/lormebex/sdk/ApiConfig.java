/*
 * Holds the SDK's fixed hosts, request paths and key names as static constants. getBaseUrl picks
 * between the dev host and whatever DefaultRestClient.baseUri currently holds. The passport and
 * pay fragments send their tracking events to pbHost at pingPath. BasePayFragment reads server
 * results and fills result Intents using the ParamKeys names. Paths here are relative, and the
 * client they are sent through supplies the host.
 */
package com.lormebex.sdk;

public class ApiConfig {
	// prod
	public final static String apiHost = "https://api.vendor.example";
	// dev
	public final static String devHost = "https://dev-api.vendor.example";

	public final static String adHost = "https://ad.vendor.example";
	/**
	 * Host for tracking events only; the fragments build a separate client on it for each event
	 * instead of using the main API host.
	 */
	public final static String pbHost = "https://pb.tracking.example";
	/**
	 * Carries its own fixed query string and has no leading slash, unlike the other paths; every
	 * tracking event is sent through it, with the event name passed as a param.
	 */
	public static final String pingPath = "ping?app=sdk&stream=sce";
	public static final String recordActivePath = "/v1/record_active.do";
	public static final int successCode = 0;

	// get base url
	public static String getBaseUrl() {
		// Read on every call, so changing isDebug in the settings changes the host for the next
		// request. Otherwise the pages come from the host the SDK's requests go to.
		return GumpSDK.getSettings().isDebug ? devHost : DefaultRestClient.baseUri;
	}
	
	// passport
	public final static String quickRegPath = "/quick/reg.do";
	public final static String quickLoginPath = "/quick/login.do";
	public final static String gumpRegPath = "/gump/reg.do";
	public final static String gumpLoginPath = "/gump/login.do";
	public final static String facebookLoginPath = "/facebook/loginsdk.do";
	public final static String vkLoginPath = "/v1/sdk/vk_login.do";
	public final static String facebookParamPath = "/v1/facebookparam.do";
	public final static String modPasswdPath = "/v1/user/mod_passwd.do";
	public final static String resetPasswdPath = "/v1/user/reset_passwd.do";
	public final static String facebook2LoginPath = "/facebook2/login.do";
	public final static String facebook2CheckLoginPath = "/facebook2/checklogin.do";
	public final static String contentDisplaySwitchPath = "/content_display_switch.do";
	public final static String googleLoginPath = "/google/login.do";
	public final static String googleCheckLoginPath = "/google/clientChecklogin.do";
	public final static String initGooglePath = "/v1/init_google.do";

	public final static String orderGeneratePath = "/v1/order/generate.do";

	public final static String payBaseDataPath = "/v2/pay/baseData.do";
	public final static String gpPayPath = "/v1/pay/gp.do";
	public final static String appExchangePath = "/v1/pay/appExchange.do";
	public final static String payPath = "/p/pay.do";

	public final static String mycardBillingInfoPath = "/v1/pay/mycard_billing_info.do";
	// param keys
	public static class ParamKeys {

		/**
		 * Key names shared by request params, server JSON and Intent extras. They are plain static
		 * fields, not final, so assigning one changes the key everywhere in the process.
		 * BasePayFragment reads oid and url from a pay result and writes code, msg, orderId and
		 * extraInfo as extras.
		 */
		public static String orderIdParam = "orderId";
		public static String codeParam = "code";
		public static String msgParam = "msg";
		public static String appIdParam = "appId";
		public static String appKeyParam = "appKey";
		public static String fromParam = "from";
		public static String userIdParam = "userId";
		public static String serialNoParam = "serialNo";
		public static String pinNoParam = "pinNo";
		public static String channelIdParam = "channelId";
		public static String subPayGateIdParam = "subPayGateId";
		public static String oidParam = "oid";
		public static String serviceIdParam = "serviceId";
		public static String sessionKeyParam = "sessionKey";
		public static String payInfoParam = "payInfo";
		public static String paymentParam = "payment";
		public static String amountParam = "amount";
		public static String productParam = "product";
		public static String roleIdParam = "roleId";
		public static String serverIdParam = "serverId";
		public static String extraInfoParam = "extraInfo";
		public static String urlParam = "url";
		public static String urlQueryParam = "url_query";
		public static String packageNameParam = "package_name";
		public static String gameVerParam = "game_ver";
		public static String osParam = "os";
		public static String gpKeyParam = "gp_key";
		public static String gpSkuIdParam = "gp_skuId";
		public static String emailParam = "email";
		public static String passwdParam = "passwd";
		public static String deviceIdParam = "deviceId";
		public static String oldPwdParam = "oldPwd";
		public static String newPwdParam = "newPwd";
		
	}
}
