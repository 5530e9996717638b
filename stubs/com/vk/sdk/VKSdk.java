/*
 * Stand-in for the VK sign-in SDK (stubs/: not VK's own SDK). login asks the VK app, by an intent
 * for result, to sign the player in; its answer carries access_token, user_id and expires_in
 * (seconds, 0 for never), which onActivityResult saves and hands to the callback.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

public class VKSdk {
    public static final int REQUEST_CODE = 61992;
    public static final String ACTION_LOGIN = "com.vk.sdk.action.LOGIN";

    private static Context context;
    private static int appId;

    public static void initialize(Context appContext, int vkAppId) {
        context = appContext.getApplicationContext();
        appId = vkAppId;
    }

    static SharedPreferences preferences() {
        return context == null ? null : context.getSharedPreferences("vk_sdk", Context.MODE_PRIVATE);
    }

    /**
     * This stub only asks the VK app by intent, while VK's SDK falls back to a web sign-in when
     * that app is not installed.
     */
    public static void login(Fragment fragment, String... scope) {
        fragment.startActivityForResult(new Intent(ACTION_LOGIN).putExtra("client_id", appId)
                .putExtra("scope", scope), REQUEST_CODE);
    }

    /**
     * @return whether the result was the VK sign-in's
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode != Activity.RESULT_OK || token == null) {
            callback.onError(data == null ? "canceled" : String.valueOf(data.getStringExtra("error")));
            return true;
        }
        long expiresIn = data.getLongExtra("expires_in", 0);
        VKAccessToken accessToken = new VKAccessToken(token, data.getStringExtra("user_id"),
                expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
        accessToken.save();
        callback.onResult(accessToken);
        return true;
    }

    public static void logout() {
        if (preferences() != null) {
            preferences().edit().clear().commit();
        }
    }
}
