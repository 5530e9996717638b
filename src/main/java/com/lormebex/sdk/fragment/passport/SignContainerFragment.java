/*
 * Frame for the sign-in pages: a title bar with a back button, a title and a logo above a child
 * container. On first creation it adds SignChoiceFragment to the container. Child pages then push
 * later pages onto this fragment's child back stack, which the back button pops. Children change
 * the bar through the public setters, which touch views made in onCreateView, so the setters work
 * only after that. Every activity result received here goes to the choice page.
 */
package com.lormebex.sdk.fragment.passport;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormebex.sdk.fragment.base.BasePassportFragment;
import com.lormebex.sdk.utils.ResUtil;

public class SignContainerFragment extends BasePassportFragment {
    public static final String FRAGMENT_TAG = "sign_container";
    private ImageView btnBack, imLog;
    private TextView tvTitle;

    private SignChoiceFragment signChoiceFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(ResUtil.getLayoutId(getActivity(), "fragment_container"),
                container, false);
        btnBack = (ImageView) contentView.findViewById(ResUtil.getId(getActivity(), "btn_back"));
        tvTitle = (TextView) contentView.findViewById(ResUtil.getId(getActivity(), "title"));
        imLog = (ImageView) contentView.findViewById(ResUtil.getId(getActivity(), "log"));
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping an empty child back stack does nothing, so on the choice page the button
                // has no effect even if it is shown.
                getChildFragmentManager().popBackStack();
            }
        });

        // Adds the choice page only on first creation. After a restore, the child manager re-adds
        // it, so adding here again would duplicate it; it is found by its tag instead.
        if (savedInstanceState == null) {
            signChoiceFragment = new SignChoiceFragment();
            getChildFragmentManager().beginTransaction().add(ResUtil.getId(getActivity(), "container"), signChoiceFragment, "sign_choice").commit();
        } else {
            signChoiceFragment = (SignChoiceFragment) getChildFragmentManager().findFragmentByTag("sign_choice");
        }
    }

    public void setBackVisibility(int visible) {
        btnBack.setVisibility(visible);
    }

    public void setLogoVisibility(int visible){
        imLog.setVisibility(visible);
    }

    public void setLogo(int resId){
        imLog.setImageResource(resId);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called, and every request code goes to the choice page, which lets Passport
        // decide. After a restore, the reference comes from findFragmentByTag in
        // onActivityCreated.
        signChoiceFragment.onActivityResult(requestCode, resultCode, data);
    }
}
