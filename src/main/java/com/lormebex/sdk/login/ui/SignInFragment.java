/*
 * Runs the sign-in screen inside SignContainerFragment: e-mail login, registration, quick play,
 * password change, and the VK, Facebook and Google sign-ins. onCreateView binds the views and
 * hides each provider button that the SDK settings turn off. onActivityCreated sets up the
 * parent's title bar, pre-fills the last e-mail name and wires the buttons. Most buttons hand the
 * work to the shared PassportManager, while registration and password change push a screen into
 * the parent's "container" on the "login" back stack. Activity results, including the VK
 * sign-in's, reach onActivityResult and go to PassportManager first.
 */
package com.lormebex.sdk.login.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.fragment.BasePassportFragment;
import com.lormebex.sdk.passport.LoginCallback;
import com.lormebex.sdk.passport.PassportManager;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;

public class SignInFragment extends BasePassportFragment {
    private static final String LOG_TAG = "Gump Passport in SignInFragment";

    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginButton;
    private Button regButton;
    private Button playButton;
    private ImageView fbLoginButton;
    private ImageView vkLoginButton;
    private ImageView googleLoginButton;
    private TextView modPwdView;
    /**
     * Fetched once in onCreate, then used by the button handlers and by onActivityResult.
     */
    private PassportManager passportManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.e(LOG_TAG, "Feteched fbId:" + GumpSDK.FBID);
        passportManager = PassportManager.getInstance(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The parent must be a SignContainerFragment; this hides its back button and clears its
        // title.
        SignContainerFragment container = (SignContainerFragment) getParentFragment();
        container.setBackButtonVisibility(View.INVISIBLE);
        container.setTitle("");
        // The logo is only ever turned on here; when the settings hide it, its visibility stays as
        // the layout sets it.
        if (GumpSDK.getSettings().isShowLogo()) {
            container.setLogoVisibility(View.VISIBLE);
            container.setLogoImage(ResourceUtils.getDrawableId(getActivity(), "logo"));
        }
        // The name is pre-filled only when the last login was an e-mail one.
        if (GumpPreference.getInstance(getActivity()).getLastLoginType() == GumpPreference.ACCOUNT_TYPE_REG) {
            String uname = GumpPreference.getInstance(getActivity()).getQuickUname();
            usernameInput.setText("" + uname);
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String username = usernameInput.getText().toString();
                String password = passwordInput.getText().toString();

                // The base fragment's isValidSignIn stops an invalid name or password before any
                // request; login gets no callback from here.
                if (!isValidSignIn(username, password)) {
                    return;
                }
                passportManager.login(getActivity(), GumpPreference.ACCOUNT_TYPE_REG, username, password);

            }
        });
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment's manager is the parent's child manager, so "container" is the
                // parent's area, and the back stack entry lets the container's back button return
                // here.
                getFragmentManager().beginTransaction().addToBackStack("login")
                        .replace(ResourceUtils.getId(getActivity(), "container"), new SignUpFragment())
                        .commit();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play takes no input from the form; it only calls quickRegister.
                passportManager.quickRegister(getActivity());
            }
        });
        vkLoginButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This fragment is passed so that the VK sign-in's result comes back
                        // through onActivityResult below.
                        passportManager.loginVk(SignInFragment.this);
                    }
                }
        );
        fbLoginButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A cached token that has not expired signs in directly with no dialog;
                        // otherwise the Facebook dialog is shown.
                        if (FBAccessToken.getCurrentAccessToken() != null && !FBAccessToken.getCurrentAccessToken().isExpired()) {
                            passportManager.loginFacebook(
                                    new LoginCallback() {
                                        @Override
                                        public void onResult(boolean result, Object... vals) {
                                            // The activity finishes only when the first value is a
                                            // boxed 0 and the fragment is still attached, since
                                            // the answer can arrive after the fragment has gone.
                                            if (result
                                                    && Integer.valueOf(0) == vals[0]
                                                    && SignInFragment.this.getActivity() != null) {
                                                SignInFragment.this.getActivity().finish();
                                            }
                                        }
                                    }
                            );
                        } else {
                            FacebookDialogFragment fbFragment = new FacebookDialogFragment();
                            // Retaining keeps the fragment and its dialog through configuration
                            // changes. It is shown on the parent's manager, outside the child
                            // area, under the tag "fb".
                            fbFragment.setRetainInstance(true);
                            fbFragment.show(getParentFragment().getFragmentManager(), "fb");
                        }
                    }
                }
        );
        googleLoginButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same choice as for Facebook: a live cached Google token skips the
                        // dialog.
                        if (GoogleAccessToken.getCurrentAccessToken() != null && !GoogleAccessToken.getCurrentAccessToken().isExpired()) {
                            passportManager.loginGoogle(
                                    new LoginCallback() {
                                        @Override
                                        public void onResult(boolean result, Object... vals) {
                                            if (result
                                                    && Integer.valueOf(0) == vals[0]
                                                    && SignInFragment.this.getActivity() != null) {
                                                SignInFragment.this.getActivity().finish();
                                            }
                                        }
                                    }
                            );

                        } else {
                            GoogleDialogFragment googleFragment = new GoogleDialogFragment();
                            googleFragment.setRetainInstance(true);
                            // Shown on the parent's manager under the tag "google", which is the
                            // manager where its failure handler looks for the sign-in container.
                            googleFragment.show(getParentFragment().getFragmentManager(), "google");
                        }

                    }
                }
        );
        modPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ModifyPasswordFragment modifyPasswordFragment = new ModifyPasswordFragment();
                // Marks the screen as opened from sign-in, so it hides its title bar and, on
                // success, pops back to this fragment.
                modifyPasswordFragment.fromSignIn = true;
                getFragmentManager().beginTransaction().addToBackStack("login").replace(ResourceUtils.getId(getActivity(), "container"), modifyPasswordFragment).commit();
            }
        });


    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "fragment_signin"), container, false);
        usernameInput = (EditText) view.findViewById(ResourceUtils.getId(getActivity(), "username"));
        passwordInput = (EditText) view.findViewById(ResourceUtils.getId(getActivity(), "pwd"));
        loginButton = (Button) view.findViewById(ResourceUtils.getId(getActivity(), "gump_login"));
        regButton = (Button) view.findViewById(ResourceUtils.getId(getActivity(), "gump_reg"));
        playButton = (Button) view.findViewById(ResourceUtils.getId(getActivity(), "play"));
        vkLoginButton = (ImageView) view.findViewById(ResourceUtils.getId(getActivity(), "vk_login"));
        fbLoginButton = (ImageView) view.findViewById(ResourceUtils.getId(getActivity(), "fb_login"));
        googleLoginButton = (ImageView) view.findViewById(ResourceUtils.getId(getActivity(), "gl_login"));
        modPwdView = (TextView) view.findViewById(ResourceUtils.getId(getActivity(), "mod_pwd"));
        ImageView imageView = (ImageView) view.findViewById(ResourceUtils.getId(getActivity(), "or_line"));

        if (!GumpSDK.getSettings().isFbEnable()) {
            fbLoginButton.setVisibility(View.GONE);
        }
        if (!GumpSDK.getSettings().isVkEnable()) {
            vkLoginButton.setVisibility(View.GONE);
        }
        if (!GumpSDK.getSettings().isGoogleEnable()) {
            googleLoginButton.setVisibility(View.GONE);
        }
        // The divider is hidden only when all three providers are off; it stays if any one of them
        // is enabled.
        if (!GumpSDK.getSettings().isFbEnable() && !GumpSDK.getSettings().isVkEnable() && !GumpSDK.getSettings().isGoogleEnable()) {
            imageView.setVisibility(View.GONE);
        }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PassportManager consumes the results it recognizes, and any other result goes to the
        // default handling.
        if (!passportManager.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);

    }


}
