/*
 * Decides whether an installed package holds a valid signature of its own name, stored as an asset
 * in that package and checked against one embedded X.509 certificate. The constructor parses that
 * certificate once into an FBSignVerify that the object keeps. Each verifyOculusSigFromPackage
 * call then opens the asset through the package's resources and gives the verifier the UTF-8
 * package name as data and the asset as signature.
 */
package com.lorletix.appmanager.signature;

import android.content.pm.PackageManager;

import com.facebook.sign.lib.FBSignVerify;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Verifies the {@code oculussig} asset of a package: a signature over the package name.
 */
public class VRPackageVerifier {
    /**
     * Asset path opened inside the target package; AssetManager.open throws an IOException when it
     * is absent, which the check turns into false.
     */
    private static final String SIGNATURE_ASSET = "oculussig";

    /**
     * The one certificate whose key may sign packages.
     */
    private static final String TRUSTED_CERTIFICATE =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIC6jCCAdKgAwIBAgIJAOSQwNWvEOmWMA0GCSqGSIb3DQEBCwUAMCIxIDAeBgNV\n" +
            "BAMTF1BhY2thZ2Ugc2lnbmF0dXJlIHRydXN0MCAXDTI2MTIxMjA5MDgzMloYDzIx\n" +
            "MjYxMTE4MDkwODMyWjAiMSAwHgYDVQQDExdQYWNrYWdlIHNpZ25hdHVyZSB0cnVz\n" +
            "dDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKG0Sv76kjr7M23AmY6t\n" +
            "uC43+kdEMAWHfDkxeMBEblMRwZsdsXZP7gOyq8n1kUFIxXdYbAEjOd8ooqFXEBhW\n" +
            "NO4EY5zjeFgf+1ABIusOXaQry7Ij6VRiXh1Ci+NsDhVCXktqpzOsslchh1EhChXg\n" +
            "2mnSQolkU74NS0fevZtm2BwhKip59zJGNEe8OlbbnTTwXh1CStbcr9exuvLwdgn7\n" +
            "LeRj9gFW6qGwxbGfbOL1saoNQA+BuOPusofuA8vb7/wgmEV65+Nr0IbXtyGMQIB3\n" +
            "P3Ik7g4ZCW5DfVbSJuq/LThYGumDYDFgEokdTnurVzLQOSGbWHdb7zhJK6c437vr\n" +
            "mi8CAwEAAaMhMB8wHQYDVR0OBBYEFOp79TeRvj0F97EGKocsrfJfg4oUMA0GCSqG\n" +
            "SIb3DQEBCwUAA4IBAQCWeplgJ6b7YdxHpi4Q5bMEGpubyricBfgRn00rai5hs6ss\n" +
            "27GRA+ZfN2ZQ4Ck8bXlRyxaJCqA2YPBSao5JzKQbJ5UAkFuG3jKqLB4nlCnc7pE8\n" +
            "VTyVJ+21opNiHmzcDhTTOPoZocl0nq+u0wOkCPBYBUeo3tUeexraaXtaUnaj56Qi\n" +
            "GYKhl+pd/sIpUMEAMjnpaS13qCxvDf/YV35WXLsLbYJXEx9tWU6MgS026M3ouBdK\n" +
            "8YCDle6GUqkOlBNBMKgTBnpUt0fAXxeurwTo33X3kNcUPtl49DfskDzX63tlzNTW\n" +
            "4qfW31muhWripZnpCawekkmdACv2gysrGMMXP+1V\n" +
            "-----END CERTIFICATE-----\n";

    /**
     * Built once per instance from TRUSTED_CERTIFICATE and reused by every check, so the PEM text
     * is parsed only in the constructor.
     */
    private final FBSignVerify mVerify;

    public VRPackageVerifier() {
        try {
            // The PEM text is pure ASCII, so US_ASCII gives the X.509 factory its exact bytes.
            mVerify = new FBSignVerify((X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(
                            TRUSTED_CERTIFICATE.getBytes(StandardCharsets.US_ASCII))));
        } catch (CertificateException e) {
            // A certificate that cannot be parsed makes construction fail unchecked, so no
            // verifier exists without its key.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true only if the package's oculussig asset is a valid signature of its name. A
     * missing, unreadable or malformed asset gives false.
     */
    public boolean verifyOculusSigFromPackage(PackageManager pm, String packageName)
            throws PackageManager.NameNotFoundException {
        // NameNotFoundException from the package lookup is not caught and reaches the caller; only
        // failures after the package is found turn into false. The stream is closed by
        // try-with-resources on every path.
        try (InputStream sig = pm.getResourcesForApplication(packageName).getAssets()
                .open(SIGNATURE_ASSET)) {
            // The signed data is the package name itself, so a signature taken from one package
            // fails for any other name.
            return mVerify.verify(
                    new ByteArrayInputStream(packageName.getBytes(StandardCharsets.UTF_8)), sig);
        } catch (IOException | RuntimeException e) {
            // Runtime failures inside the verifier count as a refusal, the same as I/O errors,
            // instead of escaping to the caller.
            return false;
        }
    }
}
