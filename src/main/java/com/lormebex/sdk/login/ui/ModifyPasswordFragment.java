/*
 * Lets a user change or reset the password of an e-mail account, then leaves the screen.
 * onCreateView binds the form and hides the back button in the title bar. onActivityCreated
 * pre-fills the name and wires both buttons, and each button checks its input before calling
 * PassportManager with this fragment as the callback. onResult then either returns to sign-in
 * through the back stack or puts a fresh sign-in container in the login root, depending on
 * fromSignIn.
 */
package com.lormebex.sdk.login.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.fragment.BasePassportFragment;
import com.lormebex.sdk.passport.LoginCallback;
import com.lormebex.sdk.passport.PassportManager;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.ResourceUtils;

public class ModifyPasswordFragment extends BasePassportFragment implements LoginCallback {
    private EditText usernameInput;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private Button submitButton;
    private Button resetButton;
    private View titleBar;
    /**
     * The creator sets this before the fragment is added, and SignInFragment sets it true. When
     * true, the title bar is hidden and a success pops the back stack instead of replacing the
     * login root.
     */
    public boolean fromSignIn = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An e-mail login pre-fills the stored name.
        if (GumpPreference.getInstance(getActivity()).getLoginType() == GumpPreference.ACCOUNT_TYPE_REG) {
            String uname = GumpPreference.getInstance(getActivity()).getQuickUname();
            usernameInput.setText(uname);
        }
        titleBar.setVisibility(fromSignIn ? View.GONE : View.VISIBLE);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uname = usernameInput.getText().toString();
                String oldPwd = oldPasswordInput.getText().toString();
                String newPwd = newPasswordInput.getText().toString();
                // The checks run in order and stop at the first failure, each with its own toast:
                // a name under four characters such as "abc" fails here before the e-mail check is
                // reached.
                if (TextUtils.isEmpty(uname) || uname.length() < 4) {
                    Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "illegal_uname_tip"), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!DeviceUtils.isValidEmail(uname)) {
                    Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "invalid_email"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both the old and the new password must pass the base fragment's isValidPassword.
                if (!isValidPassword(oldPwd) || !isValidPassword(newPwd)) {
                    Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "illegal_pwd_tip"), Toast.LENGTH_SHORT).show();
                    return;
                }
                PassportManager.getInstance(getActivity()).modifyPassword(getActivity(), uname, oldPwd, newPwd, ModifyPasswordFragment.this);
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uname = usernameInput.getText().toString();
                String newPwd = newPasswordInput.getText().toString();
                // Reset needs no old password; the name and the new password go through the base
                // class's isValidSignIn instead of the checks above.
                if (!isValidSignIn(uname, newPwd)) {
                    return;
                }
                PassportManager.getInstance(getActivity()).resetPassword(getActivity(), uname, newPwd, ModifyPasswordFragment.this);

            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "fragment_mod_password"), container, false);
        usernameInput = (EditText) view.findViewById(ResourceUtils.getId(getActivity(), "username"));
        oldPasswordInput = (EditText) view.findViewById(ResourceUtils.getId(getActivity(), "old_pwd"));
        newPasswordInput = (EditText) view.findViewById(ResourceUtils.getId(getActivity(), "new_pwd"));
        submitButton = (Button) view.findViewById(ResourceUtils.getId(getActivity(), "submit"));
        resetButton = (Button) view.findViewById(ResourceUtils.getId(getActivity(), "reset"));
        titleBar = view.findViewById(ResourceUtils.getId(getActivity(), "title_bar"));
        // The back button is hidden whatever fromSignIn is.
        titleBar.findViewById(ResourceUtils.getId(getActivity(), "btn_back")).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResult(boolean result, Object... obj) {
        // Failures leave the form as it is, and so does an answer that comes after the screen has
        // gone or saved its state.
        if (result && isAdded() && !isStateSaved()) {
            // From sign-in, popping returns to the SignInFragment that pushed this screen under
            // "login"; otherwise a new container replaces whatever fills login_root.
            if (fromSignIn) {
                getFragmentManager().popBackStack();
            } else {
                getFragmentManager().beginTransaction().replace(ResourceUtils.getId(getActivity(), "login_root"), new SignContainerFragment(),
                        SignContainerFragment.CONTAINER_TAG).commit();
            }
        }
    }
}
