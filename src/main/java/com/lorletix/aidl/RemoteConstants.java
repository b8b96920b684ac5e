/*
 * Result codes and bundle keys.
 */
package com.lorletix.aidl;

public class RemoteConstants {

    /**
     * Results are compared by ordinal, so reordering constants changes their meaning.
     */
    public enum EntitlementResult {
        EXCEPTION,
        ENTITLED,
        NOT_ENTITLED,
        NOT_LOGGED_IN,
        NOT_VR_SIGNED,
    }

    public static final String BUNDLE_KEY_PAYLOAD = "payload";
    public static final String BUNDLE_KEY_ERROR_CODE = "error_code";
}
