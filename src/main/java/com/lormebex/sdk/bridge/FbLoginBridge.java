package com.lormebex.sdk.bridge;

/**
 * A Facebook SDK sign-in that PassportManager can load by name.
 */
public interface FbLoginBridge {
}
