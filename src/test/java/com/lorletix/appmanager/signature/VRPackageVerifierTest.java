/*
 * Checks under Robolectric that VRPackageVerifier refuses the test app itself, which carries no
 * valid signature asset, and that an uninstalled name surfaces as NameNotFoundException rather
 * than false.
 */
package com.lorletix.appmanager.signature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VRPackageVerifierTest {
    @Test
    public void packagesWithoutAValidSignatureAreRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        VRPackageVerifier verifier = new VRPackageVerifier();
        assertFalse(verifier.verifyOculusSigFromPackage(pm, app.getPackageName()));
        // An unknown package throws instead of returning false, because only failures after the
        // lookup are caught.
        assertThrows(PackageManager.NameNotFoundException.class,
                () -> verifier.verifyOculusSigFromPackage(pm, "com.example.absent"));
    }
}
