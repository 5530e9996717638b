/*
 * Starts a login through Passport as soon as the page is ready, and lets the user break off to
 * another page. onCreate fetches the Passport singleton, and onCreateView inflates the layout and
 * wires the switch-user and change-password links. onActivityCreated, which runs after both, reads
 * the action type from the arguments and calls Passport.dispatchLogin with this fragment as both
 * host and callback. Either link, or a callback asking for a UI change, swaps the whole login_root
 * area for another page.
 */
package com.lormebex.sdk.fragment.passport;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormebex.sdk.fragment.base.BasePassportFragment;
import com.lormebex.sdk.passport.Passport;
import com.lormebex.sdk.passport.UICallback;
import com.lormebex.sdk.utils.ResUtil;

public class AutoLoginFragment extends BasePassportFragment implements UICallback {
    private Passport passport;

    private TextView tvChgePwd;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments bundle must be set before this point; getInt returns 0 when actionType is
        // missing.
        int type = bundle.getInt("actionType");
        // tvChgePwd is assigned only in onCreateView, which runs before this callback, so the view
        // exists here.
        tvChgePwd.setVisibility(View.VISIBLE);
        passport.dispatchLogin(this, type, this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passport = Passport.getInstance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(ResUtil.getLayoutId(getActivity(), "fragment_loging"),
                container, false);
        TextView tvChgeUser = (TextView) contentView.findViewById(ResUtil.getId(getActivity(), "switch_user"));
        tvChgePwd = (TextView) contentView.findViewById(ResUtil.getId(getActivity(), "change_pwd"));
        tvChgeUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both links call Passport.interruptAutoLogin first and then replace this fragment
                // inside login_root; no back stack entry is added, so pressing back does not
                // return to this page.
                Passport.interruptAutoLogin();
                getFragmentManager().beginTransaction().replace(ResUtil.getId(getActivity(), "login_root"),
                        Fragment.instantiate(
                                getActivity(),
                                SignContainerFragment.class.getName())
                ).commit();
            }
        });

        tvChgePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.interruptAutoLogin();
                getFragmentManager().beginTransaction().replace(ResUtil.getId(getActivity(), "login_root"),
                        Fragment.instantiate(
                                getActivity(),
                                ModPasswordFragment.class.getName())
                ).commit();
            }
        });

        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passport gets the first look at every result; super runs only when
        // passport.onActivityResult returns false, meaning it did not take the request.
        if (!passport.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNeedUIChange(boolean isNeed, Object... args) {
        // isVisible requires the fragment to be added, not hidden and with its view attached, so a
        // request that arrives after a link has already replaced this page is ignored.
        if (isNeed && isVisible()) {
            getFragmentManager().beginTransaction().replace(ResUtil.getId(getActivity(), "login_root"),
                    Fragment.instantiate(
                            getActivity(),
                            SignContainerFragment.class.getName())
            ).commit();
        }
    }
}
