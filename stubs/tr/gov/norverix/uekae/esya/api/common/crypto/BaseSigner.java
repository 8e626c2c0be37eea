// Stand-in for the signature API: the caller's private-key signer (SHA256withRSA over the given data).
package tr.gov.norverix.uekae.esya.api.common.crypto;

public interface BaseSigner
{
    byte[] sign(byte[] data) throws Exception;
}
