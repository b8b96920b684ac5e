package com.lorletix.svclib.callback;

/**
 * A callback from an asynchronous request.
 *
 * @param <T> The type of the result.
 */
public abstract class OVRCallback<T> {

    /**
     * onError receives one of the OVRErrorCodes values or a code reported by the service.
     */
    public abstract void onSuccess(final T result);

    public abstract void onError(final int errorCode);
}
