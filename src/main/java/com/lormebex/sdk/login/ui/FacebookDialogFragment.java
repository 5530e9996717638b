/*
 * Shows a sign-in dialog for the Facebook account type and reacts when it fails. Unless setDialog
 * injected a dialog before onCreate, onCreate builds an AuthDialog with an error parser that turns
 * a redirect URL into a PassportException. Its completion listener, on failure, removes this
 * fragment and makes sure a sign-in container sits in the login root. onCreateDialog hands that
 * same dialog to the framework, and the URL helpers merge query and fragment parameters into a
 * Bundle for the parser.
 */
package com.lormebex.sdk.login.ui;

import android.app.Dialog;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.lormebex.sdk.ApiConfig;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.passport.AuthDialog;
import com.lormebex.sdk.passport.PassportException;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FacebookDialogFragment extends DialogFragment {
    private static final String TAG = "FacebookDialogFragment";
    /**
     * Built in onCreate unless setDialog supplied one first; onCreateDialog returns this same
     * instance.
     */
    private Dialog dialog;

    /**
     * An error_code with this value counts as an access denial, just like the access-denied error
     * names.
     */
    private static final int ACCESS_DENIED_CODE = 4201;

    public FacebookDialogFragment() {
    }

    /**
     * Takes effect only if called before onCreate, where a non-null dialog stops the default one
     * from being built.
     */
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = this.getActivity();

        if (this.dialog == null) {
            this.dialog = new AuthDialog.Builder(activity)
                    .setErrorParser(
                            new AuthDialog.ErrorParser() {
                                @Override
                                public Exception parseError(String url) {
                                    // Only URLs under the API base URL are inspected; any other
                                    // URL returns null, so this parser reports no error for it.
                                    if (url.startsWith(ApiConfig.getBaseUrl())) {
                                        Bundle values = parseUrl(url);
                                        // Each field falls back through alternative parameter
                                        // names, and the first one present wins: error before
                                        // error_type, and error_msg before error_message before
                                        // error_description.
                                        String error = values.getString("error");
                                        if (error == null) {
                                            error = values.getString("error_type");
                                        }

                                        String errorMessage = values.getString("error_msg");
                                        if (errorMessage == null) {
                                            errorMessage = values.getString("error_message");
                                        }
                                        if (errorMessage == null) {
                                            errorMessage = values.getString("error_description");
                                        }
                                        String errorCode = values.getString("error_code");
                                        // -1 marks a missing code: an absent, empty or non-numeric
                                        // error_code ends here, so error_code=abc gives -1 while
                                        // error_code=4201 gives 4201.
                                        int errorCodeInt = -1;
                                        if (!TextUtils.isEmpty(errorCode)) {
                                            try {
                                                errorCodeInt = Integer.parseInt(errorCode);
                                            } catch (NumberFormatException e) {
                                                errorCodeInt = -1;
                                            }
                                        }
                                        // The URL counts as a success only when the name, the
                                        // message and the code are all absent.
                                        if (TextUtils.isEmpty(error) && TextUtils.isEmpty(errorMessage) && errorCodeInt == -1)
                                            // no errors, fine
                                            return null;
                                        // && binds tighter than ||, so code 4201 is a denial even
                                        // with no error name: a URL carrying only error_code=4201
                                        // returns the DEFAULT_CODE exception.
                                        if (error != null && (error.equals("access_denied") || error.equals("OAuthAccessDeniedException"))
                                                || errorCodeInt == ACCESS_DENIED_CODE) {
                                            return new PassportException(PassportException.DEFAULT_CODE);
                                        }
                                        // Every other error gets OTHER_CODE and the message found
                                        // above, which is null when only a name or a code was
                                        // sent.
                                        PassportException exception = new PassportException(errorMessage);
                                        exception.setCode(PassportException.OTHER_CODE);
                                        return exception;
                                    }
                                    return null;
                                }
                            }
                    ).setCompleteListener(
                            new AuthDialog.CompleteListener() {
                                @Override
                                public void onComplete(Bundle values, PassportException error) {
                                    // Only failures are handled; a null error makes this listener
                                    // do nothing.
                                    if (error != null) {
                                        error.printStackTrace();
                                        // With a container already present the fragment only
                                        // removes itself; otherwise the removal and the new
                                        // container's insertion into login_root commit in one
                                        // transaction.
                                        if (getFragmentManager().findFragmentByTag(SignContainerFragment.CONTAINER_TAG) != null) {
                                            getFragmentManager().beginTransaction().remove(FacebookDialogFragment.this).commit();
                                        } else {
                                            SignContainerFragment signContainerFragment = new SignContainerFragment();
                                            getFragmentManager().beginTransaction().remove(FacebookDialogFragment.this)
                                                    .replace(ResourceUtils.getId(getActivity(), "login_root"), signContainerFragment,
                                                            SignContainerFragment.CONTAINER_TAG)
                                                    .commit();
                                        }
                                    }
                                }
                            }
                    ).build(GumpPreference.ACCOUNT_TYPE_FB);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a dialog the fragment stops acting as a dialog, so the null returned below is
        // never displayed.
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
        // On a retained instance, clearing the dismiss message stops the view teardown from being
        // reported to the fragment as a dismissal.
        if ((this.getDialog() != null) && this.getRetainInstance()) {
            this.getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Parses a URL and returns the various components thereof.
     *
     * @param url The URL to parse.
     * @return The components of the URL.
     */
    protected Bundle parseUrl(String url) {
        // Query parameters go in first and fragment parameters are copied over them, so ?a=1#a=2
        // gives a = "2".
        Uri u = Uri.parse(url);
        Bundle b = parseQueryString(u.getQuery());
        b.putAll(parseQueryString(u.getFragment()));
        return b;
    }

    /**
     * Parses a query string into a collection of keys and values.
     *
     * @param queryString The query string to parse.
     * @return A collection of parameters.
     */
    public Bundle parseQueryString(String queryString) {
        Bundle b = new Bundle();
        if (!TextUtils.isEmpty(queryString)) {
            String array[] = queryString.split("&");
            for (String parameter : array) {
                // Pairs split on every '=': x=1&y&z=a=b gives x = "1" and y = "", while z splits
                // into three parts and is dropped; a later duplicate key overwrites an earlier
                // one.
                String v[] = parameter.split("=");
                try {
                    if (v.length == 2) {
                        b.putString(
                                URLDecoder.decode(v[0], "UTF-8"),
                                URLDecoder.decode(v[1], "UTF-8"));
                    } else if (v.length == 1) {
                        b.putString(URLDecoder.decode(v[0], "UTF-8"),
                                "");
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    Logger.log(TAG, e.getMessage());
                }
            }
        }
        return b;
    }

}
