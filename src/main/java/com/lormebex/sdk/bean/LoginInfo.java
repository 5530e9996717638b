/*
 * Mutable holder that LoginParser fills from a successful login answer.
 */
package com.lormebex.sdk.bean;

/**
 * The account a login answer carries.
 */
public class LoginInfo {
    public String uid;
    public String sessionKey;
    public String userName;
    public String password;
}
