/*
 * Builds the SDK's HTTP clients. Each client gets the header and request interceptors, form
 * bodies, JSON accept, gzip and an SDK version header. The default client picks the dev or
 * production host from the settings. Also keeps a Base64 form of the device's ids, built once per
 * process.
 */
package com.lormebex.sdk;

import android.content.Context;
import android.util.Base64;

import com.lormebex.sdk.net.http.HeaderInterceptor;
import com.lormebex.sdk.net.http.HttpRequest;
import com.lormebex.sdk.net.http.MediaType;
import com.lormebex.sdk.net.http.RequestInterceptor;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultRestClient extends HttpRequest {
    private static final String devBaseUri = "https://dev-api.vendor.example";
    /**
     * Public and not final: createDefaultClient switches it to the dev host and
     * ApiConfig.getBaseUrl reads it, so once debug has been seen the dev host stays for the rest
     * of the process.
     */
    public static String baseUri = "https://api.vendor.example";
    private static String cachedDeviceInfo = "";

    protected DefaultRestClient(String baseUri) {
        super(baseUri);
    }

    public static DefaultRestClient createDefaultClient() {
        if (GumpSDK.getSettings().isDebug) {
            baseUri = devBaseUri;
        }
        Logger.log("DefaultRestclient", "baseUri:" + baseUri);
        return DefaultRestClient.createClient(baseUri);
    }

    public static DefaultRestClient createClient(String baseUri) {
        DefaultRestClient client = new DefaultRestClient(baseUri);
        configured = true;
        client.addInterceptor(new HeaderInterceptor());
        client.addInterceptor(new RequestInterceptor());
        client.setContentType(MediaType.FORM);
        client.setAccept(new MediaType[]{MediaType.JSON});
        client.setAcceptEncoding(new String[]{"gzip"});
        client.addHeader("X-SDK-VER", new Object[]{GumpSDK.VERSION_NAME});
        return client;
    }

    // Base64 of the device's androidId and deviceId, cached after the first call
    public static String getEncodedDeviceInfo(Context context) {
        // An empty string means not yet built; if the JSON step throws, the cache stays empty and
        // the next call tries again.
        if (cachedDeviceInfo != null && cachedDeviceInfo.length() > 0) {
            return cachedDeviceInfo;
        }
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("androidId", DeviceUtils.getAndroidId(context));
            deviceInfo.put("deviceId", DeviceUtils.getDeviceId(context));
            cachedDeviceInfo = Base64.encodeToString(deviceInfo.toString().getBytes(), Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cachedDeviceInfo;
    }


}
