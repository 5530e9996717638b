/*
 * Shows a progress dialog while PassportManager carries out a login action, then handles the
 * outcome. onCreate gets the manager and creates the dialog. onActivityCreated sends the action
 * from the "actionType" argument, with this fragment as both host and callback, and
 * onActivityResult lets the manager see results first. On success onResult dismisses the dialog
 * and either finishes the activity or makes sure a sign-in container sits in the login root.
 */
package com.lormebex.sdk.login.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.lormebex.sdk.passport.LoginCallback;
import com.lormebex.sdk.passport.PassportManager;
import com.lormebex.sdk.util.ResourceUtils;

public class ProgressDialogFragment extends DialogFragment implements LoginCallback {
    private ProgressDialog progressDialog;
    private PassportManager passportManager;
    private boolean loginDispatched;

    public ProgressDialogFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passportManager = PassportManager.getInstance(getActivity());
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (progressDialog == null) {
            setShowsDialog(false);
        }
        return progressDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments must be set with "actionType" before the fragment is attached. The login is
        // dispatched once per instance, so a retained one doesn't send it again when recreated.
        int actionType = getArguments().getInt("actionType");
        if (!loginDispatched) {
            loginDispatched = true;
            passportManager.dispatchLogin(this, actionType, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // As on the sign-in screen, PassportManager gets the result first (the VK sign-in's answer).
        if (!passportManager.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        if ((this.getDialog() != null) && this.getRetainInstance()) {
            this.getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onResult(boolean result, Object... vals) {
        // A failed result leaves the progress dialog showing.
        if (result) {
            this.dismiss();
            // vals[0] must exist and be a boxed Integer. The identity test matches a 0 boxed by
            // autoboxing or Integer.valueOf, because they share one cached instance, and any other
            // value leads to the sign-in container.
            if (Integer.valueOf(0) == vals[0]) {
                getActivity().finish();
            } else {
                // The container is added only if none exists, so a second success does not stack
                // another one.
                if (getFragmentManager().findFragmentByTag(SignContainerFragment.CONTAINER_TAG) == null) {
                    SignContainerFragment signContainerFragment = new SignContainerFragment();
                    getFragmentManager().beginTransaction().add(ResourceUtils.getId(getActivity(), "login_root"), signContainerFragment,
                            SignContainerFragment.CONTAINER_TAG)
                            .commit();
                }

            }

        }
    }
}
