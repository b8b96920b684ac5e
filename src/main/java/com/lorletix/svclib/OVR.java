package com.lorletix.svclib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.lorletix.svclib.callback.OVREntitlementListCallback;
import com.lorletix.svclib.callback.OVROfferListCallback;

import java.util.List;

/**
 * {@link OVR} is the primary entry point for the Oculus VR Service Library.
 *
 * <p>Call {@link #initialize(Context)} to initialize access to Service APIs.</p>
 */
@SuppressLint({"BadMethodUse-android.util.Log.v",
        "BadMethodUse-android.util.Log.d",
        "BadMethodUse-android.util.Log.i",
        "BadMethodUse-android.util.Log.w",
        "BadMethodUse-android.util.Log.e"
})
public class OVR {
    private static OVRServiceManager sServiceManager;

    public static OVRProfile sProfile;

    private static final String TAG = OVR.class.getSimpleName();

    private static final String EXTRA_HOME_ENTITLEMENT_FAIL_PACKAGE = "extra_home_entitlement_fail_package";
    private static final String EXTRA_HOME_ENTITLEMENT_FAIL_DETAIL = "extra_home_entitlement_fail_detail";

    private static final String SERVICE_PACKAGE = "com.lorletix.horizon";
    private static final String SERVICE_COMPONENT = "com.lorletix.horizon.service.OVRService";

    public enum ServiceState {
        /**
         * The Oculus system service was not found in the device's package manager.
         */
        NOT_FOUND,

        /**
         * The Oculus system service was present, but its signature failed to verify.
         */
        SIGNATURE_INVALID,

        /**
         * The Oculus system service was present, and its signature verified.
         */
        SIGNATURE_VERIFIED
    }

    public enum EntitlementFailureDetail {
        /**
         * The {@code bindService()} request returned {@code false}.
         */
        ENTITLEMENT_FAIL_DETAIL_SVC_BIND,

        /**
         * The service reported that the user is not entitled to the application.
         */
        ENTITLEMENT_FAIL_DETAIL_NOT_ENTITLED,

        /**
         * The service reported that a user was not logged in at the time of checking
         * entitlement.
         */
        ENTITLEMENT_FAIL_DETAIL_NOT_LOGGED_IN,

        /**
         * The OVR Service (com.lorletix.horizon) was not present.
         */
        ENTITLEMENT_FAIL_DETAIL_SVC_NOT_FOUND,

        /**
         * The OVR Service was present but the signature failed to verify.
         */
        ENTITLEMENT_FAIL_DETAIL_SVC_SIGNATURE,

        /**
         * The service reported that the app is not VR signed.
         */
        ENTITLEMENT_FAIL_DETAIL_NOT_VR_SIGNED,

        /**
         * An error occurred using the AIDL interface, or the service connection was lost.
         */
        ENTITLEMENT_FAIL_DETAIL_SVC_CONNECTION,
    }

    /**
     * Initializes access to Service APIs.
     */
    public static void initialize(Context context) {
        // Repeated calls are no-ops until disconnect() clears the manager, so the first context
        // passed is kept.
        if (sServiceManager != null) {
            return;
        }
        sServiceManager = new OVRServiceManager(context);
        // Only starts binding; calls made right away may still find the service connecting and
        // wait in the manager.
        sServiceManager.connectInBackground();
    }

    private static void assertIsInitialized() {
        if (sServiceManager == null) {
            throw new IllegalStateException("You must call initialize() before you can request data.");
        }
    }

    /**
     * Disconnects the service manager and cleans up used resources.
     */
    public static void disconnect() {
        // Clearing the field lets a later initialize() build a new manager, and calls made before
        // then fail assertIsInitialized().
        if (sServiceManager != null) {
            sServiceManager.disconnect();
            sServiceManager = null;
        }
    }

    /**
     * Returns the {@link OVRServiceManager}
     */
    public static OVRServiceManager getServiceManager() {
        // Null before initialize() and after disconnect().
        return sServiceManager;
    }

    /**
     * Gets the list of offers of the given type available to the current user from the system
     * service.
     */
    public static void getIAPOffers(
            String type,
            OVROfferListCallback callback)
    {
        assertIsInitialized();
        sServiceManager.getIAPOffers(type, callback);
    }

    /**
     * Gets the list of entitlements of the given type available to the current user from the
     * system service.
     */
    public static void getIAPEntitlements(
            String type,
            OVREntitlementListCallback callback)
    {
        assertIsInitialized();
        sServiceManager.getIAPEntitlements(type, callback);
    }

    /**
     * Launches the IAP flow from the system service.
     */
    public static void launchIAPCheckoutFlow (
        String itemSKU,
        OVREntitlementListCallback callback)
    {
        assertIsInitialized();
        sServiceManager.launchIAPCheckoutFlow(itemSKU, callback);
    }

    /**
     * Checks if the Oculus system service is present on the device and verifies the service's
     * signature.
     *
     * @param pm the package manager to use to check if the service is present
     * @return the {@link ServiceState} of the service on the device.
     */
    public static ServiceState getServiceAvailability(PackageManager pm) {
        Intent i = getServiceIntent();
        List<ResolveInfo> matches = pm.queryIntentServices(i, 0);
        Log.d(TAG, "isServiceAvailable matched: " + matches.size());
        // Exactly one match counts as present; zero or several matches both report NOT_FOUND.
        if (matches.size() == 1) {
            boolean isServiceValid = false;
            try {
                isServiceValid = OVRPackageUtils.validateServiceSignature(pm, SERVICE_PACKAGE);
            } catch (PackageManager.NameNotFoundException e) {
                // The service just resolved, so the package should exist. If it vanished in
                // between, it is reported like an absent service.
                Log.e(TAG, "Impossible error, package not found: " + SERVICE_PACKAGE, e);
                return ServiceState.NOT_FOUND;
            }
            return isServiceValid ? 
                ServiceState.SIGNATURE_VERIFIED : ServiceState.SIGNATURE_INVALID;
        }
        return ServiceState.NOT_FOUND;
    }

    // Explicit component intent, so both the availability query and bindService target only this
    // package and class.
    protected static Intent getServiceIntent() {
        Intent i = new Intent();
        i.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_COMPONENT));
        return i;
    }

    /**
     * Launches the Oculus Home application with the failure detail to display error messaging,
     * and finishes the given activity.
     */
    @SuppressLint("BadMethodUse-android.content.Context.startActivity")
    public static void onLicenseFailed(Activity activity, EntitlementFailureDetail detail) {
        Log.d(TAG, "OVR.onLicenseFailed()");
        // Home receives the calling package and the detail enum name as strings. Renaming a detail
        // constant changes what Home receives.
        ComponentName cn = new ComponentName("com.lorletix.home", "com.lorletix.home.HomeActivity");
        Intent i = new Intent();
        i.setComponent(cn);
        i.putExtra(EXTRA_HOME_ENTITLEMENT_FAIL_PACKAGE, activity.getPackageName());
        i.putExtra(EXTRA_HOME_ENTITLEMENT_FAIL_DETAIL, detail.toString());
        activity.startActivity(i);
        // Finishes after starting Home, so the failed app leaves the foreground.
        activity.finish();
    }


    @SuppressLint("BadMethodUse-java.lang.Thread.start")
    public static void loadProfileAsync(final Context context, final OnCompleteListener listener) {
        // The profile loads off the calling thread. The listener is called on this background
        // thread, not the main thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // sProfile is replaced only when loading succeeds; on any exception the
                    // earlier profile, if any, stays.
                    sProfile = new OVRProfile(context);
                    listener.onSuccess();
                } catch (Exception e) {
                    listener.onFailure();
                }
            }
        });
        t.start();
    }

    // These getters return null until a loadProfileAsync call has succeeded.
    public static String getProfileID() {
        return sProfile == null ? null : sProfile.id;
    }

    public static String getProfileName() {
        return sProfile == null ? null : sProfile.name;
    }

    public static String getProfileLocale() {
        return sProfile == null ? null : sProfile.locale;
    }
}
