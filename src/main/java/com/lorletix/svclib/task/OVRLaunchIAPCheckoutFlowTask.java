/*
 * Asks the bound service for a checkout Intent for one item SKU, attaches a ResultReceiver, and
 * lets the base class post onPostExecute to the results handler, which starts the activity. The
 * purchase outcome arrives later through that receiver as entitlements or an error code.
 */
package com.lorletix.svclib.task;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.lorletix.aidl.OVRServiceInterface;
import com.lorletix.svclib.callback.OVREntitlementListCallback;
import com.lorletix.svclib.item.OVREntitlement;
import com.lorletix.svclib.util.OVRErrorCodes;
import com.lorletix.svclib.util.Util;

/**
 * A task that starts an IAPCheckoutFlow via the supplied context.
 */
public class OVRLaunchIAPCheckoutFlowTask extends OVRAsyncTask<Intent> {
    private final Context mContext;
    private final String mItemSKU;

    public OVRLaunchIAPCheckoutFlowTask(Context context, Handler resultsHandler, String itemSKU,
                                        OVREntitlementListCallback callback) {
        super(callback, resultsHandler, null);
        this.mContext = context;
        this.mItemSKU = itemSKU;
    }

    @Override
    Intent doInBackground(OVRServiceInterface serviceInterface, Bundle args)
            throws RemoteException {
        // The receiver is tied to the results handler, so onReceiveResult runs on the same thread
        // as the other callbacks; a null or error bundle goes to onError.
        ResultReceiver resultReceiver = new ResultReceiver(mResultsHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (Util.isServiceError(resultData)) {
                    // Error reported by the service
                    mCallback.onError(Util.getServiceErrorCode(resultData));
                } else {
                    mCallback.onSuccess(Util.extractPayloadList(resultData,
                                                                OVREntitlement.class));
                }
            }
        };
        Intent intent = serviceInterface.getIAPCheckoutFlowIntent(mItemSKU, args);
        // Required because mContext need not be an Activity, and starting an activity from another
        // context without this flag fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("result_receiver", resultReceiver);
        return intent;
    }

    @Override
    void onPostExecute(Intent intent) {
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            // Posting again defers onError to a later message on the same handler instead of
            // calling it inside this catch.
            mResultsHandler.post(createNewExceptionRunnable(OVRErrorCodes.STORE_INSTALLATION_ERROR));
        }
    }

}
