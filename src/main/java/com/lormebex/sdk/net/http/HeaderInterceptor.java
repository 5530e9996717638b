/*
 * Copies the request's accept and encoding arrays into headers through addHeader, which joins
 * several values with commas; an empty array gives an empty header value.
 */
package com.lormebex.sdk.net.http;

/**
 * Sends the client's Accept and Accept-Encoding settings as headers.
 */
public class HeaderInterceptor implements HttpRequest.Interceptor {
    @Override
    public void intercept(HttpRequest request) {
        request.addHeader("Accept", request.getAccept());
        request.addHeader("Accept-Encoding", request.getAcceptEncoding());
    }
}
