/*
 * Round-trip tests of FBSignSigner and FBSignVerify with a fresh RSA key pair: a signature over
 * some bytes must verify with the matching certificate, and must fail once one data byte changes
 * after signing.
 */
package com.facebook.sign.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class FBSignTest {
    /**
     * A class rule, so the folder lasts for the whole class and the keystore written in makeKey
     * serves every test.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static PrivateKey key;
    private static X509Certificate certificate;

    /** Makes a key and its certificate for this test alone, with the JDK's keytool. */
    @BeforeClass
    public static void makeKey() throws Exception {
        File store = new File(folder.getRoot(), "test.p12");
        // Runs the keytool of the JDK that runs the tests to make a 2048-bit RSA key and its
        // self-signed certificate in a PKCS12 store; inheritIO puts its output in the test log.
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=test", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "testpass", "-keypass", "testpass")
                .inheritIO().start();
        // A non-zero exit fails setup before the store is read.
        assertTrue(keytool.waitFor() == 0);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "testpass".toCharArray());
        }
        // Alias and passwords must match the keytool arguments above, or the key and certificate
        // come back null.
        key = (PrivateKey) keyStore.getKey("test", "testpass".toCharArray());
        certificate = (X509Certificate) keyStore.getCertificate("test");
    }

    private static InputStream stream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    @Test
    public void signedDataVerifies() throws Exception {
        // 3000 zero bytes, a longer input than the package-name case below.
        byte[] data = new byte[3000];
        byte[] signature = new FBSignSigner(key).sign(stream(data));
        assertTrue(new FBSignVerify(certificate).verify(stream(data), stream(signature)));
    }

    @Test
    public void changedByteFailsToVerify() throws Exception {
        byte[] data = "com.example.app".getBytes(StandardCharsets.UTF_8);
        byte[] signature = new FBSignSigner(key).sign(stream(data));
        // Flips the low bit of the last byte after signing, turning the final 'p' into 'q', so the
        // signature no longer matches the data.
        data[data.length - 1] ^= 1;
        assertFalse(new FBSignVerify(certificate).verify(stream(data), stream(signature)));
    }
}
