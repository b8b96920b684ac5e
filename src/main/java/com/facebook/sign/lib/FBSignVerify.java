/*
 * Checks a detached signature over a data stream against the public key of an X.509 certificate,
 * using the same algorithm FBSignSigner signs with.
 */
package com.facebook.sign.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

public class FBSignVerify {
    public static final String SIG_ALG = "SHA256withRSA";
    private final X509Certificate mCertificate;

    public FBSignVerify(X509Certificate certificate) {
        mCertificate = certificate;
    }

    /**
     * Returns false when the signature does not match; errors from setup and from a malformed
     * signature are rethrown as unchecked RuntimeExceptions, so only IOException from reading is
     * declared.
     */
    public boolean verify(InputStream dat, InputStream sig) throws IOException {
        Signature signer;
        try {
            signer = Signature.getInstance(SIG_ALG);
            signer.initVerify(mCertificate);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        byte[] buf = new byte[1024];
        int len = 0;
        while ((len = dat.read(buf)) != -1) {
            try {
                signer.update(buf, 0, len);
            } catch (SignatureException e) {
                throw new RuntimeException(e);
            }
        }

        // The data was fed to the Signature chunk by chunk, but verify needs the whole signature
        // at once, so the signature stream is collected into memory first.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int sigLen = 0;
        while ((sigLen = sig.read(buf)) != -1) {
            bout.write(buf, 0, sigLen);
        }
        byte[] sigData = bout.toByteArray();

        boolean ret;
        try {
            ret = signer.verify(sigData);
        } catch (SignatureException e) {
            throw new RuntimeException(e);
        }
        return ret;
    }
}
