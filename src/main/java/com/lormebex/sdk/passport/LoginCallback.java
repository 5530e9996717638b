package com.lormebex.sdk.passport;

/**
 * 通用Login回调
 */
public interface LoginCallback {

	/**
	 * 回调会传入 bool 状态和附加参数
	 * @param result 回调状态
	 * @param params 附加参数，如登录方式或结果码
	 */
	void onResult(boolean result, Object... params);
}
