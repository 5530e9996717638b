/*
 * Shows the sign-in dialog for the Google account type in the same way as the Facebook fragment,
 * but sets no URL error parser. Unless setDialog injected a dialog before onCreate, onCreate
 * builds an AuthDialog whose completion listener, on failure, removes this fragment and adds a
 * sign-in container to the login root if none is there. onCreateDialog returns that dialog.
 */
package com.lormebex.sdk.login.ui;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.passport.AuthDialog;
import com.lormebex.sdk.passport.PassportException;
import com.lormebex.sdk.util.ResourceUtils;

public class GoogleDialogFragment extends DialogFragment {

    private Dialog dialog;
    public static final String TAG = "GoogleDialogFragment";

    public GoogleDialogFragment() {
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = this.getActivity();

        // Builds only when nothing was injected; since no parser is set, any error comes from
        // AuthDialog itself.
        if (this.dialog == null) {
            this.dialog = new AuthDialog.Builder(activity).setCompleteListener(
                    new AuthDialog.CompleteListener() {

                        @Override
                        public void onComplete(Bundle values, PassportException error) {
                            if (error != null) {
                                error.printStackTrace();
                                // With an existing container only this fragment is removed;
                                // otherwise the removal and the insertion commit in one
                                // transaction.
                                if (getFragmentManager().findFragmentByTag(SignContainerFragment.CONTAINER_TAG) != null) {
                                    getFragmentManager().beginTransaction().remove(GoogleDialogFragment.this).commit();
                                } else {
                                    SignContainerFragment signContainerFragment = new SignContainerFragment();
                                    getFragmentManager().beginTransaction().remove(GoogleDialogFragment.this)
                                            .replace(ResourceUtils.getId(getActivity(), "login_root"), signContainerFragment,
                                                    SignContainerFragment.CONTAINER_TAG)
                                            .commit();
                                }
                            }
                        }
            }
            ).build(GumpPreference.ACCOUNT_TYPE_GOOGLE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no dialog the fragment stops acting as a dialog, so the null below is not
        // displayed.
        if (this.dialog == null) {
            this.setShowsDialog(false);
        }

        return this.dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.dialog instanceof AuthDialog) {
            AuthDialog authDialog = (AuthDialog) this.dialog;
            authDialog.updateLayout();
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message on a retained instance keeps the view teardown from being
        // reported as a dismissal.
        if ((this.getDialog() != null) && this.getRetainInstance()) {
            this.getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }
}
