package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends SdkTestCase {

    @Test
    public void quickPlayMakesAnAccountForTheDeviceAndLogsIn() throws Exception {
        final ContainerActivity activity = openSignIn();
        view(activity, "play").performClick();
        waitFor(() -> user != null);

        assertEquals(4, user.getAccountType());
        assertEquals(server.quickAccounts.get(DEVICE_ID).userId, user.getUid());
        assertTrue(server.sessions.containsKey(user.getSessionKey()));
        assertEquals(4, GumpPreference.getInstance(activity).getLoginType());
        assertTrue(activity.isFinishing());
    }
}
