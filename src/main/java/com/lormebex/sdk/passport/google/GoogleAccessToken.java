/*
 * Holds a token string and an expiry Date as an AccessToken whose origin is GOOGLE_TOKEN, and
 * converts it to and from JSON, a Parcel, and a "token@seconds" string. The static accessors read
 * and store the current token through AccessTokenManager. A null or unparsable expiry becomes
 * Date(Long.MAX_VALUE), which isExpired never passes. equals and hashCode use both fields, so two
 * tokens with the same string but different expiry are not equal.
 */
package com.lormebex.sdk.passport.google;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.PassportException;
import com.lormebex.sdk.passport.Validate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GoogleAccessToken 类
 */
public final class GoogleAccessToken extends AccessToken implements Parcelable {

    /**
     * 过期日期
     */
    private static final Date EPOCH_FOREVER = new Date(Long.MAX_VALUE);
    /**
     * 默认过期时间
     */
    private static final Date DEFAULT_EXPIRATION = EPOCH_FOREVER;

    /**
     * toJSONObject writes this version. createFromJSONObject rejects any higher version and
     * accepts this one or lower.
     */
    private static final int CURRENT_VERSION = 1;
    private static final String VERSION_KEY = "version";
   
    private static final String EXPIRES_AT_KEY = "expires_at";
    private static final String TOKEN_KEY = "token";


    /**
     * token 到期时间
     */
    private final Date expirationDate;

    /**
     * token 
     */
    private final String token;

    /**
     * 构建一个新的GoogleAccessToken
     * @param accessToken 一个有效的token
     * @param expirationDate token过期时间
     */
    public GoogleAccessToken(String accessToken, @Nullable Date expirationDate) {
        Validate.notNull(accessToken, "accessToken");
        // A null expiry means the token never expires.
        this.expirationDate = expirationDate != null ? expirationDate : DEFAULT_EXPIRATION;
        this.token = accessToken;
        // origin is inherited from AccessToken and marks which provider the token belongs to.
        this.origin = TokenType.GOOGLE_TOKEN;

    }

    /**
     * 从 {@link AccessTokenManager} 获取当前的Token.
     * @return 返回GoogleAccessToken
     * 
     */
    public static GoogleAccessToken getCurrentAccessToken() {
        return AccessTokenManager.getInstance().getGoogleToken();
    }

    /**
     * 将本地的token设置为指定的AccessToken
     */
    public static void setCurrentAccessToken(AccessToken token) {
        // Accepts any AccessToken. GoogleLogin.logout stores an EmptyAccessToken through this
        // method.
        AccessTokenManager.getInstance().saveToken(token);
    }

    /**
     * 返回token
     * @return token
     */
    public String getToken() {
        return token;
    }

    /**
     * 返回到期时间
     * @return token到期时间
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Only the token is printed, not the expiry.
        builder.append("{AccessToken");
        builder.append(" token:")
                .append(tokenOrNull());
        builder.append("}");
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GoogleAccessToken)) {
            return false;
        }
        GoogleAccessToken that = (GoogleAccessToken)o;

        // Both fields are non-null by construction in the public constructor, so equals can call
        // them directly.
        return expirationDate.equals(that.expirationDate)
            && token.equals(that.token);
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields as equals, so equal tokens hash alike.
        int result = 17;
        result = result * 31 + expirationDate.hashCode();
        result = result * 31 + token.hashCode();
        return result;
    }
    /**
     * 当前token是否过期
     * @return true过期
     */
    public boolean isExpired() {
        // Strictly after: a token is still valid at its exact expiry instant, and the
        // Long.MAX_VALUE default never expires.
        return new Date().after(this.expirationDate);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        
        jsonObject.put(VERSION_KEY, CURRENT_VERSION);
        jsonObject.put(TOKEN_KEY, token);
        // The expiry is stored as epoch milliseconds and read back with getLong.
        jsonObject.put(EXPIRES_AT_KEY, expirationDate.getTime());

        return jsonObject;
    }

    public static GoogleAccessToken createFromJSONObject(JSONObject jsonObject) throws JSONException {

        // A missing key makes getInt throw JSONException; a version above 1 throws
        // PassportException.
        int version = jsonObject.getInt(VERSION_KEY);
        if (version > CURRENT_VERSION) {
            throw new PassportException("Unknown AccessToken serialization format.");
        }
        String token = jsonObject.getString(TOKEN_KEY);
        Date expiresAt = new Date(jsonObject.getLong(EXPIRES_AT_KEY));
        return new GoogleAccessToken(token, expiresAt);
    }

    /**
     * Creates a new GoogleAccessToken from a string of the form "token@expiresIn".
     * This will throw PassportException if the string is invalid
     * @param accessTokenString GoogleAccessToken 的string表达.
     * @return A new GoogleAccessToken 新的GoogleAccessToken Object
     */
    public static GoogleAccessToken createFromString(String accessTokenString) {

        if (TextUtils.isEmpty(accessTokenString)) {
            throw new PassportException();
        }

        // "abc@3600" gives token "abc" and an expiry 3,600,000 ms after now. A string without "@"
        // throws. Extra "@" pieces beyond the second are ignored.
        String[] pieces = accessTokenString.split("@");
        if (pieces.length > 1) {
            String token = pieces[0];
            Date expires = parseExpiration(pieces[1], new Date());
            return new GoogleAccessToken(token, expires);
        } else {
            throw new PassportException();
        }
    }
    private String tokenOrNull() {
        return (this.token == null)
                ? "null"
                : this.token;
    }

    /**
     * 
     * @param expiresIn
     *          有效秒数
     * @param current
     *          当前时间
     * @return token到期时间
     */
    public static Date parseExpiration(String expiresIn, Date current) {
        // Empty or non-numeric input gives null, which the constructor turns into no expiry. Zero
        // means no expiry. Otherwise the result is current plus seconds times 1000, so a negative
        // value gives a past date.
        if (TextUtils.isEmpty(expiresIn)) {
            return null;
        }

        long expiresTime = Long.MIN_VALUE;

        try {
            expiresTime = Long.parseLong(expiresIn);
        } catch (NumberFormatException e) {
            return null;
        }

        // 如果有效秒数为0，假设token无限期有效
        if (expiresTime == 0) {
            return new Date(Long.MAX_VALUE);
        } else {
            return new Date(current.getTime() + (expiresTime * 1000));
        }
    }


    /**
     * Reads in the same order writeToParcel writes: the expiry long first, then the token.
     */
    GoogleAccessToken(Parcel parcel){
        this.expirationDate = new Date(parcel.readLong());
        this.token = parcel.readString();
        this.origin = TokenType.GOOGLE_TOKEN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.expirationDate.getTime());
        dest.writeString(this.token);
    }

    public static final Parcelable.Creator<GoogleAccessToken> CREATOR
            = new Parcelable.Creator<GoogleAccessToken>() {
        public GoogleAccessToken createFromParcel(Parcel in) {
            return new GoogleAccessToken(in);
        }

        public GoogleAccessToken[] newArray(int size) {
            return new GoogleAccessToken[size];
        }
    };
  
}
