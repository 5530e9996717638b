/*
 * Each constant prints as a slash followed by its lowercased name, so V2 gives /v2.
 */
package com.lormebex.sdk;

/**
 * The version of the payment pages; its toString is the path part, such as /v3.
 */
public enum PaymentVersion {
    V2, V3;

    @Override
    public String toString() {
        return "/" + name().toLowerCase();
    }
}
