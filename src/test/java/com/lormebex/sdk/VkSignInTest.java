/*
 * Robolectric tests for signing in with VK. The VK button starts an activity for result; the test
 * catches that intent from the shadow activity and answers it with a token, and the SDK then posts
 * the token to the backend's /v1/sdk/vk_login.do. They check the logged-in account and the saved
 * login type. They also cover auto-login on a later start with action_type 6, asking VK again once
 * its token has lapsed, and dropping a token the server refuses.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VkSignInTest extends SdkTestCase {

    /** The player signs in with VK: the VK app answers the SDK's request with a token. */
    private ContainerActivity signInWithVk(String token) throws Exception {
        // VK sign-in is turned on before the screen opens, because button visibility is set when
        // the screen is built.
        GumpSDK.getSettings().setVKEnable(true);
        ContainerActivity activity = openSignIn();
        view(activity, "vk_login").performClick();
        // The click must have started an activity for result with VKSdk.ACTION_LOGIN. That same
        // intent is then answered with RESULT_OK and the token, user id and expires_in extras,
        // standing in for the VK app.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VKSdk.ACTION_LOGIN, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("access_token", token).putExtra("user_id", "vk-9").putExtra("expires_in", 3600L));
        return activity;
    }

    @Test
    public void vkSignInPostsTheTokenAndLogsIn() throws Exception {
        // Only tokens in server.tokens are accepted, and this one maps to uid u-vk. A VK login
        // then gives account type 6 and stores login type 6.
        server.tokens.put("vk-token", new BackendServer.Account("u-vk", "vk-9", null));
        ContainerActivity activity = signInWithVk("vk-token");
        waitFor(() -> user != null);
        assertEquals("u-vk", user.getUid());
        assertEquals(6, user.getAccountType());
        assertEquals(6, GumpPreference.getInstance(activity).getLoginType());
        assertTrue(activity.isFinishing());

        // the next start logs in again through the bridge with the saved token
        user = null;
        // Clearing the request log makes lastRequest below see only the auto-login's request. This
        // proves the auto-login sent the token saved from the first sign-in.
        server.requests.clear();
        // action_type 6 starts the container as a VK auto-login with no click, so the test only
        // waits for the activity to finish.
        ContainerActivity next = openContainer(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("action_type", 6));
        waitFor(() -> next.isFinishing());
        assertEquals("u-vk", user.getUid());
        assertEquals("vk-token", server.lastRequest("/v1/sdk/vk_login.do").get("token"));

        // with the token lapsed, the auto-login asks VK again and ends logged in once VK answers
        VKSdk.logout();
        user = null;
        server.tokens.put("vk-token-2", new BackendServer.Account("u-vk", "vk-9", null));
        ContainerActivity lapsed = openContainer(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("action_type", 6));
        // The saved token is gone after VKSdk.logout, so the auto-login itself starts the VK
        // request. The test answers it with the second token registered above.
        Intent request = shadowOf(lapsed).getNextStartedActivityForResult().intent;
        shadowOf(lapsed).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "vk-token-2").putExtra("user_id", "vk-9").putExtra("expires_in", 3600L));
        waitFor(() -> lapsed.isFinishing());
        assertEquals(6, user.getAccountType());
        assertEquals("vk-token-2", server.lastRequest("/v1/sdk/vk_login.do").get("token"));
    }

    @Test
    public void aRefusedVkTokenIsDropped() throws Exception {
        // unknown-token is not in server.tokens. The request still reaches the server, after which
        // the current VK token is cleared, no user is set and the screen stays open.
        ContainerActivity activity = signInWithVk("unknown-token");
        waitFor(() -> server.lastRequest("/v1/sdk/vk_login.do") != null);
        waitFor(() -> VKAccessToken.currentToken() == null);
        assertNull(user);
        assertFalse(activity.isFinishing());
    }
}
