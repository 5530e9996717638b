/*
 * Two content types, each printing its full header value with charset UTF-8; HttpRequest sends
 * toString as the Content-Type header.
 */
package com.lormebex.sdk.net.http;

public enum MediaType {
    FORM("application/x-www-form-urlencoded; charset=UTF-8"),
    JSON("application/json; charset=UTF-8");

    private final String value;

    MediaType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
