/*
 * Holds the fixed server hosts, endpoint path suffixes and key name strings used across the SDK.
 * It also has one method that picks between the production and development hosts at call time.
 * Endpoint paths begin with a slash, so they can be appended directly to the host that
 * getServerUri returns.
 */
package com.lormebex.sdk;

public class Constants {
    public static final String BASE_SERVER_URI = "https://api.sdkvendor.example";
    public static final String BASE_DEV_SERVER_URI = "https://devsdk.gamehub.example";
    public static final String PUSH_SERVER_URI = "https://ad.sdkvendor.example";
    /**
     * statisticsModel has no leading slash and already carries a query string, while
     * statisticsActive starts with a slash, so the two do not attach to statisticsServerUrl the
     * same way.
     */
    public static final String statisticsServerUrl = "https://pb.stats.gamehub.example";
    public static final String statisticsModel = "ping?app=sdk&stream=sce";
    public static final String statisticsActive = "/v1/record_active.do";
    public static final int ACTION_BIND = 0;
   

    /**
     * Evaluated on every call rather than cached, so the debug flag in the SDK settings takes
     * effect on the next request: isDebug true gives the development host, otherwise production.
     * getSettings() must not return null here, or this throws NullPointerException.
     */
    public static String getServerUri() {
        if (GumpSDK.getSettings().isDebug) {
            return BASE_DEV_SERVER_URI;
        }
        return BASE_SERVER_URI;
    }

    /**
     * Account endpoints use mixed prefixes such as /quick, /gump, /v1 and /facebook2, so each path
     * must be used exactly as written.
     */
    public static final String MODEL_QUICK_REG = "/quick/reg.do";
    public static final String MODEL_QUICK_LOGIN = "/quick/login.do";
    public static final String MODEL_REG = "/gump/reg.do";
    public static final String MODEL_LOGIN = "/gump/login.do";
    public static final String MODEL_FB_LOGIN = "/facebook/loginsdk.do";
    public static final String MODEL_VK_LOGIN = "/v1/sdk/vk_login.do";
    public static final String MODEL_FB_PARAM = "/v1/facebookparam.do";
    public static final String MODEL_MOD_PWD = "/v1/user/mod_passwd.do";
    public static final String MODEL_RESET_PWD = "/v1/user/reset_passwd.do";
    public static final String MODEL_FB_WEB = "/facebook2/login.do";
    public static final String MODEL_FB_TOKEN_LOGIN = "/facebook2/checklogin.do";

    public static final String MODEL_FETCH_ORDER = "/v1/order/generate.do";
    public static final String MODEL_BASE_DATA = "/v2/pay/baseData.do";
    public static final String MODEL_VERIFY_GP = "/v1/pay/gp.do";
    public static final String MODEL_EXCHANGE = "/v1/pay/appExchange.do";
    public static final String MODEL_PAY = "/p/pay.do";
    public static final String MODEL_MYCARD_BILLING = "/v1/pay/mycard_billing_info.do";

    /**
     * Key name strings, several of which differ from their constant names (UID is "userId", PWD is
     * "passwd", GP_SKU_ID is "gp_skuId"), so refer to the constant rather than retyping the
     * literal.
     */
    public static class Keys {
        public static String ORDERID = "orderId";
        public static String CODE = "code";
        public static String MSG = "msg";
        public static String APPID = "appId";
        public static String APPKEY = "appKey";
        public static String FROM = "from";
        public static String UID = "userId";
        public static String SERIALNO = "serialNo";
        public static String PINNO = "pinNo";
        public static String CHANNELID = "channelId";
        public static String SUB_PAYGATE_ID = "subPayGateId";
        public static String OID = "oid";
        public static String SERVICE_ID = "serviceId";
        public static String SESSION_KEY = "sessionKey";

        public static String PAYINFO = "payInfo";
        public static String PAYMENT = "payment";
        public static String AMOUNT = "amount";
        public static String PRODUCT = "product";
        public static String ROLEID = "roleId";
        public static String SERVERID = "serverId";
        public static String EXTRAINFO = "extraInfo";
        public static String URL = "url";
        public static String URL_QUERY = "url_query";

        public static String GP_KEY = "gp_key";
        public static String GP_SKU_ID = "gp_skuId";

        public static String EMAIL = "email";
        public static String PWD = "passwd";
        public static String DEVICE_ID = "deviceId";
        public static  String OLD_PWD = "oldPwd";
        public static String NEW_PWD = "newPwd";
    }

}
