/*
 * Reads device facts from Android system services: the secure-settings Android id, which
 * getDeviceId returns unchanged, whether a connected network is active, the network operator name
 * and whether the Play store package is installed. It also checks email format. Every method is
 * static, and the class keeps no state.
 */
package com.lormebex.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

/**
 * What the SDK reads off the device.
 */
public class DeviceUtils {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The id the servers know this device by: its Android id.
     */
    public static String getDeviceId(Context context) {
        return getAndroidId(context);
    }

    /**
     * The device counts as online only when the connectivity service exists and its active network
     * reports connected. A missing service or no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getOperator(Context context) {
        // An absent telephony service gives an empty string. Otherwise the result is the name the
        // TelephonyManager reports.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    /**
     * Whether the Google Play store is installed.
     */
    public static boolean hasGooglePlay(Context context) {
        try {
            // This looks the package up by name with flags 0. NameNotFoundException is how the
            // platform says it is not installed.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isValidEmail(String email) {
        // Null and empty input fail before the pattern is tried. A string must match the
        // platform's email pattern in full to pass.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
