/*
 * A lazily created single instance wraps the private "gump" SharedPreferences file. It stores the
 * app id, login types, quick-registration credentials, the bind flag, the exchange-window
 * timestamp and a push-id list. Each setter commits synchronously, and each getter falls back to a
 * fixed default when the key is missing.
 */
package com.lormebex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class GumpPreference {
	private static final String PREFERENCE_NAME = "gump";
	private SharedPreferences preferences;
	
	private GumpPreference(Context cxt){
		preferences = cxt.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	
	private static GumpPreference instance = null;
	
	/**
	 * Only the context passed on the first call is used; contexts passed on later calls are
	 * ignored.
	 */
	public static GumpPreference getInstance(Context cxt){
		if(instance == null){
			instance = new GumpPreference(cxt);
		}
		return instance;
	}
	
	/**
	 * 普通用户注册
	 */
	public static final int ACCOUNT_TYPE_REG = 1;
	
	/**
	 * 快速注册用户
	 */
	public static final int ACCOUNT_TYPE_QUICK_REG = 4;
	
	public static final int ACCOUNT_TYPE_VK = 6;
	
	/**
	 * 通过facebook sdk登陆
	 */
	public static final int ACCOUNT_TYPE_FB = 5;
	
	/**
	 * 通过facebook web view登陆
	 */
	public static final int ACCOUNT_TYPE_FB_WEB = 7;
	
	/**
	 * 谷歌登陆
	 */
	public static final int ACCOUNT_TYPE_GOOGLE = 8;
	
	public String getAppId(){
		return preferences.getString("appId", "No_value");
	}
	
	public int getLoginType(){
		return preferences.getInt("login_type", -1);
	}
	
	public int getLastLoginType() {
		return preferences.getInt("last_login_type", -1);
	}
	
	public String getQuickUname() {
		return preferences.getString("quick_uname", "");
	}
	
	public String getQuickPwd() {
		return preferences.getString("quick_pwd", "");
	}
	
	public void setAppId(String appId){
		preferences.edit().putString("appId", appId).commit();
	}
	
	public void setLoginType(int loginType){
		preferences.edit().putInt("login_type", loginType).commit();
	}
	
	public void setQuickUname(String uname) {
		preferences.edit().putString("quick_uname", uname).commit();
	}
	
	public void setQuickPwd(String pwd) {
		preferences.edit().putString("quick_pwd", pwd).commit();
	}
	
	public void setLastLoginType(int accountType){
		preferences.edit().putInt("last_login_type", accountType).commit();
	}
	
	public void clear(){
		// Removes every key, including the app id and the exchange timestamp, so isExchangeDue
		// becomes true again.
		preferences.edit().clear().commit();
	}
	
	public boolean isShowBind() {
		return preferences.getBoolean("show_bind", true);
	}
	
	public void setShowBind(boolean isShow) {
		preferences.edit().putBoolean("show_bind", isShow).commit();
	}
	
	public boolean isExchangeDue() {
		long time =  preferences.getLong("show_exchange_time", 0);
		// 24L * 1000 * 60 * 60 = 86,400,000 ms, one day. With no stored time the default 0 makes
		// the check true, so the window is due.
		return System.currentTimeMillis() - time > 24L * 1000 * 60 * 60;
	}
	
	public void setShowExchangeTime(long time) {
		preferences.edit().putLong("show_exchange_time", time).commit();
	}
	
	public void addPushId(String pushId) {
		String ids = getPushIds();
		StringBuilder sb = new StringBuilder(ids);
		// Each id is appended after a comma. Starting from the empty default, adding "a" and then
		// "b" stores ",a,b".
		sb.append("," + pushId);
		preferences.edit().putString("push_ids", sb .toString()).commit();
	}
	
	public String getPushIds() {
		return preferences.getString("push_ids", "");
	}
	
}
