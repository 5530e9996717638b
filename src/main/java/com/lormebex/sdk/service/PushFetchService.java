package com.lormebex.sdk.service;

import android.content.Context;

import com.lormebex.sdk.DefaultRESTClient;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.bean.PushMessage;
import com.lormebex.sdk.rest.client.Response;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches push messages for this device from a fixed host. The request sends the stored push ids,
 * device id, language and a fixed version string.
 */
public class PushFetchService {
    private static final String TAG = "PushFetchService";

    private String wholePath = "/v2/message/getMessage.do";
    private Context context = null;


    public PushFetchService(Context context) {
        this.context = context;
    }

    /**
     * True only when there is no client error code, an entity was parsed and the HTTP status is
     * 200.
     */
    protected boolean handleReponse(Response response) {
        int status = -1;
        if (response.getErrorCode() >= 0 && response.getEntity() != null) {
            status = response.getHttpStatus();
            return status == 200 ? true:false;
        }
        status = response.getErrorCode();
        return false;
    }


    /**
     * Returns null when the request fails or the response is rejected. Otherwise it returns the
     * parsed list, which may also be null.
     */
    public List<PushMessage> getData(String... params) {
        List<PushMessage> obj = null;
        Response response = this.request(null, wholePath, params);
        if (handleReponse(response)) {
            obj = parseResponse(response, wholePath, params);
        }
        return obj;
    }

    protected Response request(String etag, String uriPath, String... params) {
        DefaultRESTClient client = DefaultRESTClient.create("https://ad.pushservice.example");
        String pushIds =  GumpPreference.getPreference(context).getPushIds();
        return client
                .path(uriPath)
                .query("appId", GumpPreference.getPreference(context).getAppId())
                .query("deviceId", Utils.getDeviceId(context))
                .query("ids",pushIds)
                .query("lang",Locale.getDefault().getLanguage())
                .query("version","4.1.3")
                .post();
    }

    protected List<PushMessage> parseResponse(Response response, String uriPath, String... params) {
        try {
            Logger.d(TAG, uriPath + "==>" + response.getDebug());
            JSONObject result = (JSONObject) response.getEntity();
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
                JSONObject item = jsonData.optJSONObject(i);
                PushMessage msg = new PushMessage();
                msg.id= item.optInt("id");
                msg.viewType = item.optInt("type");
                msg.title = item.optString("title");
                msg.body = item.optString("message");
                msg.timeInterval = timeInterval;
                rList.add(msg);
            }
            return rList;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
