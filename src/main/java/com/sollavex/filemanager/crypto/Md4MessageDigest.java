/*
 * Adapts BouncyCastle's MD4Digest to the java.security.MessageDigest engine methods; each engine
 * call forwards to the one wrapped digest held in the field.
 */
package com.sollavex.filemanager.crypto;

import org.bouncycastle.crypto.digests.MD4Digest;

import java.security.MessageDigest;

/**
 * MD4 as a java.security.MessageDigest (NTLM needs it; the platform has none), over BouncyCastle's
 * MD4Digest. Registered by Smb2Client.Md4Provider under "MessageDigest.MD4".
 */
public class Md4MessageDigest extends MessageDigest {

    private final MD4Digest digest = new MD4Digest();

    public Md4MessageDigest() {
        // The name given here is what MessageDigest.getAlgorithm returns.
        super("MD4");
    }

    @Override
    protected void engineUpdate(byte input) {
        digest.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        digest.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        // The output length comes from the digest itself; doFinal writes the hash and resets the
        // digest, so the object can start a new hash.
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    @Override
    protected void engineReset() {
        digest.reset();
    }

    @Override
    protected int engineGetDigestLength() {
        return digest.getDigestSize();
    }
}
