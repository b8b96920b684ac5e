package com.lorletix.svclib.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.lorletix.aidl.OVRServiceInterface;
import com.lorletix.svclib.callback.OVREntitlementListCallback;
import com.lorletix.svclib.item.OVREntitlement;

/**
 * This class provides the functionality to execute a task that retrieves entitlements though a
 * bound {@link OVRServiceInterface}.
 */
public class OVREntitlementListTask extends OVRBundleAsyncTask {
    /**
     * Create an asynchronous execution task in the form of a single execution of
     * {@link #execute(OVRServiceInterface)}.
     *
     * @param resultsHandler Handler for posting results.
     * @param type The type of entitlements to retrieve.
     * @param callback A callback for receiving results for this request.
     */
    public OVREntitlementListTask(Handler resultsHandler, String type,
                                  OVREntitlementListCallback callback) {
        // OVREntitlement.class makes each payload bundle become an OVREntitlement, which matches
        // the OVREntitlement[] callback type.
        super(callback, resultsHandler, type, OVREntitlement.class);
    }

    /**
     * This is a synchronous binder call that runs on the thread calling execute, and mType is
     * passed through as the entitlement type.
     */
    @Override
    Bundle doInBackground(OVRServiceInterface serviceInterface, Bundle args)
            throws RemoteException {
        // A null return is reported to the callback as UNKNOWN_ERROR by OVRBundleAsyncTask.
        return serviceInterface.getIAPEntitlements(mType, args);
    }
}
