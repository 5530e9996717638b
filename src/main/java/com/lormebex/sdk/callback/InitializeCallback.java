/*
 * GameActivity starts the SDK only when this receives GumpSDK.CODE.OK.
 */
package com.lormebex.sdk.callback;

/**
 * Told once GumpSDK.init has finished: GumpSDK.CODE.OK, or the error code.
 */
public interface InitializeCallback {
    void initComplete(int code);
}
