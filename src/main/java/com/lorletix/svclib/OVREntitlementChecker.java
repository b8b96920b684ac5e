/*
 * Decides whether the calling activity may keep running, and otherwise sends the user to Home.
 * doAutomatedCheck skips the Home package and any package VRPackageVerifier accepts. It then
 * requires the horizon service to be found with a verified signature, and only then starts a
 * one-shot Checker. Checker binds, asks isAppEntitled, maps the reply to an
 * EntitlementFailureDetail and unbinds. Every failure goes through failure, so Home starts and the
 * activity finishes; an entitled reply only logs and leaves the activity running.
 */
package com.lorletix.svclib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lorletix.aidl.OVRServiceInterface;
import com.lorletix.aidl.RemoteConstants.EntitlementResult;
import com.lorletix.appmanager.signature.VRPackageVerifier;
import com.lorletix.svclib.OVR.EntitlementFailureDetail;
import com.lorletix.svclib.OVR.ServiceState;

@SuppressLint({"BadMethodUse-android.util.Log.v",
        "BadMethodUse-android.util.Log.d",
        "BadMethodUse-android.util.Log.i",
        "BadMethodUse-android.util.Log.w",
        "BadMethodUse-android.util.Log.e"
})
public class OVREntitlementChecker {
    /**
     * Entry point for the automated entitlement flow. Pass an {@link Activity} and the flow will
     * check entitlements and, on failure, launch Oculus Home with the failure detail and finish
     * the activity.
     */
    public static void doAutomatedCheck(Activity activity) {
        // The Home package returns at once, with no verification or service call.
        if (activity.getPackageName().equals("com.lorletix.home")) {
            Log.d(TAG, "Automated entitlement check was skipped for Home package.");
            return;
        }
        boolean verified = false;
        try {
            VRPackageVerifier verifier = new VRPackageVerifier();
            verified = verifier.verifyOculusSigFromPackage(activity.getPackageManager(), activity.getPackageName());
            if (verified) {
                Log.d(TAG, "Package oculussig verified, entitlement check was skipped.");
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged; the check falls through to the service path rather
            // than failing.
            Log.e(TAG, "Failure verifying oculussig, checking with service... ", e);
        }
        // Only SIGNATURE_VERIFIED reaches the service; getServiceAvailability reports NOT_FOUND
        // unless exactly one service matches the intent.
        ServiceState ret = OVR.getServiceAvailability(activity.getPackageManager());
        if (ret == ServiceState.NOT_FOUND) {
            failure(activity, EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_SVC_NOT_FOUND);
            return;
        } else if (ret == ServiceState.SIGNATURE_INVALID) {
            failure(activity, EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_SVC_SIGNATURE);
            return;
        }
        // The new Checker keeps the activity and connection until its callback calls done.
        Checker checker = new Checker(activity);
        checker.check();
    }

    // Shared exit for every failure: logs the detail, then OVR.onLicenseFailed starts Home with it
    // and finishes the activity.
    private static void failure(Activity activity, EntitlementFailureDetail detail) {
        Log.e(TAG, "Automated entitlement check failure: " + detail.toString());
        OVR.onLicenseFailed(activity, detail);
    }

    private static class Checker {
        private final Activity mActivity;
        /**
         * Kept so that done unbinds the same connection object that was bound.
         */
        private ServiceConnection mServiceConnection;

        public Checker(Activity activity) {
            mActivity = activity;
        }

        public void check() {
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // A dropped connection is reported as a connection failure, then unbound.
                    failure(mActivity, EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_SVC_CONNECTION);
                    done();
                }
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    Log.d(TAG, "Service connected!");
                    OVRServiceInterface ovrService = OVRServiceInterface.Stub.asInterface(binder);
                    try {
                        int result = ovrService.isAppEntitled();
                        // The int is compared with EntitlementResult ordinals: for example, 4 maps
                        // to NOT_VR_SIGNED and 1 to ENTITLED.
                        if (result == EntitlementResult.NOT_VR_SIGNED.ordinal()) {
                            failure(mActivity, EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_NOT_VR_SIGNED);
                            return;
                        } else if (result == EntitlementResult.NOT_LOGGED_IN.ordinal()) {
                            failure(mActivity, EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_NOT_LOGGED_IN);
                            return;
                        } else if (result == EntitlementResult.ENTITLED.ordinal()) {
                            // ENTITLED is the only reply that leaves the activity running.
                            Log.d(TAG, "Service reported user is entitled.");
                            return;
                        } else if (result == EntitlementResult.NOT_ENTITLED.ordinal()) {
                            failure(mActivity, EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_NOT_ENTITLED);
                            return;
                        } else {
                            // Any other value, such as 0 (EXCEPTION) or an unknown 7, is thrown so
                            // that the catch below reports it as a connection failure.
                            throw new RemoteException();
                        }
                    } catch (RemoteException e) {
                        failure(mActivity, EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_SVC_CONNECTION);
                    } finally {
                        // Runs after every return in the try, so each reply unbinds exactly once.
                        done();
                    }
                }
            };
            boolean bound = mActivity.bindService(OVR.getServiceIntent(),
                mServiceConnection, Context.BIND_AUTO_CREATE);
            // A refused bind never calls back, so the failure is reported here directly.
            if (!bound) {
                failure(mActivity, EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_SVC_BIND);
            }
        }
        /**
         * Unbinding a connection that is no longer bound throws IllegalArgumentException, which is
         * only logged.
         */
        private void done() {
            try {
                mActivity.unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Cleanup unbinding service: service was not bound.", e);
            }
        }
    }

    private static final String TAG = OVREntitlementChecker.class.getSimpleName();
}
