/*
 * Immutable result of HttpRequest.execute. data is the parsed JSONObject or null. message is the
 * status, such as "200 OK", or the exception text. body is the raw text, null when the request
 * threw.
 */
package com.lormebex.sdk.net.http;

/**
 * What a request brought back: the parsed JSON object (null when there is none), the status or
 * error message, and the raw body.
 */
public class ApiResponse {
    private final Object data;
    private final String message;
    private final String body;

    public ApiResponse(Object data, String message, String body) {
        this.data = data;
        this.message = message;
        this.body = body;
    }

    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public String getBody() {
        return body;
    }
}
