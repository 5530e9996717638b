/*
 * Runs every login and password flow of the SDK from one process-wide instance. getInstance must
 * be called with an Activity first, because the field initializer and the constructor read the
 * stored static activity, and the constructor builds the Facebook, VK and Google handlers only
 * when settings enable them. dispatchLogin maps an account type to its flow. Account flows post to
 * a server path, parse the JSON reply, store credentials in GumpPreference, and report success to
 * GumpSDK.loginStateListener and failure through toasts and the LoginCallback. quickRegister
 * chains into quickLogin once the server returns new credentials.
 */
package com.lormebex.sdk.passport;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.lormebex.sdk.ApiConfig;
import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetworkTask;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bean.LoginInfo;
import com.lormebex.sdk.bridge.FbLoginBridge;
import com.lormebex.sdk.bridge.VkLoginBridge;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.parser.LoginParser;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.google.GoogleLogin;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.fb.FBLoginHandler;

import org.json.JSONObject;

/**
 * Passport管理器，在这里完成各种登录方式
 */
public class PassportManager {

    private static final String TAG = "Gump Passport in Passport";
    /**
     * Replaced on every getInstance call and shared by all of them; the constructor reads
     * whichever value is set when the singleton is first made.
     */
    private static Activity activity;
    /**
     * Created lazily by getInstance and reused afterwards, so the handlers keep the Activity they
     * were first built with.
     */
    private static PassportManager instance = null;
    /**
     * Each handler stays null when its login type is disabled in settings, or for VK also when the
     * bridge class cannot be loaded; every use checks for null first.
     */
    private FBLoginHandler fbLogin;
    private GoogleLogin googleLogin;
    private VkLoginBridge vkBridge;
    private long lastDispatchTime;
    private Handler handler = new Handler(activity.getMainLooper());

    /**
     * 用于中断VK自动登录
     */
    public static void interruptAutoLogin() {
        // Passes true here, whereas dispatchLogin passes false. Requires getInstance to have run,
        // since instance is read directly.
        if (instance.vkBridge != null) {
            instance.vkBridge.interruptAutoLogin(true);
        }
    }

    /**
     * 获取Passport登录管理器，默认获取Activity 所以必须在Activity初始化的时候调用Passport。
     *
     * @param currentActivity 用于登录和Login时使用
     * @return 登录管理器
     */
    public static PassportManager getInstance(Activity currentActivity) {
        // Stored before the null check, so every call updates the Activity, though only the first
        // call's value reaches the constructor.
        activity = currentActivity;
        Logger.d(TAG, "activity=" + activity);
        if (instance == null) {
            instance = new PassportManager();
        }


        // Only the VK bridge is told about the new Activity; the Facebook and Google handlers keep
        // their original one.
        if (instance.vkBridge != null) {
            instance.vkBridge.refreshContext(activity);
        }

        return instance;
    }


    /**
     * 构造Passport管理器，根据配置初始化各登录方式。
     */
    private PassportManager() {

        // Settings are read only here, so changing them later has no effect on an existing
        // instance.
        if (GumpSDK.getSettings().isFbEnable()) {
            fbLogin = new FBLoginHandler(activity);
        }

        if (GumpSDK.getSettings().isVkEnable()) {
            // createVkBridge returns null when reflection fails, in which case VK stays disabled
            // and init is skipped.
            vkBridge = createVkBridge();
            if (vkBridge != null) {
                vkBridge.init(activity);
            }
        }

        if (GumpSDK.getSettings().isGoogleEnable()) {
            googleLogin = new GoogleLogin(activity);
        }

    }

    private VkLoginBridge createVkBridge() {
        VkLoginBridge bridge = null;
        try {
            // Loaded by name at run time, so there is no compile-time reference to the
            // implementation. Any of the three caught failures prints a stack trace and leaves the
            // result null.
            bridge = (VkLoginBridge) Class.forName("com.lormebex.sdk.bridge.impl.VKLoginBridgeImpl").newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return bridge;
    }

    private FbLoginBridge createFbBridge() {
        FbLoginBridge bridge = null;
        try {
            bridge = (FbLoginBridge) Class.forName("com.lormebex.sdk.bridge.impl.FBLoginBridgeImpl").newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return bridge;
    }


    /**
     * 在这里区分和调用各种登录方式
     */
    public void dispatchLogin(Fragment fragment, int loginType, final LoginCallback callback) {
        lastDispatchTime = System.currentTimeMillis();
        Logger.d(TAG, "dispatchLogin type=" + loginType);

        // Any explicit dispatch stops a VK auto-login in progress, passing false to the bridge.
        if (vkBridge != null)
            vkBridge.interruptAutoLogin(false);//切换时必定中断登录

        // loginType is one of the GumpPreference account-type constants. An unknown value does
        // nothing and the callback is never called.
        switch (loginType) {
            // Both Facebook variants take the same path, using the token currently held by
            // FBAccessToken.
            case GumpPreference.ACCOUNT_TYPE_FB:
            case GumpPreference.ACCOUNT_TYPE_FB_WEB:
                loginFacebook(callback);
                break;
            case GumpPreference.ACCOUNT_TYPE_GOOGLE:
                loginGoogle(callback);
                break;
            // Signs in with the user name and password saved in GumpPreference under the quick
            // keys; login() writes these after a successful sign-in, and quickRegister writes its
            // own.
            case GumpPreference.ACCOUNT_TYPE_REG:
                gumpLogin(fragment.getActivity(), callback);
                
                break;
            // silent is false, so a failure reaches the callback.
            case GumpPreference.ACCOUNT_TYPE_QUICK_REG:
            	quickLogin(fragment.getActivity(), false, callback);
                
                break;
            // The VK bridge reports its outcome itself; the callback is not used on this branch.
            case GumpPreference.ACCOUNT_TYPE_VK:
                if (vkBridge != null) {
                    vkBridge.login(fragment, false);
                }
                break;
            default:
                break;

        }
    }

    /**
     * 快速注册，成功后自动快速登录
     */
    public void quickRegister(final Activity activity) {

		new NetworkTask<ApiResponse>(activity) {

			@Override
           protected ApiResponse doInBackground(Void... params) {

                // Sends the device id with the app id and key; the reply carries the newly created
                // quick account's name and password.
                ApiResponse response = DefaultRestClient.createDefaultClient().path("/quick/reg.do")
                        .param(ApiConfig.ParamKeys.deviceIdParam, DeviceUtils.getDeviceId(activity))
                        .param(ApiConfig.ParamKeys.appIdParam, GumpSDK.appId).param(ApiConfig.ParamKeys.appKeyParam, GumpSDK.appKey)
                        .execute();
                return response;
            }

			@Override
			protected void onPostExecute(ApiResponse response) {
				super.onPostExecute(response);
				
					Logger.e(TAG, "/quick/reg.do response received");

                    // A non-null LoginInfo means the account was created. Both login types become
                    // quick registration, the returned name and password are saved, and quickLogin
                    // runs silently with no callback, so only the listener and the finished
                    // Activity show the outcome.
                    LoginInfo loginInfo = LoginParser.parse((JSONObject) response.getData());
                    if (loginInfo != null) {
                        GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_QUICK_REG);
                        GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_QUICK_REG);
                        GumpPreference.getInstance(activity).setQuickUname(loginInfo.userName);//userName
                        GumpPreference.getInstance(activity).setQuickPwd(loginInfo.password);//passwd
                        quickLogin(activity, true, null);
                    } else {
                        // If parsing fails, only a toast is shown; nothing is saved and no login
                        // is attempted.
                        Toast.makeText(activity, ResourceUtils.getString(activity, "gen_quick_acc_err"), Toast.LENGTH_SHORT).show();
                    }

                
				
			}

		}.executeIfNetOk();
    }

    /**
     * 快速登录<br/>
     *
     * @param silent  true 时失败不回调
     * @param callback 回调
     *
     */

    private AsyncTask quickLogin(final Activity activity, final boolean silent, final LoginCallback callback) {
    	

    	NetworkTask task = new NetworkTask<ApiResponse>(activity, silent) {
			@Override
            protected ApiResponse doInBackground(Void... params) {
				
                DefaultRestClient client = DefaultRestClient.createDefaultClient();
                // The saved user name is not sent; the request carries only device id, app id and
                // the saved password.
                String passwd = GumpPreference.getInstance(activity).getQuickPwd();
                ApiResponse response = client.path("/quick/login.do")
                        .param(ApiConfig.ParamKeys.deviceIdParam, DeviceUtils.getDeviceId(activity))
                        .param(ApiConfig.ParamKeys.appIdParam, GumpSDK.appId).param(ApiConfig.ParamKeys.passwdParam, passwd)
                        .execute();
                return response;
            }

			@Override
			protected void onPostExecute(ApiResponse response) {
				super.onPostExecute(response);

                // A null response and an unparseable one are handled the same way: a toast, and a
                // (true, -1) callback unless silent.
                if (null != response) {

                    Logger.e(TAG, "/quick/login.do response received");

                    LoginInfo loginInfo = LoginParser.parse((JSONObject) response.getData());
                    if (loginInfo != null) {
                        // payExtra gets the uid whether or not a listener is registered.
                        GumpSDK.payExtra = loginInfo.uid;
                        if (GumpSDK.loginStateListener != null) {
                            GumpUser user = new GumpUser();
                            user.setAccountType(GumpPreference.ACCOUNT_TYPE_QUICK_REG);
                            user.setSessionKey(loginInfo.sessionKey);
                            user.setUid(loginInfo.uid);
                            GumpSDK.loginStateListener.onLoginSuccess(user);
                        }
                        // On success the Activity passed in is finished; failures leave it open.
                        if (activity != null) {
                            activity.finish();
                        }
                    } else {
                        Toast.makeText(activity, ResourceUtils.getString(activity, "quick_login_err"), Toast.LENGTH_SHORT).show();
                        if (!silent && callback != null) {
                            // The first argument is true on failure too, so callers read the
                            // outcome from the second argument: -1 here, 0 or a login type on
                            // success elsewhere.
                            callback.onResult(true, -1);
                        }

                    }
                } else {
                    Toast.makeText(activity, ResourceUtils.getString(activity, "quick_login_err"), Toast.LENGTH_SHORT).show();
                    if (!silent && callback != null) {
                        callback.onResult(true, -1);
                    }

                }
                
			}

		};
    	task.executeIfNetOk();
    	
    	return task;
    }

    private AsyncTask gumpLogin(final Activity activity, final LoginCallback callback) {
    	// Unlike the other account flows, this builds a plain AsyncTask and starts it itself,
    	// using the shared thread pool where available.
    	AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
    		
    		@Override
            protected ApiResponse doInBackground(Void... params) {
                DefaultRestClient client = DefaultRestClient.createDefaultClient();
                // Credentials come from GumpPreference as last written by login() or
                // quickRegister.
                String uname = GumpPreference.getInstance(activity).getQuickUname();
                String pwd = GumpPreference.getInstance(activity).getQuickPwd();
                ApiResponse response = client.path("/gump/login.do")
                        .param(ApiConfig.ParamKeys.deviceIdParam, DeviceUtils.getDeviceId(activity))
                        .param(ApiConfig.ParamKeys.appIdParam, GumpSDK.appId).param(ApiConfig.ParamKeys.appKeyParam, GumpSDK.appKey)
                        .param(ApiConfig.ParamKeys.emailParam, uname).param(ApiConfig.ParamKeys.passwdParam, pwd).execute();
                return response;
            }
    		
    		@Override
			protected void onPostExecute(ApiResponse response) {
				super.onPostExecute(response);
				// A missing response or missing data both take the else branch: a login_fail toast
				// and a (true, -1) callback.
				if (null != response && null != response.getData()) {
                    Logger.e(TAG, "/gump/login.do response received");

                    JSONObject answer = (JSONObject) response.getData();
                    if (answer != null) {
                        // optInt gives 0 when the code field is absent, which falls to the generic
                        // failure branch below.
                        int code = answer.optInt("code");

                        // 100000 is handled as success, while 100010 and 100012 show the
                        // invalid-password and unknown-user messages respectively.
                        if (code == 100000) {
                            LoginInfo loginInfo = LoginParser.parse(answer);
                            if (loginInfo != null) {
                                GumpSDK.payExtra = loginInfo.uid;
                                if (GumpSDK.loginStateListener != null) {

                                    GumpUser user = new GumpUser();
                                    user.setUid(loginInfo.uid);
                                    user.setSessionKey(loginInfo.sessionKey);
                                    user.setAccountType(GumpPreference.ACCOUNT_TYPE_REG);
                                    GumpSDK.loginStateListener.onLoginSuccess(user);
                                }
                                if (callback != null) {
                                    // Success reports 0 as the second argument.
                                    callback.onResult(true, 0);
                                }

                            }
                        } else if (code == 100010) {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "illegal_pwd_invalid"), Toast.LENGTH_SHORT)
                                    .show();
                            if (callback != null) {
                                callback.onResult(true, -1);
                            }
                        } else if (code == 100012) {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "illegal_user_not_exist"), Toast.LENGTH_SHORT)
                                    .show();
                            if (callback != null) {
                                callback.onResult(true, -1);
                            }

                        } else {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "login_fail"), Toast.LENGTH_SHORT).show();
                            Logger.log(TAG, "response:" + response.getData());
                            if (callback != null) {
                                callback.onResult(true, -1);
                            }

                        }
                    }

                } else {
                    Toast.makeText(activity, ResourceUtils.getString(activity, "login_fail"), Toast.LENGTH_SHORT).show();
                    Logger.log(TAG, "服务器无返回数据！！");
                    if (callback != null) {
                        callback.onResult(true, -1);
                    }

                }
				
			}};
			// executeOnExecutor exists from API level 11, so older devices fall back to execute(),
			// which uses AsyncTask's own scheduling.
			if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(NetworkTask.threadPool);
            } else {
                task.execute();
            }
	return task;
}

    /**
     * Takes credentials and a login type from the caller and sends the type as platformId. On
     * success it saves them, so a later ACCOUNT_TYPE_REG dispatch can sign in again through
     * gumpLogin.
     */
    public AsyncTask login(final Activity activity, final int loginType, final String uname, final String pwd) {

        NetworkTask task = new NetworkTask<ApiResponse>(activity) {
			@Override
            protected ApiResponse doInBackground(Void... params) {
                DefaultRestClient client = DefaultRestClient.createDefaultClient();

                ApiResponse response = client.path("/gump/login.do").param(ApiConfig.ParamKeys.deviceIdParam, DeviceUtils.getDeviceId(activity))
                        .param(ApiConfig.ParamKeys.appIdParam, GumpSDK.appId).param(ApiConfig.ParamKeys.appKeyParam, GumpSDK.appKey)
                        .param(ApiConfig.ParamKeys.emailParam, uname).param(ApiConfig.ParamKeys.passwdParam, pwd).param("platformId", loginType).execute();
                return response;
            }

			@Override
			protected void onPostExecute(ApiResponse response) {
				super.onPostExecute(response);
			
					Logger.e(TAG, "/gump/login.do response received");
                    JSONObject answer = (JSONObject) response.getData();
                    if (answer != null) {
                        int code = answer.optInt("code");

                        if (code == 100000) {
                            LoginInfo loginInfo = LoginParser.parse(answer);
                            if (loginInfo != null) {

                                // The type and credentials are persisted only on success, so a
                                // rejected password never overwrites the saved ones.
                                GumpPreference.getInstance(activity).setLoginType(loginType);
                                GumpPreference.getInstance(activity).setLastLoginType(loginType);
                                GumpPreference.getInstance(activity).setQuickUname(uname);
                                GumpPreference.getInstance(activity).setQuickPwd(pwd);

                                GumpSDK.payExtra = loginInfo.uid;
                                if (GumpSDK.loginStateListener != null) {

                                    GumpUser user = new GumpUser();
                                    user.setUid(loginInfo.uid);
                                    user.setSessionKey(loginInfo.sessionKey);
                                    user.setAccountType(GumpPreference.ACCOUNT_TYPE_REG);
                                    GumpSDK.loginStateListener.onLoginSuccess(user);

                                }
                                // Success finishes the Activity. Failures only show a toast,
                                // because this method has no callback.
                                activity.finish();
                            }
                        } else if (code == 100010) {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "illegal_pwd_invalid"), Toast.LENGTH_SHORT)
                                    .show();
                        } else if (code == 100012) {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "illegal_user_not_exist"), Toast.LENGTH_SHORT)
                                    .show();

                        } else {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "login_fail"), Toast.LENGTH_SHORT).show();
                            Logger.log(TAG, "response:" + response.getData());
                        }
                    }

                }
				
		};
		task.executeIfNetOk();
		
		return task;
		
    }

    /**
     * 修改用户密码
     */
    public AsyncTask modifyPassword(final Activity activity, final String email, final String oldPwd, final String newPwd,
                               final LoginCallback callback) {

        NetworkTask task = new NetworkTask<ApiResponse>(activity, true) {

            @Override
            protected ApiResponse doInBackground(Void... params) {
                DefaultRestClient client = DefaultRestClient.createDefaultClient();

                ApiResponse response = client.path("/v1/user/mod_passwd.do")
                        .param(ApiConfig.ParamKeys.appIdParam, GumpSDK.appId)
                        .param(ApiConfig.ParamKeys.appKeyParam, GumpSDK.appKey)
                        .param(ApiConfig.ParamKeys.emailParam, email)
                        .param(ApiConfig.ParamKeys.oldPwdParam, oldPwd)
                        .param(ApiConfig.ParamKeys.newPwdParam, newPwd).execute();
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                // Only code 100000 calls back, with (true, 0). Other codes, including a missing
                // one read as 0, only show a toast, and the callback is not called.
                JSONObject answer = (JSONObject) response.getData();
                if (answer != null) {
                    int code = answer.optInt("code");
                    switch (code) {
                        case 100000:
                            Toast.makeText(activity, ResourceUtils.getString(activity, "mod_pwd_success"),
                                    Toast.LENGTH_SHORT).show();
                            if (callback != null) {
                                callback.onResult(true, 0);
                            }
                            break;
                        case 100010:
                            Toast.makeText(activity, ResourceUtils.getString(activity, "illegal_pwd_invalid"),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 100012:
                            Toast.makeText(activity, ResourceUtils.getString(activity, "illegal_user_not_exist"),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(activity, ResourceUtils.getString(activity, "cant_change"), Toast.LENGTH_SHORT).show();
                    }
                }
                // Here the superclass onPostExecute runs after the toast and callback, whereas the
                // login flows call it first.
                super.onPostExecute(response);
            }
        } ;

        // Started directly on the shared thread pool rather than through executeIfNetOk.
        task.executeOnExecutor(NetworkTask.threadPool);
        return task;
    }

    /**
     * 重置用户密码，成功时用户会收到系统邮件
     */

    public AsyncTask resetPassword(final Activity activity, final String email, final String toPwd,
                               final LoginCallback callback) {
    	
        NetworkTask task = new NetworkTask<ApiResponse>(activity, true) {

            @Override
            protected ApiResponse doInBackground(Void... params) {
                DefaultRestClient client = DefaultRestClient.createDefaultClient();

                // Sends only app id, email and the new password, with no app key or old password.
                ApiResponse response = client.path("/v1/user/reset_passwd.do")
                        .param(ApiConfig.ParamKeys.appIdParam, GumpSDK.appId)
                        .param(ApiConfig.ParamKeys.emailParam, email)
                        .param(ApiConfig.ParamKeys.newPwdParam, toPwd).execute();
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                JSONObject answer = (JSONObject) response.getData();
                if (answer != null) {
                    int code = answer.optInt("code");

                    // Only 100000 calls back. 100012 and every other code, including a missing
                    // field read as 0, only show a toast.
                    if (code == 100000) {
                        Toast.makeText(activity, ResourceUtils.getString(activity, "mail_sent_success"), Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onResult(true, 0);
                        }
                    } else if (code == 100012) {
                        Toast.makeText(activity, ResourceUtils.getString(activity, "illegal_user_not_exist"), Toast.LENGTH_SHORT)
                                .show();

                    } else {
                        Toast.makeText(activity, ResourceUtils.getString(activity, "cant_change"), Toast.LENGTH_SHORT).show();
                    }
                }
                super.onPostExecute(response);
            }};
            
            task.executeOnExecutor(NetworkTask.threadPool);
		return task;
    }

    public void loginFacebook(final LoginCallback callback) {
        if (fbLogin != null) {
            // Calls getToken on FBAccessToken's current token directly, so that token must already
            // exist. The handler's login type becomes the callback's second argument.
            fbLogin.login(FBAccessToken.getCurrentAccessToken().getToken(), new FBLoginHandler.LoginCallback() {
                @Override
                public void onResult(int loginType) {
                    if (callback != null) {
                        callback.onResult(true, loginType);
                    }
                }
            });
        }
    }

    public void loginGoogle(final LoginCallback callback) {
        if (googleLogin != null) {
            // Calls getToken on GoogleAccessToken's current token directly, so that token must
            // already exist. The Google handler's result type is forwarded as the second argument.
            googleLogin.login(GoogleAccessToken.getCurrentAccessToken().getToken(), new GoogleLogin.Callback() {
                @Override
                public void onResult(int type) {
                    if (callback != null) {
                        callback.onResult(true, type);
                    }
                }
            });
        }
    }

    public void loginVk(Fragment fragment) {
        if (vkBridge != null) {
            // Passes true, whereas dispatchLogin's VK branch passes false.
            vkBridge.login(fragment, true);
        }
    }

    /**
     * Returns whether the VK bridge consumed the result; always false when VK is disabled, since
     * no other handler is asked.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        if (vkBridge != null) {
            handled = vkBridge.handleActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    private long remainingLoginDelay() {
        long delay = 3000L - (System.currentTimeMillis() - lastDispatchTime);
        return delay < 0 ? 0 : delay;
    }

}
