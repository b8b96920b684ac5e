package com.lorletix.svclib.task;

import android.os.Bundle;
import android.os.Handler;

import com.lorletix.svclib.callback.OVRCallback;
import com.lorletix.svclib.util.Util;

/**
 * This class provides the functionality to execute asynchronous tasks that return a bundle
 * response.
 *
 * <p>It is designed to be subclassed and classes should override {@link #doInBackground}.
 */
public abstract class OVRBundleAsyncTask extends OVRAsyncTask<Bundle> {
    /**
     * This is the item class that is built from each payload bundle, and it needs a public
     * constructor that takes a Bundle.
     */
    private final Class mClass;

    public OVRBundleAsyncTask(OVRCallback callback, Handler resultsHandler, String type,
                              Class theClass) {
        super(callback, resultsHandler, type);
        this.mClass = theClass;
    }

    /**
     * Called when the task has finished being performed, on the results handler, and
     * triggers the appropriate callback methods.
     *
     * @param result The bundle returned from {@link #doInBackground}.
     */
    @Override
    void onPostExecute(Bundle result) {
        // A null result counts as a service error, so extractPayloadList never receives null.
        if (Util.isServiceError(result)) {
            // Error reported by the service
            mCallback.onError(Util.getServiceErrorCode(result));
        } else {
            // extractPayloadList returns null if an item cannot be constructed, so onSuccess may
            // receive null.
            mCallback.onSuccess(Util.extractPayloadList(result, mClass));
        }
    }
}
