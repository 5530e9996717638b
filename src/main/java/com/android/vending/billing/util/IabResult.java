package com.android.vending.billing.util;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link getResponse()} and {@link getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link isSuccess()} and {@link isFailure()}.
 *
 *
 */
public class IabResult {
	
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null or blank message is replaced by the code's description. Otherwise the description
        // is appended in parentheses after the message.
        if (message == null || message.trim().length() == 0) {
            this.message = ResponseCodes.getDescription(response);
        } else {
            this.message = message + " (response: " + ResponseCodes.getDescription(response) + ")";
        }
    }
    public int getResponse() {
        return response;
    }
    public String getMessage() {
        return message;
    }
    public boolean isSuccess() {
        // Only response code 0 is success; every other value, including negatives, is failure.
        return response == 0;
    }
    public boolean isFailure() {
        return !isSuccess();
    }
    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
