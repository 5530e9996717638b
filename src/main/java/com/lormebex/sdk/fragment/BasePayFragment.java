/*
 * Base for the pay fragments: turns a pay response into the activity's result and, when the server
 * returns a URL, opens that page in a WebFragment. Also sends page_view and submit_pay tracking
 * events. Each tracking call starts a new thread and captures the application context first, so
 * the thread does not depend on the fragment still being attached. Unlike the passport events,
 * these do not send sdk_ver.
 */
package com.lormebex.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.lormebex.sdk.ApiConfig;
import com.lormebex.sdk.ApiConfig.ParamKeys;
import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.net.http.DefaultInterceptor;
import com.lormebex.sdk.ui.web.WebFragment;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打开页、支付页基类 Fragment
 */
public class BasePayFragment extends Fragment {

    final private static String logTag = "Sdk Payment in BasePayFragment";

    protected void showWebPage(String oid, String extraInfo, String url) {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        // Added to the back stack, so Back brings back the fragment that was in the container
        // instead of leaving the activity.
        trans.addToBackStack(null);
        WebFragment webFragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ParamKeys.urlParam, url);
        webFragment.setArguments(bundle);
        // Replaces whatever is in the view with id container, which the hosting layout must
        // provide.
        trans.replace(ResourceUtils.getId(getActivity(), "container"),
                webFragment).commit();
    }

    /**
     * context must be an Activity, because it is cast to set the result or to finish.
     */
    protected void handlePayResult(Context context, ApiResponse response,
                                   String extraInfo, boolean showToast) {
        if (response != null) {
            JSONObject retObj = (JSONObject) response.getResult();
            // Only code 100000 counts as success. A null result, a missing code (optInt gives 0)
            // or any other code shows the pay_error toast and leaves the activity result unset.
            if (retObj != null && retObj.optInt("code") == 100000) {
                String orderId = retObj.optString(ParamKeys.oidParam);
                String url = retObj.optString(ParamKeys.urlParam);
                Intent intent = new Intent();
                intent.putExtra(ParamKeys.codeParam, 100000);
                intent.putExtra(ParamKeys.msgParam, retObj.optString(ParamKeys.msgParam));
                intent.putExtra(ParamKeys.orderIdParam, orderId);
                intent.putExtra(ParamKeys.extraInfoParam, extraInfo);
                ((Activity) context).setResult(Activity.RESULT_OK, intent);
                // With no URL: if showToast is true, the pay_error toast is shown and the activity
                // stays open; otherwise the activity finishes with the result just set.
                if (TextUtils.isEmpty(url)) {
                    if (showToast) {
                        Toast.makeText(
                                context,
                                ResourceUtils.getString(context, "pay_error"),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        ((Activity) context).finish();
                    }
                } else {
                    // Overwrites the code extra of the Intent already passed to setResult with -3
                    // before the page opens.
                    intent.putExtra(ParamKeys.codeParam, -3);
                    showWebPage(orderId, extraInfo, url);
                }
            } else {
                Toast.makeText(context,
                        ResourceUtils.getString(context, "pay_error"),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context,
                    ResourceUtils.getString(context, "pay_error"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    protected void sendPageView(final String pageId) {
        // Read on the calling thread while the fragment is attached; the worker thread below uses
        // only this context.
        final Context appContext = getActivity().getApplicationContext();
        new Thread() {
            public void run() {
                DefaultRestClient client = DefaultRestClient.createClient(ApiConfig.pbHost);
                client.addInterceptor(new DefaultInterceptor());
                JSONObject payload = new JSONObject();
                try {
                    payload.put("pageId", pageId);
                    payload.put("module", "pay");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Example: sendPageView("card") sends event page_view with payload {pageId: card,
                // module: pay}.
                ApiResponse response = client.request(ApiConfig.pingPath)
                        .param("timestamp", System.currentTimeMillis())
                        .param("sdk_app_id", GumpSDK.appId)
                        .param("event", "page_view")
                        .param("payload", payload)
                        .param("device_id", DeviceUtils.getDeviceId(appContext))
                        .execute();
                Logger.log(logTag, ApiConfig.pingPath + "," + response.getBody());
            }
        }.start();
    }

    protected void sendSubmitPay(final String paygateId) {
        // Taken while the fragment is attached, before the thread runs.
        final Context appContext = getActivity().getApplicationContext();
        new Thread() {
            public void run() {
                DefaultRestClient client = DefaultRestClient.createClient(ApiConfig.pbHost);
                client.addInterceptor(new DefaultInterceptor());
                JSONObject payload = new JSONObject();
                try {
                    payload.put("paygateId", paygateId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The submit_pay response is neither read nor logged.
                client.request(ApiConfig.pingPath)
                        .param("timestamp", System.currentTimeMillis())
                        .param("sdk_app_id", GumpSDK.appId)
                        .param("event", "submit_pay")
                        .param("payload", payload)
                        .param("device_id", DeviceUtils.getDeviceId(appContext))
                        .execute();

            }
        }.start();
    }
}
