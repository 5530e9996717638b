/*
 * Single-method callback that carries the server's boolean answer.
 */
package com.lormebex.sdk.callback;

/**
 * Told the server's yes or no.
 */
public interface ResultCallback {
    void onResult(boolean result);
}
