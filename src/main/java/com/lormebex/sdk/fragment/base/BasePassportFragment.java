/*
 * Gives the passport pages a shared way to report usage events to a tracking endpoint. Each of the
 * three reporting methods starts its own thread, builds a fresh REST client with a JSON request
 * entity, and posts one event. The query string carries a timestamp, the SDK app id, the event
 * name, a JSON payload, the device id and an SDK version. The methods share no state and the
 * caller never waits. Only the page view report reads the server's answer, and only to log its
 * HTTP status.
 */
package com.lormebex.sdk.fragment.base;

import android.support.v4.app.Fragment;

import com.lormebex.sdk.DefaultRESTClient;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.rest.client.RequestEntityImplJSON;
import com.lormebex.sdk.rest.client.Response;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class BasePassportFragment extends Fragment {
    private static final String TAG = "Gump Passort in BasePassportFragment";

    // Reports a page view event to the tracking endpoint on a background thread.
    protected void trackPage(final String pageId) {
        // Each call gets its own new thread, so the caller, such as a lifecycle callback, returns
        // at once while the post runs; nothing joins or reuses the thread.
        new Thread() {
            @Override
            public void run() {
                DefaultRESTClient restClient = DefaultRESTClient.create("http://pb.tracking.example");
                restClient.setRequestEntity(new RequestEntityImplJSON());
                JSONObject payload = new JSONObject();
                // JSONObject.put throws only for a null key or a non-finite number, so with these
                // literal keys the catch is not expected to run; a null pageId removes the key
                // instead of storing it.
                try {
                    payload.put("pageId", pageId);
                    payload.put("module", "passport");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // getActivity() is read here on the background thread when the request is built,
                // not at the moment trackPage was called.
                Response response = restClient.path("ping?app=sdk&stream=sce").query("timestamp", System.currentTimeMillis())
                        .query("sdk_app_id", GumpSDK.appId)
                        .query("event", "page_view")
                        .query("payload", payload)
                        .query("device_id", Utils.getDeviceId(getActivity()))
                        .query("sdk_ver", "4.1.3")
                        .post();
                Logger.d(TAG, "ping?app=sdk&stream=sce," + response.getHttpStatus());
            }
        }.start();
    }

    /**
     * Sends the same request as trackPage, but with event "submit" and a payload holding only the
     * module; the response is discarded.
     */
    protected void trackSubmit(final String module) {
        new Thread() {
            @Override
            public void run() {
                DefaultRESTClient restClient = DefaultRESTClient.create("http://pb.tracking.example");
                restClient.setRequestEntity(new RequestEntityImplJSON());
                JSONObject payload = new JSONObject();
                try {
                    payload.put("module", module);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                restClient.path("ping?app=sdk&stream=sce").query("timestamp", System.currentTimeMillis())
                        .query("sdk_app_id", GumpSDK.appId)
                        .query("event", "submit")
                        .query("payload", payload)
                        .query("device_id", Utils.getDeviceId(getActivity()))
                        .query("sdk_ver", "4.1.3")
                        .post();
            }
        }.start();
    }

    /**
     * Sends the same request again with event "submit_success" and a module-only payload; like
     * trackSubmit, it ignores the response.
     */
    protected void submitSuccess(final String module) {
        new Thread() {
            @Override
            public void run() {
                DefaultRESTClient restClient = DefaultRESTClient.create("http://pb.tracking.example");
                restClient.setRequestEntity(new RequestEntityImplJSON());
                JSONObject payload = new JSONObject();
                try {
                    payload.put("module", module);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                restClient.path("ping?app=sdk&stream=sce").query("timestamp", System.currentTimeMillis())
                        .query("sdk_app_id", GumpSDK.appId)
                        .query("event", "submit_success")
                        .query("payload", payload)
                        .query("device_id", Utils.getDeviceId(getActivity()))
                        .query("sdk_ver", "4.1.3")
                        .post();
            }
        }.start();
    }
}
