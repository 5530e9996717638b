/*
 * Form for changing a password with the old one, or resetting it with only a new one, for an
 * email-style user name. onCreateView binds the fields and hides the title bar's back button.
 * onActivityCreated may prefill the user name, shows or hides the whole title bar based on
 * hideTitleBar, and wires the two buttons. Each button validates input locally, showing a toast
 * and stopping at the first failed check, then hands the request to Passport with this fragment as
 * the callback. When Passport asks for a UI change, hideTitleBar decides whether the page pops
 * itself or replaces login_root with a fresh sign-in container.
 */
package com.lormebex.sdk.fragment.passport;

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
import com.lormebex.sdk.fragment.base.BasePassportFragment;
import com.lormebex.sdk.passport.Passport;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.utils.ResUtil;
import com.lormebex.sdk.utils.Utils;

public class ModPasswordFragment extends BasePassportFragment implements UICallback {

    private EditText etUser;
    private EditText etOldPwd;
    private EditText etNewPwd;
    private Button btnSubmit, btnReset;
    private View titleBar;

    /**
     * Read in onActivityCreated and onNeedUIChange, so it must be set before the fragment is
     * attached. SignChoiceFragment sets it to true when it pushes this page onto the container's
     * back stack. AutoLoginFragment opens the page through Fragment.instantiate and leaves it
     * false.
     */
    public boolean hideTitleBar = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The field is prefilled only when the stored auto-login type is 1; any other type leaves
        // it empty.
        if (GumpPreference.getPreference(getActivity()).getAutoLoginType() == 1) {
            String user = GumpPreference.getPreference(getActivity()).getQuickUName();
            etUser.setText(user);
        }

        titleBar.setVisibility(hideTitleBar ? View.GONE : View.VISIBLE);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uName = etUser.getText().toString();
                String oldPwd = etOldPwd.getText().toString();
                String newPwd = etNewPwd.getText().toString();
                // Checks run in order: name length, email form, then passwords. For example, a
                // 3-character name fails the length test, and the email check never runs.
                if (TextUtils.isEmpty(uName) || uName.length() < 4) {
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "illegal_uname_tip"), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!Utils.checkEmail(uName)) {
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "invalid_email"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The old and new passwords must both pass checkPwd, and one toast covers a
                // failure of either.
                if (!checkPwd(oldPwd) || !checkPwd(newPwd)) {
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "illegal_pwd_tip"), Toast.LENGTH_SHORT).show();
                    return;
                }

                Passport.getInstance(getActivity()).modPassword(getActivity(), uName, oldPwd, newPwd, ModPasswordFragment.this);

            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset path reads no old password, so whatever is in etOldPwd is ignored; the
                // user name checks are the same as for the submit button.
                String uName = etUser.getText().toString();
                String newPwd = etNewPwd.getText().toString();
                if (TextUtils.isEmpty(uName) || uName.length() < 4) {
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "illegal_uname_tip"), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!Utils.checkEmail(uName)) {
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "invalid_email"), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!checkPwd(newPwd)) {
                    Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "illegal_pwd_tip"), Toast.LENGTH_SHORT).show();
                    return;
                }

                Passport.getInstance(getActivity()).resetPwd(getActivity(), uName, newPwd, ModPasswordFragment.this);

            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(ResUtil.getLayoutId(getActivity(), "fragment_mod_password"),
                container, false);
        etUser = (EditText) contentView.findViewById(ResUtil.getId(getActivity(), "username"));
        etOldPwd = (EditText) contentView.findViewById(ResUtil.getId(getActivity(), "old_pwd"));
        etNewPwd = (EditText) contentView.findViewById(ResUtil.getId(getActivity(), "new_pwd"));
        btnSubmit = (Button) contentView.findViewById(ResUtil.getId(getActivity(), "submit"));
        btnReset = (Button) contentView.findViewById(ResUtil.getId(getActivity(), "reset"));
        titleBar = contentView.findViewById(ResUtil.getId(getActivity(), "title_bar"));
        // The back button inside the title bar is always hidden here; onActivityCreated decides
        // separately whether the title bar itself is shown.
        titleBar.findViewById(ResUtil.getId(getActivity(), "btn_back")).setVisibility(View.GONE);
        return contentView;
    }

    /**
     * Accepts 6 to 20 characters inclusive. A 5-character password fails, 6 and 20 pass, and 21
     * fails; an empty string fails before the length test.
     */
    private boolean checkPwd(String pwd) {
        return !TextUtils.isEmpty(pwd) && pwd.length() >= 6 && pwd.length() <= 20;
    }

    @Override
    public void onNeedUIChange(boolean isNeed, Object... args) {
        // When isNeed is false, the screen stays as it is, and so it does when the answer comes
        // after the page has gone or saved its state.
        if (isNeed && isAdded() && !isStateSaved()) {
            // With hideTitleBar true, this page was pushed onto the container's back stack, so
            // popping returns to the page below it. Otherwise it stands alone in login_root and is
            // replaced by a new container.
            if (hideTitleBar) {
                getFragmentManager().popBackStack();
            } else {
                getFragmentManager().beginTransaction().replace(ResUtil.getId(getActivity(), "login_root"), new SignContainerFragment()).commit();
            }
        }
    }
}
