/*
 * Receives the result of OVR.loadProfileAsync, on its background thread.
 */
package com.lorletix.svclib;

public interface OnCompleteListener {
    public void onSuccess();
    public void onFailure();
}
