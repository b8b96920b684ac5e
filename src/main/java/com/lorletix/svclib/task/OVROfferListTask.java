package com.lorletix.svclib.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.lorletix.aidl.OVRServiceInterface;
import com.lorletix.svclib.callback.OVROfferListCallback;
import com.lorletix.svclib.item.OVROffer;

/**
 * This class provides the functionality to execute a task that retrieves offers though a
 * bound {@link OVRServiceInterface}.
 */
public class OVROfferListTask extends OVRBundleAsyncTask {
    /**
     * Create an asynchronous execution task in the form of a single execution of
     * {@link #execute(OVRServiceInterface)}.
     *
     * @param resultsHandler Handler for posting results.
     * @param type The type of offers to retrieve.
     * @param callback A callback for receiving results for this request.
     */
    public OVROfferListTask(Handler resultsHandler, String type,
                            OVROfferListCallback callback) {
        // OVROffer.class makes each payload bundle become an OVROffer, which matches the
        // OVROffer[] callback type.
        super(callback, resultsHandler, type, OVROffer.class);
    }

    @Override
    Bundle doInBackground(OVRServiceInterface serviceInterface, Bundle args)
            throws RemoteException {
        // The call runs synchronously on the caller's thread, and mType selects the offers.
        return serviceInterface.getIAPOffers(mType, args);
    }
}
