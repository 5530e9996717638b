/*
 * Encodes each name and value with URLEncoder, so a space becomes '+' and '&' becomes %26. It also
 * sets the form content type. A null value is sent as the text "null".
 */
package com.lormebex.sdk.net.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends the params as a form body: name=value pairs joined by '&', each part URL-encoded.
 */
public class RequestInterceptor implements HttpRequest.Interceptor {
    @Override
    public void intercept(HttpRequest request) {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, Object> param : request.getParams().entrySet()) {
                // The '&' goes only before the second and later pairs, giving a=1&b=2.
                form.append(form.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            request.setContentType(MediaType.FORM);
            request.setBody(form.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset in Java, so this unchecked wrap is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
