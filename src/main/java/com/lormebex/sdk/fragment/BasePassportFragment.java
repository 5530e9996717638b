/*
 * Base for the sign-in and sign-up fragments: sends page_view, submit and submit_success tracking
 * events to the ping endpoint on the tracking host, and checks e-mail sign-in input. Each event
 * runs on its own new thread with a fresh client, so the caller never waits and nothing is
 * retried. Of the three events, only the page view logs the server's reply. All three send the
 * same timestamp, app id, device id and SDK version params and differ only in event name and
 * payload.
 */
package com.lormebex.sdk.fragment;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.lormebex.sdk.ApiConfig;
import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.DefaultInterceptor;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录注册等基类 Fragment
 */
public class BasePassportFragment extends Fragment {

    final private static String logTag = "Sdk Passort in BasePassportFragment";

    protected void sendPageView(final String pageId) {
        new Thread() {
            public void run() {
                // createClient has already added the header and request interceptors;
                // DefaultInterceptor is added after them.
                DefaultRestClient client = DefaultRestClient.createClient(ApiConfig.pbHost);
                client.addInterceptor(new DefaultInterceptor());
                JSONObject payload = new JSONObject();
                try {
                    // If this throws, the payload may be partly filled, but the event is still
                    // sent.
                    payload.put("pageId", pageId);
                    payload.put("module", "passport");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Example: sendPageView("login") sends event page_view with payload {pageId:
                // login, module: passport}.
                ApiResponse response = client.request(ApiConfig.pingPath)
                        .param("timestamp", System.currentTimeMillis())
                        .param("sdk_app_id", GumpSDK.appId)
                        .param("event", "page_view")
                        .param("payload", payload)
                        .param("device_id", DeviceUtils.getDeviceId(getActivity()))
                        .param("sdk_ver", GumpSDK.VERSION_NAME)
                        .execute();
                Logger.log(logTag, ApiConfig.pingPath + "," + response.getBody());
            }
        }.start();
    }

    protected void sendSubmitEvent(final String module) {
        new Thread() {
            public void run() {
                DefaultRestClient client = DefaultRestClient.createClient(ApiConfig.pbHost);
                client.addInterceptor(new DefaultInterceptor());
                JSONObject payload = new JSONObject();
                try {
                    payload.put("module", module);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The response is not read, so the outcome of a submit event is never checked.
                client.request(ApiConfig.pingPath)
                        .param("timestamp", System.currentTimeMillis())
                        .param("sdk_app_id", GumpSDK.appId)
                        .param("event", "submit")
                        .param("payload", payload)
                        .param("device_id", DeviceUtils.getDeviceId(getActivity()))
                        .param("sdk_ver", GumpSDK.VERSION_NAME)
                        .execute();

            }
        }.start();
    }

    /**
     * Same request as sendSubmitEvent, with event submit_success.
     */
    protected void sendSubmitSuccessEvent(final String module) {
        new Thread() {
            public void run() {
                DefaultRestClient client = DefaultRestClient.createClient(ApiConfig.pbHost);
                client.addInterceptor(new DefaultInterceptor());
                JSONObject payload = new JSONObject();
                try {
                    payload.put("module", module);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                client.request(ApiConfig.pingPath)
                        .param("timestamp", System.currentTimeMillis())
                        .param("sdk_app_id", GumpSDK.appId)
                        .param("event", "submit_success")
                        .param("payload", payload)
                        .param("device_id", DeviceUtils.getDeviceId(getActivity()))
                        .param("sdk_ver", GumpSDK.VERSION_NAME)
                        .execute();

            }
        }.start();
    }

    /**
     * The name and password rules of the e-mail sign-in and sign-up; a broken rule is shown as a
     * toast.
     */
    protected boolean isValidSignIn(String username, String password) {
        // Rules run in order and only the first failure is shown: null or empty, then under 4
        // characters, then not an e-mail, then the password rule.
        if (TextUtils.isEmpty(username) || username.length() < 4) {
            Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "illegal_uname_tip"), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!DeviceUtils.isValidEmail(username)) {
            Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "invalid_email"), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isValidPassword(password)) {
            Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "illegal_pwd_tip"), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Bounds are inclusive: 6 to 20 characters pass, so a 5- or 21-character password fails, and
     * null fails through isEmpty.
     */
    protected boolean isValidPassword(String pwd) {
        return !TextUtils.isEmpty(pwd) && pwd.length() >= 6 && pwd.length() <= 20;
    }
}
