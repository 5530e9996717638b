/*
 * Sign-up screen shown inside SignContainerFragment. onCreateView inflates the layout and finds
 * its fields by resource name. onActivityCreated shows the parent's back button, sets its title
 * and wires the submit button. A click reads both fields and stops if isValidSignIn rejects them;
 * otherwise it runs a NetworkTask that posts them to the registration path. On success, the same
 * e-mail and password go to PassportManager.login; any other answer shows the server's message or
 * a fallback toast.
 */
package com.lormebex.sdk.login.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lormebex.sdk.ApiConfig;
import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetworkTask;
import com.lormebex.sdk.fragment.BasePassportFragment;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.passport.PassportManager;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.ResourceUtils;

import org.json.JSONObject;

/**
 * E-mail sign-up, opened from the sign-in screen: a new account is made on /gump/reg.do and then
 * logged in like an e-mail sign-in.
 */
public class SignUpFragment extends BasePassportFragment {
    private EditText usernameInput;
    private EditText passwordInput;
    private Button submitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are looked up by name at run time through ResourceUtils, so these
        // names must match the packaged resources.
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "fragment_signup"), container, false);
        usernameInput = (EditText) view.findViewById(ResourceUtils.getId(getActivity(), "username"));
        passwordInput = (EditText) view.findViewById(ResourceUtils.getId(getActivity(), "pwd"));
        submitButton = (Button) view.findViewById(ResourceUtils.getId(getActivity(), "submit"));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The parent must be a SignContainerFragment. Any other parent throws ClassCastException
        // here, and a missing parent leaves null for the next line.
        SignContainerFragment container = (SignContainerFragment) getParentFragment();
        container.setBackButtonVisibility(View.VISIBLE);
        container.setTitle(ResourceUtils.getString(getActivity(), "sign_up"));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameInput.getText().toString();
                String password = passwordInput.getText().toString();
                // No request is sent and no toast is shown here when the input is rejected.
                if (!isValidSignIn(username, password)) {
                    return;
                }
                register(getActivity(), username, password);
            }
        });
    }

    /**
     * The e-mail and password are final so the anonymous task can use them, both for registering
     * and for the login that follows.
     */
    private void register(final Activity activity, final String email, final String pwd) {
        // executeIfNetOk, below, starts the task. doInBackground builds and sends the request, and
        // onPostExecute reads the answer.
        new NetworkTask<ApiResponse>(activity) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return DefaultRestClient.createDefaultClient().path("/gump/reg.do")
                        .param(ApiConfig.ParamKeys.deviceIdParam, DeviceUtils.getDeviceId(activity))
                        .param(ApiConfig.ParamKeys.appIdParam, GumpSDK.appId).param(ApiConfig.ParamKeys.appKeyParam, GumpSDK.appKey)
                        .param(ApiConfig.ParamKeys.emailParam, email).param(ApiConfig.ParamKeys.passwdParam, pwd).execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                super.onPostExecute(response);
                JSONObject answer = (JSONObject) response.getData();
                // Success means a JSON answer with code 100000. A request that failed or returned
                // a body that isn't JSON has no data and counts as failure.
                if (answer != null && answer.optInt(ApiConfig.ParamKeys.codeParam) == 100000) {
                    // The registration answer is not used for a session; the account is logged in
                    // through PassportManager with the same e-mail and password.
                    PassportManager.getInstance(activity).login(activity, 1, email, pwd);
                } else {
                    // Falls back to the reg_fail string when there is no answer or its message is
                    // empty, for example after an HTTP error whose body isn't JSON.
                    String message = answer == null ? "" : answer.optString(ApiConfig.ParamKeys.msgParam);
                    Toast.makeText(activity, TextUtils.isEmpty(message) ? ResourceUtils.getString(activity, "reg_fail") : message,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.executeIfNetOk();
    }
}
