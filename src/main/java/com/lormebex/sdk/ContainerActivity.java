/*
 * Hosts the login screens. It locks the screen orientation from the SDK settings and inflates the
 * container layout. It then uses the "action_type" extra to choose between a fresh sign-in screen
 * and resuming the previous login type. Facebook-web or Google logins with a missing or expired
 * token get their own dialog. Every other case gets a progress dialog that carries the type as an
 * argument. The back key unwinds the fragment back stack before it reports a cancelled login.
 */
package com.lormebex.sdk;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.lormebex.sdk.login.ui.FacebookDialogFragment;
import com.lormebex.sdk.login.ui.GoogleDialogFragment;
import com.lormebex.sdk.login.ui.ProgressDialogFragment;
import com.lormebex.sdk.login.ui.SignContainerFragment;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.google.GoogleAccessToken;

/**
 *
 * 容纳登陆界面,更换账号界面等的容器Activity
 */
public class ContainerActivity extends FragmentActivity {

	private static final String LOG_TAG = "Gump Passport in " + ContainerActivity.class.getSimpleName();
	
	/**
	 * 登录的用户ID
	 */
    public static final String USER_ID = "userId";
    /**
     * 登录账号的类型
     */
    public static final String ACCOUNT_TYPE = "accountType";
    /**
     * 登陆账号的sessionKey
     */
    public static final String SESSION_KEY = "sessionKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(GumpSDK.getSettings().isScreenLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // -1 is the default when the extra is absent, and it means no earlier login type was
        // passed in.
        int actionType = getIntent().getIntExtra("action_type", -1);
        setContentView(ResourceUtils.getLayoutId(this, "login_container"));
        
        Logger.log(LOG_TAG, "Last login Type=" + actionType);
        
        if (actionType != -1) {//不是第一次显示SDK登陆页面
        	handleActionType(actionType);
        } else {//显示SDK登陆页面
        	addSignInFragment(actionType);
        }
    }

    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        // While fragments are on the back stack, back pops one and consumes the key, so the login
        // listener is not told of a cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK 
        		&& getSupportFragmentManager().getBackStackEntryCount() > 0) {
        	getSupportFragmentManager().popBackStack();
        	return true;
        }
       
        // This is reached only with an empty back stack. The listener hears the cancel, and then
        // the default handling finishes the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && GumpSDK.loginStateListener != null){
        	GumpSDK.loginStateListener.onLoginCanceled();
        }
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * 显示SDK登陆相关页面
	 * @param lastLoginType
	 */
	private void addSignInFragment(int lastLoginType) {
		// The fragment manager restores its fragments when the activity is recreated, so this tag
		// check stops a second container being added on top.
		if(getSupportFragmentManager().findFragmentByTag("sign_container") == null){
			SignContainerFragment fragment = new SignContainerFragment();
			getSupportFragmentManager().beginTransaction()
            .add(ResourceUtils.getId(this, "login_root"), fragment, "sign_container")
            .commit();
		}
	}

	/**
	 * 处理前一次成功登录的类型
	 * @param actionType
	 */
	private void handleActionType(int actionType) {
		// A token counts as unusable when it is either null or expired. Either way the user goes
		// back through the Facebook dialog.
		if (actionType == GumpPreference.ACCOUNT_TYPE_FB_WEB && 
        		(FBAccessToken.getCurrentAccessToken() == null 
        		|| FBAccessToken.getCurrentAccessToken().isExpired())) {
        	//如果不是第一次调用SDK,且前一次登陆是Facebook web
        	//则需要重新获取Facebook token
        	new FacebookDialogFragment().show(getSupportFragmentManager(), "fb_token_refresh");
        	
        } else if (actionType == GumpPreference.ACCOUNT_TYPE_GOOGLE && 
        		(GoogleAccessToken.getCurrentAccessToken() == null || GoogleAccessToken.getCurrentAccessToken().isExpired())) {
        	new GoogleDialogFragment().show(getSupportFragmentManager(), "google_login");
        	
        } else {
            // Retained under the tag "loging", so after recreation the existing dialog is shown
            // again rather than a duplicate being created.
            ProgressDialogFragment pdf = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("loging");
            if (pdf == null) {
	            pdf = new ProgressDialogFragment();
	            pdf.setRetainInstance(true);
	            Bundle args = new Bundle();
	            args.putInt("actionType", actionType);
	            pdf.setArguments(args);
	            pdf.show(getSupportFragmentManager(), "loging");
            } else {
            	getSupportFragmentManager().beginTransaction().show(pdf).commit();
            }
        }
	}
    
 

}
