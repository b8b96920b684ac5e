package com.lorletix.svclib.util;

/** Error codes returned in case of failure. */
public final class OVRErrorCodes {
    /**
     * These values are passed to OVRCallback.onError, alongside any codes that the service returns
     * itself.
     */
    public static final int UNKNOWN_ERROR = 1;
    public static final int AUTHENTICATION_ERROR = 2;
    public static final int NETWORK_ERROR = 3;
    public static final int STORE_INSTALLATION_ERROR = 4;
}
