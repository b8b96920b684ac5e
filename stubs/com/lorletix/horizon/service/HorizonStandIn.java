package com.lorletix.horizon.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.lorletix.provider.OculusContent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Installs the stand-in for the system service app under Robolectric, doing the device's part:
 * the package com.lorletix.horizon signed with the stand-in's certificate, its service and
 * checkout screen, the binding of OVR's service intent, and the profile provider. Its state starts
 * unpaid and signed out. Tests and tries call it; the library never does.
 */
public class HorizonStandIn {
    public static final String PACKAGE = "com.lorletix.horizon";
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, OVRService.class.getName());
    public static final ComponentName CHECKOUT = new ComponentName(PACKAGE, CheckoutActivity.class.getName());

    /**
     * The stand-in's signing certificate (DER, hex); no private key was kept for it.
     */
    private static final String CERTIFICATE =
            "3082016030820105a003020102020806e9b7875dfa4b56300a06082a8648ce3d0403023023312130" +
            "1f06035504031318486f72697a6f6e2073657276696365207374616e642d696e3020170d32363132" +
            "31323039303833315a180f32313236313131383039303833315a30233121301f0603550403131848" +
            "6f72697a6f6e2073657276696365207374616e642d696e3059301306072a8648ce3d020106082a86" +
            "48ce3d03010703420004abe0e5b8839c8ae9fbe725d2f03005cef941d164f18b62b4c720a3f36402" +
            "f47d7b9a7a0054fa135ee0d59872f3a4efc66e43c68277464591fbeac5fc7ae2accaa321301f301d" +
            "0603551d0e0416041434a8de084de6382cf6bb0dc6ed75c6b67b6555d6300a06082a8648ce3d0403" +
            "0203490030460221008ff32ada512ea3dc327843d57993720085096fb9b7f1b63fd51333e8828d36" +
            "4b022100f74b326471ccf0a886c4b235333e5457e2d811716261416d86bafc72b544516d";

    public static void install(Application app) {
        OVRService.reset();
        ProfileProvider.signOut();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature(CERTIFICATE)};
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        pm.addServiceIfNotPresent(SERVICE);
        pm.addActivityIfNotPresent(CHECKOUT);
        Intent intent = new Intent().setComponent(SERVICE);
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, SERVICE,
                Robolectric.setupService(OVRService.class).onBind(intent));
        Robolectric.setupContentProvider(ProfileProvider.class, OculusContent.AUTHORITY);
    }
}
