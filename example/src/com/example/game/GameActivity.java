/*
 * Sets up and starts the SDK in onCreate. The backend URI from its intent is written into
 * DefaultRestClient.baseUri, a login listener that prints each event is registered, and
 * GumpSDK.init is called with app id 1001 and its key. GumpSDK.start runs only when init reports
 * GumpSDK.CODE.OK, and ExampleRun waits for the activity that start opens.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;

import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.callback.InitializeCallback;
import com.lormebex.sdk.callback.LoginStateListener;

/**
 * A host game: points the SDK at its backend, initialises it, and opens the sign-in screen once
 * init is done. It prints what the SDK reports.
 */
public class GameActivity extends Activity {
    /** The backend's base URI, such as http://127.0.0.1:8080. */
    public static final String EXTRA_BACKEND = "backend";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Written before init is called; when the intent has no such extra, this stores null.
        DefaultRestClient.baseUri = getIntent().getStringExtra(EXTRA_BACKEND);
        // Registered before init and start, so no login event can arrive while the listener is
        // still unset.
        GumpSDK.setUserStateListener(new LoginStateListener() {
            @Override
            public void onLoginSuccess(GumpUser user) {
                System.out.println("logged in: userId=" + user.getUid() + " sessionKey=" + user.getSessionKey()
                        + " accountType=" + user.getAccountType());
            }

            @Override
            public void onLogout() {
                System.out.println("logged out");
            }

            @Override
            public void onLoginCanceled() {
                System.out.println("login canceled");
            }
        });
        GumpSDK.init(this, "1001", "example-key", new InitializeCallback() {
            @Override
            public void initComplete(int code) {
                System.out.println("init code: " + code);
                // Any other code only gets printed, and the game then never opens a sign-in
                // screen.
                if (code == GumpSDK.CODE.OK) {
                    GumpSDK.start(GameActivity.this);
                }
            }
        });
    }
}
