/*
 * Tests the OVR facade and its OVRServiceManager against the service installed by HorizonStandIn:
 * binding and unbinding, availability, offers, entitlements, checkout, license failure and profile
 * loading. Results come back asynchronously on the main looper, so helper callbacks store them in
 * an AtomicReference that await polls while idling the looper. OVR keeps static state, its service
 * manager and sProfile, which tearDown clears after each test so no test sees another's binding or
 * profile.
 */
package com.lorletix.svclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.lorletix.horizon.service.CheckoutActivity;
import com.lorletix.horizon.service.HorizonStandIn;
import com.lorletix.horizon.service.OVRService;
import com.lorletix.horizon.service.ProfileProvider;
import com.lorletix.svclib.OVR.EntitlementFailureDetail;
import com.lorletix.svclib.OVR.ServiceState;
import com.lorletix.svclib.callback.OVREntitlementListCallback;
import com.lorletix.svclib.callback.OVROfferListCallback;
import com.lorletix.svclib.item.OVREntitlement;
import com.lorletix.svclib.item.OVROffer;
import com.lorletix.svclib.util.OVRErrorCodes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class OVRTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Without this the next test would start with a bound manager left by this one.
        OVR.disconnect();
        OVR.sProfile = null;
    }

    /** Idles the main looper, where bindings and callbacks arrive, until the value is there. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Gives up after five seconds and returns null, so a missing callback fails on the
        // caller's cast or assertion instead of hanging.
        long deadline = System.currentTimeMillis() + 5000;
        T result;
        while ((result = value.get()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result;
    }

    /** Signs the installed service package with a certificate other than the service's. */
    static void resignService(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager().getPackageInfo(HorizonStandIn.PACKAGE, 0);
        // Different bytes but still exactly one signer, so the package is present and only its
        // certificate digest differs.
        info.signatures = new Signature[] {new Signature("3082")};
        shadowOf(app.getPackageManager()).installPackage(info);
        // Registers the service again if absent, so presence checks still pass and only the
        // certificate differs from install.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(HorizonStandIn.SERVICE);
    }

    private static OVROfferListCallback offers(AtomicReference<Object> out) {
        return new OVROfferListCallback() {
            @Override
            public void onSuccess(OVROffer[] result) {
                out.set(result);
            }

            @Override
            public void onError(int errorCode) {
                // Error codes go into the same reference as an Integer, so callers tell success
                // from failure by the type they get back.
                out.set(errorCode);
            }
        };
    }

    private static OVREntitlementListCallback entitlements(AtomicReference<Object> out) {
        return new OVREntitlementListCallback() {
            @Override
            public void onSuccess(OVREntitlement[] result) {
                // Keeps only the entitlement ids, so tests compare plain string arrays.
                out.set(Arrays.stream(result).map(e -> e.id).toArray(String[]::new));
            }

            @Override
            public void onError(int errorCode) {
                out.set(errorCode);
            }
        };
    }

    private static Object entitlementsOf(String type) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        OVR.getIAPEntitlements(type, entitlements(result));
        return await(result::get);
    }

    /** Launches checkout and, like the device, opens the screen that the library started. */
    private Object checkout(String sku) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        OVR.launchIAPCheckoutFlow(sku, entitlements(result));
        // Waits for whichever comes first: a callback result, such as an error raised before any
        // screen, or the activity the library started.
        Object started = await(() -> result.get() != null ? result.get()
                : shadowOf(app).getNextStartedActivity());
        if (started instanceof Intent) {
            assertEquals(HorizonStandIn.CHECKOUT, ((Intent) started).getComponent());
            // Creating the checkout screen runs its onCreate, which answers the library's result
            // receiver and finishes.
            assertTrue(Robolectric.buildActivity(CheckoutActivity.class, (Intent) started).setup()
                    .get().isFinishing());
        }
        // Waits for the callback that the checkout screen's answer produces.
        return await(result::get);
    }

    @Test
    public void initializeBindsTheServiceOnceAndDisconnectUnbindsIt() throws Exception {
        HorizonStandIn.install(app);
        OVR.initialize(app);
        OVRServiceManager manager = OVR.getServiceManager();
        assertNotNull(manager);
        // A second initialize must keep the existing manager rather than make another.
        OVR.initialize(app);
        assertSame(manager, OVR.getServiceManager());
        // Binding completes on the looper, so the test waits for the first bound connection.
        ServiceConnection connection = await(() -> shadowOf(app).getBoundServiceConnections()
                .stream().findFirst().orElse(null));
        AtomicReference<Object> result = new AtomicReference<>();
        // Runs one task so the binding is really used before disconnecting.
        OVR.getIAPOffers("consumable", offers(result));
        await(result::get);
        OVR.disconnect();
        assertNull(OVR.getServiceManager());
        // Disconnect unbinds exactly the connection bound earlier.
        assertEquals(Arrays.asList(connection), shadowOf(app).getUnboundServiceConnections());
        // Once disconnected, the static facade refuses new tasks with IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> OVR.getIAPOffers("consumable", offers(new AtomicReference<>())));
        // A manager that is kept binds again for its next task.
        result.set(null);
        // The kept manager binds again for this task; no offers were added, so the list is empty
        // rather than an error.
        manager.getIAPOffers("consumable", offers(result));
        assertEquals(0, ((OVROffer[]) await(result::get)).length);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Disconnected directly because OVR no longer holds this manager, so tearDown would not
        // reach it.
        manager.disconnect();
    }

    @Test
    public void serviceAvailabilityChecksPresenceAndCertificate() throws Exception {
        PackageManager pm = app.getPackageManager();
        // Three states in turn: no package gives NOT_FOUND, the installed certificate gives
        // SIGNATURE_VERIFIED, a different certificate gives SIGNATURE_INVALID.
        assertEquals(ServiceState.NOT_FOUND, OVR.getServiceAvailability(pm));
        HorizonStandIn.install(app);
        assertEquals(ServiceState.SIGNATURE_VERIFIED, OVR.getServiceAvailability(pm));
        resignService(app);
        assertEquals(ServiceState.SIGNATURE_INVALID, OVR.getServiceAvailability(pm));
    }

    @Test
    public void offersOfTheTypeAreListed() throws Exception {
        HorizonStandIn.install(app);
        // Two offers of different types, so the listing must filter by type and return only
        // gem_pack.
        OVRService.addOffer("consumable", "gem_pack");
        OVRService.addOffer("durable", "sword");
        OVR.initialize(app);
        AtomicReference<Object> result = new AtomicReference<>();
        OVR.getIAPOffers("consumable", offers(result));
        OVROffer[] listed = (OVROffer[]) await(result::get);
        assertEquals(1, listed.length);
        assertEquals("gem_pack", listed[0].id);
    }

    @Test
    public void entitlementsAreNoneUntilGranted() throws Exception {
        HorizonStandIn.install(app);
        OVR.initialize(app);
        // Nothing is granted after install, so the answer is an empty list, not an error.
        assertArrayEquals(new String[0], (String[]) entitlementsOf("durable"));
        OVRService.grant("durable", "sword");
        assertArrayEquals(new String[] {"sword"}, (String[]) entitlementsOf("durable"));
    }

    @Test
    public void tasksReportOneErrorWhenTheServiceIsMissing() throws Exception {
        // No service installed, so every task must fail.
        OVR.initialize(app);
        List<Integer> errors = new CopyOnWriteArrayList<>();
        OVR.getIAPOffers("consumable", new OVROfferListCallback() {
            @Override
            public void onSuccess(OVROffer[] result) {
            }

            @Override
            public void onError(int errorCode) {
                errors.add(errorCode);
            }
        });
        await(() -> errors.isEmpty() ? null : errors);
        // Keeps waiting after the first error, so a second report of the same failure would also
        // be caught.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(OVRErrorCodes.STORE_INSTALLATION_ERROR), errors);
    }

    @Test
    public void checkoutIsRefusedUnpaidAndGrantsTheSkuOnceApproved() throws Exception {
        HorizonStandIn.install(app);
        OVRService.addOffer("durable", "sword");
        OVR.initialize(app);
        // Purchases are not approved yet, so the checkout screen refuses with
        // AUTHENTICATION_ERROR.
        assertEquals(OVRErrorCodes.AUTHENTICATION_ERROR, checkout("sword"));
        OVRService.approvePurchases();
        // Once approved, purchase finds sword among the durable offers, grants it, and the screen
        // returns it as an entitlement.
        assertArrayEquals(new String[] {"sword"}, (String[]) checkout("sword"));
    }

    @Test
    public void checkoutWithoutAScreenReportsStoreInstallationError() throws Exception {
        HorizonStandIn.install(app);
        shadowOf(app.getPackageManager()).removeActivity(HorizonStandIn.CHECKOUT);
        // With the checkout screen removed and activity checks on, starting it fails, and that
        // must reach the callback as STORE_INSTALLATION_ERROR.
        shadowOf(app).checkActivities(true);
        OVR.initialize(app);
        assertEquals(OVRErrorCodes.STORE_INSTALLATION_ERROR, checkout("sword"));
    }

    @Test
    public void onLicenseFailedStartsHomeWithTheDetailAndFinishes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Needs no service: the failure path only starts Home and finishes the activity.
        OVR.onLicenseFailed(activity, EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_NOT_LOGGED_IN);
        Intent home = shadowOf(activity).getNextStartedActivity();
        // Home is addressed by explicit component, with the caller's package and the detail's enum
        // name as extras.
        assertEquals(new ComponentName("com.lorletix.home", "com.lorletix.home.HomeActivity"),
                home.getComponent());
        assertEquals(activity.getPackageName(),
                home.getStringExtra("extra_home_entitlement_fail_package"));
        assertEquals("ENTITLEMENT_FAIL_DETAIL_NOT_LOGGED_IN",
                home.getStringExtra("extra_home_entitlement_fail_detail"));
        assertTrue(activity.isFinishing());
    }

    private String loadProfile() throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        OVR.loadProfileAsync(app, new OnCompleteListener() {
            @Override
            public void onSuccess() {
                result.set("success");
            }

            @Override
            public void onFailure() {
                result.set("failure");
            }
        });
        return await(result::get);
    }

    @Test
    public void profileLoadsTheSignedInUserAndFailsSignedOut() throws Exception {
        HorizonStandIn.install(app);
        // The provider answers null while nobody is signed in, so loading fails and no profile id
        // is kept.
        assertEquals("failure", loadProfile());
        assertNull(OVR.getProfileID());
        ProfileProvider.signIn("42", "ada", "en_GB");
        assertEquals("success", loadProfile());
        // The row's three columns become the profile's id, name and locale.
        assertEquals("42", OVR.getProfileID());
        assertEquals("ada", OVR.getProfileName());
        assertEquals("en_GB", OVR.getProfileLocale());
    }
}
