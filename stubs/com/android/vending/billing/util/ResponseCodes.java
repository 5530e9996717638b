/*
 * Stand-in for the Play billing library's response codes (stubs/: not the real Play store).
 */
package com.android.vending.billing.util;

public class ResponseCodes {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_NOT_OWNED = 8;

    public static String getDescription(int code) {
        switch (code) {
            case OK: return "OK";
            case USER_CANCELED: return "User canceled";
            case BILLING_UNAVAILABLE: return "Billing Unavailable";
            case ITEM_NOT_OWNED: return "Item not owned";
            case IabHelper.IABHELPER_USER_CANCELLED: return "User cancelled";
            case IabHelper.IABHELPER_BAD_RESPONSE: return "Bad response received";
            // Play billing also defines codes 2, 4, 5, 6 and 7, which this stub reports as
            // unknown.
            default: return "Unknown response code " + code;
        }
    }
}
