/*
 * Holds the player's uid, session key and account type. The login code fills it and passes it to
 * LoginStateListener.onLoginSuccess.
 */
package com.lormebex.sdk.bean;

/**
 * The logged-in player, as the game hears of it.
 */
public class GumpUser {
    private String uid;
    private String sessionKey;
    /**
     * Stays 0 until setAccountType is called.
     */
    private int accountType;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * The GumpPreference.ACCOUNT_TYPE_* the player logged in with.
     */
    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }
}
