/*
 * Runs OVREntitlementChecker.doAutomatedCheck on Robolectric activities and checks which failure
 * detail, if any, is sent to Home. Each test installs or withholds the service from
 * HorizonStandIn, sets its entitlement answer, then compares the detail string on the started
 * intent; an entitled app starts nothing and keeps running.
 */
package com.lorletix.svclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorletix.aidl.RemoteConstants.EntitlementResult;
import com.lorletix.horizon.service.HorizonStandIn;
import com.lorletix.horizon.service.OVRService;
import com.lorletix.svclib.OVR.EntitlementFailureDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OVREntitlementCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reports the Home package name, to show that the check skips Home itself.
     */
    public static class HomeActivity extends Activity {
        @Override
        public String getPackageName() {
            return "com.lorletix.home";
        }
    }

    /** Runs the check on a new activity; returns the failure detail sent to Home, or null. */
    private static String check(Class<? extends Activity> activityClass) {
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        OVREntitlementChecker.doAutomatedCheck(activity);
        // The check's answer arrives through the main looper, so it is idled before looking for a
        // started activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(activity).getNextStartedActivity();
        // Binds the two outcomes together: a refused app both starts Home and finishes, an
        // entitled one does neither.
        assertEquals(home != null, activity.isFinishing());
        return home == null ? null : home.getStringExtra("extra_home_entitlement_fail_detail");
    }

    @Test
    public void unentitledAppIsSentToHome() {
        HorizonStandIn.install(app);
        assertEquals(EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_NOT_ENTITLED.name(),
                check(Activity.class));
        // The one service connection the check made has been unbound by the time Home is started.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void eachServiceResultGivesItsFailureDetail() {
        HorizonStandIn.install(app);
        EntitlementResult[] results = {EntitlementResult.ENTITLED, EntitlementResult.NOT_LOGGED_IN,
                EntitlementResult.NOT_VR_SIGNED, EntitlementResult.EXCEPTION};
        // Expected detail for the result at the same index: ENTITLED gives null, and EXCEPTION
        // maps to the service-connection detail.
        String[] details = {null, EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_NOT_LOGGED_IN.name(),
                EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_NOT_VR_SIGNED.name(),
                EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_SVC_CONNECTION.name()};
        for (int i = 0; i < results.length; i++) {
            OVRService.setEntitlementResult(results[i]);
            assertEquals(results[i].name(), details[i], check(Activity.class));
        }
    }

    @Test
    public void missingOrMissignedServiceIsNotAsked() throws Exception {
        assertEquals(EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_SVC_NOT_FOUND.name(),
                check(Activity.class));
        HorizonStandIn.install(app);
        OVRService.setEntitlementResult(EntitlementResult.ENTITLED);
        // Changes the certificate so its digest no longer matches; the check reports a signature
        // failure although the service would answer ENTITLED.
        OVRTest.resignService(app);
        assertEquals(EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_SVC_SIGNATURE.name(),
                check(Activity.class));
        // Neither case bound the service, so presence and certificate are checked before any
        // binding.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void homeIsNotChecked() {
        assertNull(check(HomeActivity.class));
    }
}
