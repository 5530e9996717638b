/*
 * Robolectric tests that drive the sign-in screen of ContainerActivity. Each test types into views
 * and clicks them by resource name, then checks three things: the user set by the login callback,
 * the test backend's accounts, sessions and requests, and the login type saved in GumpPreference.
 * They cover quick play, e-mail sign-in and sign-up, password change and reset, field checks done
 * before any request, the back key and the screen settings. Server answers arrive asynchronously,
 * so each test waits on a condition, such as user becoming non-null or a given toast text, before
 * asserting. Checks decided during the click itself are asserted with no wait.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import com.lormebex.sdk.login.ui.ModifyPasswordFragment;
import com.lormebex.sdk.login.ui.SignUpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends SdkTestCase {

    /**
     * Fills the fields named username and pwd and presses gump_login, then returns at once without
     * waiting. Each caller picks its own condition to wait on: a login, a refusal toast, or
     * nothing at all.
     */
    private ContainerActivity signIn(String email, String password) throws Exception {
        ContainerActivity activity = openSignIn();
        type(activity, "username", email);
        type(activity, "pwd", password);
        view(activity, "gump_login").performClick();
        return activity;
    }

    /**
     * Puts the account straight into the server's map instead of going through sign-up. The user
     * id is u- followed by the e-mail, which is why the e-mail sign-in test expects that prefix on
     * the uid.
     */
    private void register(String email, String password) throws Exception {
        server.accounts.put(email, new BackendServer.Account("u-" + email, email, password));
    }

    @Test
    public void quickPlayMakesAnAccountForTheDeviceAndLogsIn() throws Exception {
        final ContainerActivity activity = openSignIn();
        view(activity, "play").performClick();
        waitFor(() -> user != null);

        // After quick play the user reports account type 4, and the saved login type is 4 as well.
        // The uid must be the one the server stored under DEVICE_ID, which ties the account to
        // this device.
        assertEquals(4, user.getAccountType());
        assertEquals(server.quickAccounts.get(DEVICE_ID).userId, user.getUid());
        assertTrue(server.sessions.containsKey(user.getSessionKey()));
        assertEquals(4, GumpPreference.getInstance(activity).getLoginType());
        assertTrue(activity.isFinishing());

        // Logging out and pressing play on a fresh screen must give the same uid. The second quick
        // play reaches the account already held for DEVICE_ID rather than a new one.
        String first = user.getUid();
        GumpSDK.logout(activity);
        // user is cleared by hand so the next wait sees the new login, not the one left over from
        // the first.
        user = null;
        view(openSignIn(), "play").performClick();
        waitFor(() -> user != null);
        assertEquals(first, user.getUid());
    }

    @Test
    public void quickPlayWithoutAnAnswerTellsTheAccountWasNotMade() throws Exception {
        // With the server stopped, the quick-account request gets no answer. The test waits for
        // the gen_quick_acc_err toast, and the activity must stay open with no user.
        server.stop();
        ContainerActivity activity = openSignIn();
        view(activity, "play").performClick();
        waitFor(() -> string("gen_quick_acc_err").equals(ShadowToast.getTextOfLatestToast()));
        assertNull(user);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutANetworkNothingIsSent() throws Exception {
        ContainerActivity activity = openSignIn();
        // Clearing the active network in the shadow ConnectivityManager makes the check fail
        // before anything is sent. The net_error toast is asserted right after the click with no
        // wait, and the server never sees a /quick/reg.do request.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        view(activity, "play").performClick();
        assertEquals(string("net_error"), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("/quick/reg.do"));
    }

    @Test
    public void emailSignInLogsInAndStoresTheLoginType() throws Exception {
        register("ann@example.com", "secret1");
        ContainerActivity activity = signIn("ann@example.com", "secret1");
        waitFor(() -> user != null);

        // The uid carries the u- prefix that register used. The account type and both saved login
        // types are 1, and the session key handed to the user exists on the server.
        assertEquals("u-ann@example.com", user.getUid());
        assertEquals(1, user.getAccountType());
        assertTrue(server.sessions.containsKey(user.getSessionKey()));
        assertEquals(1, GumpPreference.getInstance(activity).getLoginType());
        assertEquals(1, GumpPreference.getInstance(activity).getLastLoginType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emailSignInShowsTheServersRefusals() throws Exception {
        register("ann@example.com", "secret1");
        ContainerActivity activity = signIn("ann@example.com", "wrong12");
        waitFor(() -> string("illegal_pwd_invalid").equals(ShadowToast.getTextOfLatestToast()));

        // Only the user name is retyped, so the password field still holds the wrong one. An
        // unknown address gets illegal_user_not_exist instead of illegal_pwd_invalid, so the two
        // refusals are told apart by the server's answer.
        type(activity, "username", "bob@example.com");
        view(activity, "gump_login").performClick();
        waitFor(() -> string("illegal_user_not_exist").equals(ShadowToast.getTextOfLatestToast()));
        assertNull(user);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emailSignInWithoutAnAnswerStaysOnTheScreen() throws Exception {
        server.stop();
        ContainerActivity activity = signIn("ann@example.com", "secret1");
        // A request to a stopped server never reaches the success callback. The 300 ms sleep,
        // followed by a wait whose condition already holds, gives that failure time to arrive and
        // be handled before the test checks that nothing changed.
        Thread.sleep(300);
        waitFor(() -> true);
        assertNull(user);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fieldChecksRefuseBeforeAnyRequest() throws Exception {
        // Each refusal is asserted straight after the click, with no wait. The bare name gets
        // illegal_uname_tip, the dotted name without @ gets invalid_email, and the five-character
        // password gets illegal_pwd_tip, while seven-character ones such as secret1 pass
        // elsewhere. All three are decided on the device, so no /gump/login.do request reaches the
        // server.
        ContainerActivity activity = signIn("ann", "secret1");
        assertEquals(string("illegal_uname_tip"), ShadowToast.getTextOfLatestToast());
        type(activity, "username", "ann.example.com");
        view(activity, "gump_login").performClick();
        assertEquals(string("invalid_email"), ShadowToast.getTextOfLatestToast());
        type(activity, "username", "ann@example.com");
        type(activity, "pwd", "12345");
        view(activity, "gump_login").performClick();
        assertEquals(string("illegal_pwd_tip"), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("/gump/login.do"));
    }

    @Test
    public void signUpCreatesTheAccountAndLogsIn() throws Exception {
        ContainerActivity activity = openSignIn();
        // gump_reg switches to the sign-up form. The always-true wait gives that switch a turn
        // before the form's username and pwd fields are looked up, and submit then sends the
        // sign-up.
        view(activity, "gump_reg").performClick();
        waitFor(() -> true);
        type(activity, "username", "new@example.com");
        type(activity, "pwd", "secret1");
        view(activity, "submit").performClick();
        waitFor(() -> user != null);

        // The new account is read back from the server's map, so the logged-in uid must be the one
        // the server created for that address.
        assertEquals(server.accounts.get("new@example.com").userId, user.getUid());
        assertEquals(1, user.getAccountType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpRefusesATakenEmail() throws Exception {
        register("ann@example.com", "secret1");
        ContainerActivity activity = openSignIn();
        view(activity, "gump_reg").performClick();
        waitFor(() -> true);
        type(activity, "username", "ann@example.com");
        type(activity, "pwd", "other12");
        view(activity, "submit").performClick();
        // The expected text is a literal, not a resource looked up with string(). The stored
        // password must stay the old one, so a refused sign-up never overwrites the account.
        waitFor(() -> "This e-mail is already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret1", server.accounts.get("ann@example.com").passwd);
        assertNull(user);
    }

    @Test
    public void changeAndResetPasswordReachTheServer() throws Exception {
        register("ann@example.com", "secret1");
        ContainerActivity activity = openSignIn();
        view(activity, "mod_pwd").performClick();
        waitFor(() -> true);
        // The modify-password form opened by mod_pwd hides the title_bar.
        assertEquals(View.GONE, view(activity, "title_bar").getVisibility());
        type(activity, "username", "ann@example.com");
        type(activity, "old_pwd", "secret1");
        type(activity, "new_pwd", "secret2");
        view(activity, "submit").performClick();
        waitFor(() -> string("mod_pwd_success").equals(ShadowToast.getTextOfLatestToast()));
        // The change is checked on the server itself: the stored password is now secret2.
        assertEquals("secret2", server.accounts.get("ann@example.com").passwd);

        // success goes back to the sign-in screen, where the old password no longer works
        type(activity, "username", "ann@example.com");
        type(activity, "pwd", "secret1");
        view(activity, "gump_login").performClick();
        waitFor(() -> string("illegal_pwd_invalid").equals(ShadowToast.getTextOfLatestToast()));

        // The reset path takes only the user name and a new password, with no old one, and is sent
        // with reset instead of submit. This backend stores the new password at once, alongside
        // the mail_sent_success toast.
        view(activity, "mod_pwd").performClick();
        waitFor(() -> true);
        type(activity, "username", "ann@example.com");
        type(activity, "new_pwd", "secret3");
        view(activity, "reset").performClick();
        waitFor(() -> string("mail_sent_success").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret3", server.accounts.get("ann@example.com").passwd);
    }

    @Test
    public void aPasswordChangeAnsweredAfterTheScreenStoppedLeavesItAsItIs() throws Exception {
        register("ann@example.com", "secret1");
        // The activity is built through a controller so the test can pause and stop it while the
        // request is in flight.
        ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class).setup();
        ContainerActivity activity = controller.get();
        view(activity, "mod_pwd").performClick();
        waitFor(() -> true);
        type(activity, "username", "ann@example.com");
        type(activity, "old_pwd", "secret1");
        type(activity, "new_pwd", "secret2");
        // The click and the stop happen inside one block synchronized on server. Any server work
        // that takes the same lock therefore waits until the activity is stopped, and its answer
        // reaches a stopped screen.
        synchronized (server) {
            view(activity, "submit").performClick();
            controller.pause().stop();
        }
        waitFor(() -> string("mod_pwd_success").equals(ShadowToast.getTextOfLatestToast()));
        controller.start().resume();
        assertEquals("secret2", server.accounts.get("ann@example.com").passwd);
        // A success on a running screen returns to sign-in. Here the restarted activity still
        // shows old_pwd, so a late answer leaves the modify-password form in place while the
        // password is still changed.
        assertNotNull(view(activity, "old_pwd"));
    }

    @Test
    public void changePasswordShowsTheServersRefusal() throws Exception {
        register("ann@example.com", "secret1");
        ContainerActivity activity = openSignIn();
        view(activity, "mod_pwd").performClick();
        waitFor(() -> true);
        type(activity, "username", "ann@example.com");
        type(activity, "old_pwd", "wrong12");
        type(activity, "new_pwd", "secret2");
        view(activity, "submit").performClick();
        waitFor(() -> string("illegal_pwd_invalid").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret1", server.accounts.get("ann@example.com").passwd);
    }

    @Test
    public void backOnTheSignInScreenTellsTheListener() throws Exception {
        ContainerActivity activity = openSignIn();
        // A volume key passed to onKeyDown must not reach the listener. Only the back key adds the
        // canceled event, and it is the first event recorded.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(events.isEmpty());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("canceled", events.get(0));
    }

    @Test
    public void settingsChangeTheScreen() throws Exception {
        // Settings are read when the screen is built, so they are set before openSignIn. Changed
        // values take effect only on the second screen opened below.
        GumpSDK.getSettings().setFBEnable(false);
        GumpSDK.getSettings().setGoogleEnable(false);
        GumpSDK.getSettings().setLogoShow(true);
        GumpSDK.getSettings().setScreenLandscape(false);
        ContainerActivity activity = openSignIn();
        assertEquals(View.GONE, view(activity, "fb_login").getVisibility());
        assertEquals(View.GONE, view(activity, "vk_login").getVisibility());
        assertEquals(View.GONE, view(activity, "gl_login").getVisibility());
        assertEquals(View.GONE, view(activity, "or_line").getVisibility());
        assertEquals(View.VISIBLE, view(activity, "log").getVisibility());
        // setScreenLandscape(false) gives a portrait orientation request, and true gives a
        // landscape one.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // With the Facebook, VK and Google buttons all gone, the or_line divider is hidden too.
        // Enabling VK alone brings both the VK button and the divider back.
        GumpSDK.getSettings().setVKEnable(true);
        GumpSDK.getSettings().setScreenLandscape(true);
        activity = openSignIn();
        assertEquals(View.VISIBLE, view(activity, "vk_login").getVisibility());
        assertEquals(View.VISIBLE, view(activity, "or_line").getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
