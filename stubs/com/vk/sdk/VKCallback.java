/*
 * Stand-in for the VK sign-in SDK (stubs/: not VK's own SDK): how a sign-in ended.
 */
package com.vk.sdk;

public interface VKCallback<T> {
    void onResult(T result);

    /**
     * This stub passes a plain string, while VK's SDK passes a VKError.
     */
    void onError(String error);
}
