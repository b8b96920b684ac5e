package com.lorletix.svclib;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks that an installed package is signed with the service's known certificate.
 */
public class OVRPackageUtils {
    /**
     * SHA-256 digest of the service's signing certificate.
     */
    private static final String SERVICE_CERTIFICATE_SHA256 =
            "1a35be7d4a3dce1eef7bc67227bd886f67df992d19a7f82102f2433129ceb54b";

    /**
     * Returns true only if the package has one signing certificate and it is the service's.
     */
    public static boolean validateServiceSignature(PackageManager pm, String packageName)
            throws PackageManager.NameNotFoundException {
        // Without GET_SIGNATURES the signatures field is not filled in.
        PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        // Zero or several signers are refused outright rather than matched on the first.
        if (info.signatures == null || info.signatures.length != 1) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray());
            // BigInteger(1, …) reads the digest as unsigned, and %064x pads to 64 lowercase hex
            // digits, so a digest starting with byte 0x0a gives "0a…", not "a…".
            return SERVICE_CERTIFICATE_SHA256.equals(String.format("%064x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-256, so this is not expected to happen.
            throw new RuntimeException(e);
        }
    }
}
