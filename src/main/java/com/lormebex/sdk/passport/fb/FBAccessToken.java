/*
 * Holds a Facebook access token string with its expiry date and converts it to and from three
 * forms: a JSON object with a format version, an Android Parcel, and a compact "token_seconds"
 * string sent by a web page. Every constructor marks the instance with TokenType.FB_TOKEN. The
 * public constructor falls back to a far-future expiry when none is given, so expires is never
 * null when built that way. The current token is kept by AccessTokenManager, and the static getter
 * and setter only forward to it.
 */
package com.lormebex.sdk.passport.fb;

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

public final class FBAccessToken extends AccessToken implements Parcelable{

	/**
	 * Set to Date(Long.MAX_VALUE) in the static block and used as the never-expires default.
	 */
	private static final Date MAX_DATE;
    private static final Date DEFAULT_EXPIRATION_TIME;
    /**
     * Written as version by toJSONObject. createFromJSONObject rejects any larger number, so raise
     * it only together with a reader for the new layout.
     */
    private static final int CURRENT_JSON_FORMAT = 1;

    private static final String VERSION_KEY = "version";
    private static final String EXPIRES_AT_KEY = "expires_at";
    private static final String TOKEN_KEY = "token";
    private static final String APPLICATION_ID_KEY = "application_id";

    private final Date expires;
    private final String token;
    

    public FBAccessToken(String accessToken, @Nullable Date expires) {
        Validate.notNull(accessToken, "accessToken");
        // A null expiry becomes DEFAULT_EXPIRATION_TIME, so equals, hashCode, isExpired and the
        // serializers need no null check on expires.
        this.expires = expires != null ? expires : DEFAULT_EXPIRATION_TIME;
        this.token = accessToken;
        origin = TokenType.FB_TOKEN;
    }

    public static FBAccessToken getCurrentAccessToken() {
        return AccessTokenManager.getInstance().getFbToken();
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessTokenManager.getInstance().saveToken(accessToken);
    }
    
    public String getToken() {
    	return this.token;
    }
    
    public Date getExpires() {
    	return this.expires;
    }
	

    
    @Override
    public String toString() {
        StringBuilder builder=new StringBuilder();
        builder.append("{AccessToken");
        builder.append(" token:").append(tokenToString());
        builder.append("}");

        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FBAccessToken)) {
            return false;
        }

        FBAccessToken that = (FBAccessToken) o;

        // Two tokens are equal when both the token text and the expiry match. Origin is not
        // compared, and hashCode below uses the same two fields, so equal objects always hash
        // alike.
        return this.expires.equals(that.expires) &&
        		this.token.equals(that.token);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + this.expires.hashCode();
        result = 31 * result + this.token.hashCode();
        return result;
    }

    public boolean isExpired() {
        // The check is strictly after, so a token whose expiry equals the current millisecond
        // still counts as valid. A token at Long.MAX_VALUE never expires.
        return (new Date()).after(expires);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(VERSION_KEY, CURRENT_JSON_FORMAT);
        jsonObject.put(TOKEN_KEY, token);
        // Expiry is stored as epoch milliseconds, which createFromJSONObject reads back with
        // getLong.
        jsonObject.put(EXPIRES_AT_KEY, expires.getTime());
        return jsonObject;
    }

    public static FBAccessToken createFromJSONObject(JSONObject jsonObject)
            throws JSONException {
        // getInt throws JSONException when version is missing, so JSON without it fails instead of
        // being read as format 1.
        int version = jsonObject.getInt(VERSION_KEY);
        if (version > CURRENT_JSON_FORMAT) {
            throw new PassportException("Unknown AccessToken serialization format.");
        }
        String token = jsonObject.getString(TOKEN_KEY);
        Date expires = new Date(jsonObject.getLong(EXPIRES_AT_KEY));

        return new FBAccessToken(token, expires);
    }
    
    public static FBAccessToken createAccessTokenFromString(String fbToken) {
		if(!TextUtils.isEmpty(fbToken)) {
			// The string is split on every underscore, so only the text before the first one
			// becomes the token and only the second piece is read as the expiry. For example,
			// "abc_3600" gives token "abc" expiring 3,600,000 ms after now, and "abc_0" never
			// expires.
			String temp[]=fbToken.split("_");
			if(temp!=null && temp.length > 1) {
				String token=temp[0];
				String expires=temp[1];
				// When the expiry piece is not a whole number, getStringAsDate returns null and
				// the constructor substitutes the far-future default.
				Date expirationTime=(Date) getStringAsDate(expires, new Date());
				return new FBAccessToken(token, expirationTime);
			}else{
				// Strings with no underscore, or with nothing after it (for example "abc_"), split
				// into one piece and are rejected here.
				throw new PassportException();
			}
		}else{
			throw new PassportException();
		}
	}
    
    private String tokenToString() {
        return this.token == null ? "null" : this.token;
    }
    
    public static Date getStringAsDate(String dateAsString, Date now) {
        if (TextUtils.isEmpty(dateAsString)) {
            return null;
        }
        long secondsFromBase = Long.MIN_VALUE;
        try {
            secondsFromBase = Long.parseLong(dateAsString);
        } catch (NumberFormatException ex) {
            // This seems to be a normal case for strings that are not of the form
            // \d+ without any error.
            return null;
        }
        // If 0, means the date does not expire.
        if (0 == secondsFromBase) {
            return new Date(Long.MAX_VALUE);
        } else {
            // Turns a seconds-from-now count into an absolute date. With now at 1,000,000 ms and
            // "60", the result is 1,060,000 ms. Negative counts give a date in the past.
            return new Date(now.getTime() + (secondsFromBase * 1000L));
        }
    }
    
    static {
        MAX_DATE = new Date(Long.MAX_VALUE);
        DEFAULT_EXPIRATION_TIME = MAX_DATE;
    }
    
    //parcel
    FBAccessToken(Parcel in) {
    	// Fields are read in the same order writeToParcel writes them: the long expiry first, then
    	// the token. Changing one side without the other corrupts restored tokens.
    	expires = new Date(in.readLong());
        token = in.readString();
        origin = TokenType.FB_TOKEN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	out.writeLong(expires.getTime());
        out.writeString(token);
    }

    public static final Parcelable.Creator<FBAccessToken> CREATOR
            = new Parcelable.Creator<FBAccessToken>() {
        public FBAccessToken createFromParcel(Parcel in) {
            return new FBAccessToken(in);
        }

        public FBAccessToken[] newArray(int size) {
            return new FBAccessToken[size];
        }
    };
	
}
