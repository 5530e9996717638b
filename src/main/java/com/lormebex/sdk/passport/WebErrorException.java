/*
 * Carries the numeric error code and the failing URL alongside the description given to
 * PassportException, for whoever catches it.
 */
package com.lormebex.sdk.passport;

/**
 * A page of a sign-in dialog failed to load.
 */
public class WebErrorException extends PassportException {
    private final int errorCode;
    private final String failingUrl;

    public WebErrorException(String description, int errorCode, String failingUrl) {
        super(description);
        this.errorCode = errorCode;
        this.failingUrl = failingUrl;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getFailingUrl() {
        return failingUrl;
    }
}
