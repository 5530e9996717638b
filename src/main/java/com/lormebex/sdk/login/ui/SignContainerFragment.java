/*
 * Hosts the sign-in flow: a title bar with a back button, a title and a logo above a child area
 * where SignInFragment starts and other screens are pushed. Child screens drive the title bar
 * through the setters, which need onCreateView to have run first. Activity results are handed on
 * to the sign-in child.
 */
package com.lormebex.sdk.login.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormebex.sdk.fragment.BasePassportFragment;
import com.lormebex.sdk.util.ResourceUtils;

public class SignContainerFragment extends BasePassportFragment {
    /**
     * The other login fragments look up this tag to find an existing container before adding a new
     * one.
     */
    public static final String CONTAINER_TAG = "sign_container";
    private ImageView backButton;
    private TextView titleView;
    private ImageView logoView;
    /**
     * Kept so that activity results have a target; set in onActivityCreated.
     */
    private SignInFragment signInFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "fragment_container"), container, false);
        backButton = (ImageView) view.findViewById(ResourceUtils.getId(getActivity(), "btn_back"));
        titleView = (TextView) view.findViewById(ResourceUtils.getId(getActivity(), "title"));
        logoView = (ImageView) view.findViewById(ResourceUtils.getId(getActivity(), "log"));
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops the child back stack, so screens pushed under "login" return to
                // sign-in.
                getChildFragmentManager().popBackStack();
            }
        });
        // On recreation the child manager restores its own fragments, so sign-in is added only on
        // first creation and found by its tag after that.
        if (savedInstanceState == null) {
            signInFragment = new SignInFragment();
            getChildFragmentManager().beginTransaction().add(ResourceUtils.getId(getActivity(), "container"), signInFragment, "sign_in").commit();
        } else {
            signInFragment = (SignInFragment) getChildFragmentManager().findFragmentByTag("sign_in");
        }
    }

    public void setBackButtonVisibility(int visibility) {
        backButton.setVisibility(visibility);
    }

    public void setLogoVisibility(int visibility) {
        logoView.setVisibility(visibility);
    }

    public void setLogoImage(int imgRes) {
        logoView.setImageResource(imgRes);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the sign-in child, whose handler offers it to PassportManager
        // first.
        signInFragment.onActivityResult(requestCode, resultCode, data);
    }
}
