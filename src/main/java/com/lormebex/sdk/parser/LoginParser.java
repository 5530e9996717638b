/*
 * Turns a login answer into a LoginInfo: it checks the code and the data object, then copies four
 * string fields. Any field other than the user id may be absent and comes back as an empty string,
 * since optString returns "" for a missing key.
 */
package com.lormebex.sdk.parser;

import com.lormebex.sdk.ApiConfig;
import com.lormebex.sdk.bean.LoginInfo;

import org.json.JSONObject;

/**
 * Reads the account out of a login answer: {"code":100000,"data":{"userId","sessionKey","userName","passwd"}}.
 */
public class LoginParser {

    /**
     * @return the account, or null when the answer is missing, not a success or has no user id
     */
    public static LoginInfo parse(JSONObject answer) {
        if (answer == null || answer.optInt(ApiConfig.ParamKeys.codeParam) != 100000) {
            return null;
        }
        JSONObject data = answer.optJSONObject("data");
        // A data object with a missing or empty user id counts as failure.
        if (data == null || data.optString(ApiConfig.ParamKeys.userIdParam).isEmpty()) {
            return null;
        }
        LoginInfo info = new LoginInfo();
        info.uid = data.optString(ApiConfig.ParamKeys.userIdParam);
        info.sessionKey = data.optString(ApiConfig.ParamKeys.sessionKeyParam);
        info.userName = data.optString("userName");
        info.password = data.optString(ApiConfig.ParamKeys.passwdParam);
        return info;
    }
}
