/*
 * Robolectric tests in which a button opens a DialogFragment whose WebView loads the backend's
 * login page. The test plays the page's part by calling closeWin on the JSPassport registered as
 * the sdk JavaScript interface, and the SDK then keeps the handed token and logs in. Other tests
 * put tokens straight into FBAccessToken and GoogleAccessToken, or put e-mail and quick-play
 * credentials into preferences. They then start the container with an action_type extra to check
 * each kind of auto-login, its fallback to the sign-in screen, recreation and expired tokens.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import com.lormebex.sdk.login.ui.FacebookDialogFragment;
import com.lormebex.sdk.login.ui.GoogleDialogFragment;
import com.lormebex.sdk.login.ui.SignContainerFragment;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.web.JSPassport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import standin.BackendServer;

/**
 * Facebook and Google web sign-in, auto-login on the next start, and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSignInTest extends SdkTestCase {

    /**
     * Finds the dialog fragment by tag, failing with the tag as the message if it is absent, then
     * searches the dialog window's view tree for the WebView.
     */
    private WebView dialogWebView(ContainerActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return find(fragment.getDialog().getWindow().getDecorView(), WebView.class);
    }

    /** What the login page does: a token from the server handed to the page's sdk bridge. */
    private void pageClosesWith(WebView webView, String uid, String handedToken) throws Exception {
        // The bridge exists only once the WebView has gone to a backend page. closeWin gets the
        // uid, the handed token and a session key that later shows up as the user's session key.
        JSPassport bridge = (JSPassport) shadowOf(webView).getJavascriptInterface("sdk");
        bridge.closeWin(uid, handedToken, "web-session");
        waitFor(() -> user != null);
    }

    /**
     * Registers a server token named tok plus the user id, mapped to an account with that id, and
     * returns it for the test to save on the device. For example, fb-1 gives tokfb-1, which the
     * saved-token test reads back.
     */
    private String serverToken(String userId) {
        String token = "tok" + userId;
        server.tokens.put(token, new BackendServer.Account(userId, userId, null));
        return token;
    }

    /**
     * The login type goes in as action_type, which makes the container try the auto-login of that
     * kind.
     */
    private static Intent startWith(int loginType) {
        return new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class).putExtra("action_type", loginType);
    }

    @Test
    public void facebookWithoutATokenOpensTheDialogAndTheBridgeLogsIn() throws Exception {
        ContainerActivity activity = openSignIn();
        view(activity, "fb_login").performClick();
        waitFor(() -> true);
        WebView webView = dialogWebView(activity, "fb");
        // The Facebook page is requested with isToken=1, while the Google one below uses
        // from=android.
        assertEquals(DefaultRestClient.baseUri + "/facebook2/login.do?appId=" + APP_ID + "&isToken=1",
                shadowOf(webView).getLastLoadedUrl());

        // the provider's own pages don't get the sdk bridge; the backend's page it returns to does
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.facebook.example/dialog/oauth");
        assertNull(shadowOf(webView).getJavascriptInterface("sdk"));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, DefaultRestClient.baseUri + "/facebook2/callback?code=1");
        // The handed token abc_3600 is split at the underscore, and only abc is kept as the
        // Facebook token. The user's account type is 5 but the saved login type is 7, so the two
        // differ for Facebook, while for Google below both are 8.
        pageClosesWith(webView, "fb-user", "abc_3600");
        assertEquals("fb-user", user.getUid());
        assertEquals("web-session", user.getSessionKey());
        assertEquals(5, user.getAccountType());
        assertEquals("abc", FBAccessToken.getCurrentAccessToken().getToken());
        assertEquals(7, GumpPreference.getInstance(activity).getLoginType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void googleWithoutATokenOpensTheDialogAndTheBridgeLogsIn() throws Exception {
        ContainerActivity activity = openSignIn();
        view(activity, "gl_login").performClick();
        waitFor(() -> true);
        WebView webView = dialogWebView(activity, "google");
        assertEquals(DefaultRestClient.baseUri + "/google/login.do?appId=" + APP_ID + "&from=android",
                shadowOf(webView).getLastLoadedUrl());

        // Google's handed token is split at @ instead, so xyz@3600 saves xyz.
        pageClosesWith(webView, "gl-user", "xyz@3600");
        assertEquals(8, user.getAccountType());
        assertEquals("xyz", GoogleAccessToken.getCurrentAccessToken().getToken());
        assertEquals(8, GumpPreference.getInstance(activity).getLoginType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRedirectCarryingAnErrorClosesTheDialog() throws Exception {
        ContainerActivity activity = openSignIn();
        view(activity, "fb_login").performClick();
        waitFor(() -> true);
        WebView webView = dialogWebView(activity, "fb");
        // A callback carrying error=access_denied dismisses the fb dialog. The sign-in container
        // fragment is left showing and nobody is logged in.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                DefaultRestClient.baseUri + "/facebook2/callback?error=access_denied");
        waitFor(() -> true);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fb"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SignContainerFragment.CONTAINER_TAG));
        assertNull(user);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void savedTokensLogInWithoutADialog() throws Exception {
        // With a Facebook token already saved, the button logs in with it directly and no dialog
        // tagged fb is added. The server session belongs to the account registered under tokfb-1.
        FBAccessToken.setCurrentAccessToken(new FBAccessToken(serverToken("fb-1"), null));
        ContainerActivity activity = openSignIn();
        view(activity, "fb_login").performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals("fb-1", user.getUid());
        assertEquals(server.tokens.get("tokfb-1"), server.sessions.get(user.getSessionKey()));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fb"));

        user = null;
        GoogleAccessToken.setCurrentAccessToken(new GoogleAccessToken(serverToken("gl-1"), null));
        ContainerActivity second = openSignIn();
        view(second, "gl_login").performClick();
        waitFor(() -> second.isFinishing());
        assertEquals("gl-1", user.getUid());
        assertEquals(8, user.getAccountType());
    }

    @Test
    public void nextStartLogsInAgainWithTheStoredType() throws Exception {
        server.accounts.put("ann@example.com", new BackendServer.Account("u-ann", "ann@example.com", "secret1"));
        // Type 1 logs in again from the quick user name and password saved in preferences.
        GumpPreference.getInstance(RuntimeEnvironment.getApplication()).setQuickUname("ann@example.com");
        GumpPreference.getInstance(RuntimeEnvironment.getApplication()).setQuickPwd("secret1");
        ContainerActivity activity = openContainer(startWith(1));
        waitFor(() -> activity.isFinishing());
        assertEquals("u-ann", user.getUid());

        // Type 4 uses the quick account the server holds for DEVICE_ID, with qpass saved as the
        // quick password. Types 7 and 8 below use the saved Facebook and Google tokens.
        server.quickAccounts.put(DEVICE_ID, new BackendServer.Account("u-quick", "quick", "qpass"));
        GumpPreference.getInstance(RuntimeEnvironment.getApplication()).setQuickPwd("qpass");
        ContainerActivity quick = openContainer(startWith(4));
        waitFor(() -> quick.isFinishing());
        assertEquals("u-quick", user.getUid());

        FBAccessToken.setCurrentAccessToken(new FBAccessToken(serverToken("fb-2"), null));
        ContainerActivity facebook = openContainer(startWith(7));
        waitFor(() -> facebook.isFinishing());
        assertEquals("fb-2", user.getUid());

        GoogleAccessToken.setCurrentAccessToken(new GoogleAccessToken(serverToken("gl-2"), null));
        ContainerActivity google = openContainer(startWith(8));
        waitFor(() -> google.isFinishing());
        assertEquals("gl-2", user.getUid());
    }

    @Test
    public void aFailedAutoLoginShowsTheSignInScreen() throws Exception {
        // The server's password differs from the saved one, so the type 1 auto-login is refused.
        // The container then falls back to the sign-in fragment instead of finishing.
        server.accounts.put("ann@example.com", new BackendServer.Account("u-ann", "ann@example.com", "changed"));
        GumpPreference.getInstance(RuntimeEnvironment.getApplication()).setQuickUname("ann@example.com");
        GumpPreference.getInstance(RuntimeEnvironment.getApplication()).setQuickPwd("secret1");
        ContainerActivity activity = openContainer(startWith(1));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SignContainerFragment.CONTAINER_TAG) != null);
        assertNull(user);
        assertFalse(activity.isFinishing());

        // and so does one that gets no answer
        server.stop();
        ContainerActivity unanswered = openContainer(startWith(1));
        waitFor(() -> unanswered.getSupportFragmentManager().findFragmentByTag(SignContainerFragment.CONTAINER_TAG) != null);
        assertFalse(unanswered.isFinishing());
    }

    @Test
    public void aRecreatedScreenDoesNotSendTheAutoLoginAgain() throws Exception {
        server.accounts.put("ann@example.com", new BackendServer.Account("u-ann", "ann@example.com", "secret1"));
        GumpPreference.getInstance(RuntimeEnvironment.getApplication()).setQuickUname("ann@example.com");
        GumpPreference.getInstance(RuntimeEnvironment.getApplication()).setQuickPwd("secret1");
        ActivityController<ContainerActivity> controller;
        // Building and recreating inside a block synchronized on server makes the recreation
        // happen before any server work that needs the same lock. The login sent by the first
        // instance is therefore still pending when the second instance appears.
        synchronized (server) {
            controller = Robolectric.buildActivity(ContainerActivity.class, startWith(1)).setup();
            controller.recreate();
        }
        waitFor(() -> controller.get().isFinishing());
        // After the activity finishes, the pause gives any second login time to show up. There
        // must be exactly one /gump/login.do request and one login 1 event, so the recreated
        // activity never sends its own.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(1, server.requests.stream().filter(r -> "/gump/login.do".equals(r.get("path"))).count());
        assertEquals(java.util.Arrays.asList("login 1"), events);
    }

    @Test
    public void anExpiredWebTokenOpensTheMatchingDialog() throws Exception {
        // An expiry of Date(1000), one second after the epoch, is long past. The dialog is already
        // present right after opening, tagged fb_token_refresh for Facebook and google_login for
        // Google, not the fb and google tags the buttons use.
        FBAccessToken.setCurrentAccessToken(new FBAccessToken("old", new Date(1000)));
        ContainerActivity activity = openContainer(startWith(7));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fb_token_refresh") instanceof FacebookDialogFragment);

        GoogleAccessToken.setCurrentAccessToken(new GoogleAccessToken("old", new Date(1000)));
        ContainerActivity google = openContainer(startWith(8));
        assertTrue(google.getSupportFragmentManager().findFragmentByTag("google_login") instanceof GoogleDialogFragment);
    }

    @Test
    public void initRestoresTheGoogleTokenWithoutAFacebookOne() throws Exception {
        GoogleAccessToken.setCurrentAccessToken(new GoogleAccessToken("saved", null));
        // Clearing the private static instance field of AccessTokenManager by reflection means the
        // backend restart cannot reuse the old manager. The new manager must bring back the saved
        // Google token even though no Facebook token was ever saved.
        java.lang.reflect.Field instance = Class.forName("com.lormebex.sdk.passport.AccessTokenManager").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        startBackendAgain();
        assertNull(FBAccessToken.getCurrentAccessToken());
        assertEquals("saved", GoogleAccessToken.getCurrentAccessToken().getToken());
    }

    @Test
    public void logoutClearsTheLoginTypeAndTheSavedToken() throws Exception {
        ContainerActivity activity = openSignIn();
        view(activity, "fb_login").performClick();
        waitFor(() -> true);
        pageClosesWith(dialogWebView(activity, "fb"), "fb-user", "abc_3600");

        // Logout resets the saved login type to -1 and clears the current Facebook token. It also
        // removes the cached copy from the AccessTokenManager shared preferences, and the
        // listener's last event is logout.
        GumpSDK.logout(activity);
        assertEquals(-1, GumpPreference.getInstance(activity).getLoginType());
        assertNull(FBAccessToken.getCurrentAccessToken());
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.gump.AccessTokenManager.SharedPreferences", 0).getString("com.gump.fb.AccessTokenManager.CachedAccessToken", null));
        assertEquals("logout", events.get(events.size() - 1));
    }

    /**
     * Stops and then starts the test backend, which the token-restoring test relies on to build
     * its state again.
     */
    private void startBackendAgain() throws Exception {
        stopBackend();
        startBackend();
    }
}
