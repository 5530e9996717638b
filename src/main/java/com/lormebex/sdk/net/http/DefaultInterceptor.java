/*
 * Replaces any body and content type set by earlier interceptors. The params map becomes one UTF-8
 * JSON object, so the param appId=1001 is sent as {"appId":"1001"}.
 */
package com.lormebex.sdk.net.http;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Sends the params as one JSON object body, as the tracking pings expect.
 */
public class DefaultInterceptor implements HttpRequest.Interceptor {
    @Override
    public void intercept(HttpRequest request) {
        request.setContentType(MediaType.JSON);
        request.setBody(new JSONObject(request.getParams()).toString().getBytes(StandardCharsets.UTF_8));
    }
}
