// Stand-in for the signature API: digests.
package tr.gov.norverix.uekae.esya.api.crypto.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import tr.gov.norverix.uekae.esya.api.crypto.alg.DigestAlg;

public class DigestUtil
{
    public static byte[] digest(DigestAlg alg, byte[] data) throws NoSuchAlgorithmException
    {
        return MessageDigest.getInstance(alg.getName()).digest(data);
    }
}
