/*
 * First page of the sign-in flow, shown inside SignContainerFragment's container view. It offers
 * email login, sign-up, a generated account, VK and Facebook login, and a link to the password
 * form. onCreate fetches the Passport singleton, and onCreateView binds the views and hides social
 * buttons that GumpSDK settings disable. onActivityCreated sets up the parent's title bar,
 * prefills the user name and wires every button. Sign-up and password pages are pushed onto the
 * same fragment manager's back stack, so the container's back button can pop them. Activity
 * results reach Passport through onActivityResult, which the container forwards here.
 */
package com.lormebex.sdk.fragment.passport;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.fragment.base.BasePassportFragment;
import com.lormebex.sdk.passport.Passport;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.utils.Logger;
import com.lormebex.sdk.utils.ResUtil;
import com.lormebex.sdk.utils.Utils;

public class SignChoiceFragment extends BasePassportFragment {

    private static final String TAG = "Gump Passport in SignChoiceFragment";

    private EditText etUsername, etPassword;
    private Button btnGumpLogin, btnGumpSignUp, btnPlay;
    private TextView btnMod;
    private Passport passport;

    private ImageView btnFB, btnVK;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "Feteched fbId:" + GumpSDK.FBID);
        passport = Passport.getInstance(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the parent is a SignContainerFragment: hosting this page elsewhere throws
        // ClassCastException, or NullPointerException with no parent. The parent's views already
        // exist, because the parent adds this child only after its own onCreateView.
        SignContainerFragment containerFragment = ((SignContainerFragment)getParentFragment());
        // This page is added to the child manager without a back stack entry, so there is nothing
        // to go back to and the back button is hidden; the title is cleared.
        containerFragment.setBackVisibility(View.INVISIBLE);
        containerFragment.setTitle("");
        // The logo is only ever turned on here, never off, so when the setting is false the
        // layout's default visibility stands.
        if(GumpSDK.getSettings().isShowLogo()){
            containerFragment.setLogoVisibility(View.VISIBLE);
            containerFragment.setLogo(ResUtil.getDrawableId(getActivity(), "logo"));
        }

        // A last passport type of 1 prefills the user name from the saved quick name; other types
        // leave the field as inflated.
        int type = GumpPreference.getPreference(getActivity()).getLastPassportType();
        if (type == 1) {
            String user = GumpPreference.getPreference(getActivity()).getQuickUName();
            etUsername.setText("" + user);
        }

        btnGumpLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uName = etUsername.getText().toString();
                String pwd = etPassword.getText().toString();

                // Same checks and order as ModPasswordFragment: a name of at least 4 characters,
                // then the email form, then a password of 6 to 20 characters. The first failure
                // shows its toast and stops.
                if (TextUtils.isEmpty(uName) || uName.length() < 4) {
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "illegal_uname_tip"), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!Utils.checkEmail(uName)) {
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "invalid_email"), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(pwd) || pwd.length() < 6 || pwd.length() > 20) {
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "illegal_pwd_tip"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Passes login type 1, the same value the prefill above checks for as the last
                // passport type.
                passport.doLogin(getActivity(), 1, uName, pwd);
            }
        });

        btnGumpSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addToBackStack lets the container's back button, which pops this same child
                // manager, return to the choice page.
                getFragmentManager().beginTransaction().addToBackStack("login").replace(ResUtil.getId(getActivity(), "container"), new SignUpFragment()).commit();
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passport.generateFakeAccount(getActivity());
            }
        });

        btnVK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passport.loginVK(SignChoiceFragment.this);
            }
        });

        btnFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuse a still valid Facebook token, otherwise show the Facebook login dialog
                if(FBAccessToken.getCurrentAccessToken() != null && !FBAccessToken.getCurrentAccessToken().isExpired()){
                    // The callback finishes the host activity when Passport asks for a UI change
                    // while this fragment is still attached, which ends the whole sign-in screen.
                    passport.loginWithFBToken(new UICallback() {
                        @Override
                        public void onNeedUIChange(boolean needChange, Object... obj) {
                            if (needChange && getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    });
                }else{
                    FacebookDialogFragment fbFragment = new FacebookDialogFragment();
                    // The dialog is shown through the parent's fragment manager, one level above
                    // the child stack, and keeps its instance across configuration changes.
                    fbFragment.setRetainInstance(true);
                    fbFragment.show(getParentFragment().getFragmentManager(), "fb");
                }
            }
        });

        btnMod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModPasswordFragment modFragment = new ModPasswordFragment();
                // With hideTitleBar set, the password page hides its own title bar, since the
                // container already shows one, and pops back here instead of replacing login_root
                // when it is done.
                modFragment.hideTitleBar = true;
                getFragmentManager().beginTransaction().addToBackStack("login").replace(ResUtil.getId(getActivity(), "container"), modFragment).commit();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(ResUtil.getLayoutId(getActivity(), "fragment_sign_choice"),
                container, false);

        etUsername = (EditText) contentView.findViewById(ResUtil.getId(getActivity(), "username"));
        etPassword = (EditText) contentView.findViewById(ResUtil.getId(getActivity(), "pwd"));

        btnGumpLogin = (Button) contentView.findViewById(ResUtil.getId(getActivity(), "gump_login"));
        btnGumpSignUp = (Button) contentView.findViewById(ResUtil.getId(getActivity(), "gump_reg"));
        btnPlay = (Button) contentView.findViewById(ResUtil.getId(getActivity(), "play"));
        btnVK = (ImageView) contentView.findViewById(ResUtil.getId(getActivity(), "vk_login"));
        btnFB = (ImageView) contentView.findViewById(ResUtil.getId(getActivity(), "fb_login"));
        btnMod = (TextView)contentView.findViewById(ResUtil.getId(getActivity(), "mod_pwd"));
        // The separator line is hidden only when both FB and VK are disabled; if either button is
        // enabled, the line stays.
        ImageView orline = (ImageView)contentView.findViewById(ResUtil.getId(getActivity(), "or_line"));

        if(!GumpSDK.getSettings().isFbEnable()){
            btnFB.setVisibility(View.GONE);
        }
        if(!GumpSDK.getSettings().isVkEnable()){
            btnVK.setVisibility(View.GONE);
        }

        if(!GumpSDK.getSettings().isFbEnable() && !GumpSDK.getSettings().isVkEnable()){
            orline.setVisibility(View.GONE);
        }
        return contentView;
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
        // Passport handles the result first; super runs only if Passport did not take it.
        if (!passport.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
