/*
 * Signs a whole input stream with an RSA private key, using the algorithm constant from
 * FBSignVerify so that its output can be checked there.
 */
package com.facebook.sign.lib;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

public class FBSignSigner {
    private final PrivateKey mPrivateKey;

    public FBSignSigner(PrivateKey key) {
        mPrivateKey = key;
    }

    public byte[] sign(InputStream dat) throws SignatureException, IOException, InvalidKeyException, NoSuchAlgorithmException {
        Signature sig = Signature.getInstance(FBSignVerify.SIG_ALG);
        sig.initSign(mPrivateKey);
        byte[] buf = new byte[1024];
        int len = 0;
        // Reads until read returns -1, passing up to 1024 bytes per pass into the signature; the
        // stream is not closed here.
        while ((len = dat.read(buf)) != -1) {
            sig.update(buf, 0, len);
        }
        return sig.sign();
    }
}
