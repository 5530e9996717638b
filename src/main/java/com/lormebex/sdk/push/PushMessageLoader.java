/*
 * load sends one POST through request and, only when the answer parsed as JSON, turns it into
 * messages with parseResponse. The request goes to a fixed push host and carries the app id and
 * push ids stored in GumpPreference. Each of the three steps is protected, so a subclass can
 * override it.
 */
package com.lormebex.sdk.push;

import android.content.Context;

import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.bean.PushMessage;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches push messages for this device from a fixed host. The request sends the stored push ids,
 * device id, language and a fixed version string.
 */
public class PushMessageLoader {
    private static final String TAG = "PushMessageLoader";

    /**
     * The path on the push host; load passes it to both request and parseResponse.
     */
    private String wholePath = "/v2/message/getMessage.do";
    private Context context = null;


    public PushMessageLoader(Context context) {
        this.context = context;
    }

    /**
     * True only when a JSON answer was parsed.
     */
    protected boolean handleResponse(ApiResponse response) {
        return response.getData() != null;
    }


    /**
     * Returns null when the request fails or the response is rejected. Otherwise it returns the
     * parsed list, which may also be null.
     */
    public List<PushMessage> load(String... params) {
        List<PushMessage> messages = null;
        ApiResponse response = this.request(null, wholePath, params);
        // handleResponse accepts only a response whose data is set; otherwise load returns null
        // without parsing.
        if (handleResponse(response)) {
            messages = parseResponse(response, wholePath, params);
        }
        return messages;
    }

    protected ApiResponse request(String etag, String uriPath, String... params) {
        // A new client is made on every call, with the push host passed in.
        DefaultRestClient client = DefaultRestClient.createClient("https://ad.pushservice.example");
        // Read on every call, so push ids stored since the last poll are sent too.
        String pushIds =  GumpPreference.getInstance(context).getPushIds();
        return client
                .path(uriPath)
                .param("appId", GumpPreference.getInstance(context).getAppId())
                .param("deviceId", DeviceUtils.getDeviceId(context))
                .param("ids",pushIds)
                .param("lang",Locale.getDefault().getLanguage())
                .param("version","4.1.3")
                .execute();
    }

    protected List<PushMessage> parseResponse(ApiResponse response, String uriPath, String... params) {
        try {
            Logger.d(TAG, uriPath + "==>" + response.getBody());
            JSONObject result = (JSONObject) response.getData();
            List<PushMessage> rList = null;
            // A missing entity or any code other than 100000 yields null.
            if (result == null || result.optInt("code") != 100000) {
                return rList;
            }

            // One interval for the whole response, copied into every message; 0 when absent.
            long timeInterval = result.optLong("interval");
            JSONArray jsonData = result.optJSONArray("data");
            rList = new ArrayList<PushMessage>();
            // A missing data array throws here, and the catch below returns null.
            for(int i=0;i<jsonData.length();i++ ){
                // optJSONObject gives null for an item that is not an object, and the reads below
                // then throw. One bad item therefore makes the whole result null.
                JSONObject item = jsonData.optJSONObject(i);
                PushMessage msg = new PushMessage();
                msg.id= item.optInt("id");
                msg.viewType = item.optInt("type");
                msg.title = item.optString("title");
                msg.body = item.optString("message");
                // Every message gets the same value; "interval":60000 gives 60000 in each.
                msg.interval = timeInterval;
                rList.add(msg);
            }
            return rList;

        } catch (Exception e) {
            // Any exception is printed and ends in a null result, the same as a rejected code.
            e.printStackTrace();
        }
        return null;
    }

}
