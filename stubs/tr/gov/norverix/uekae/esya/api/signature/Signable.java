// Stand-in for the signature API: data to be signed.
package tr.gov.norverix.uekae.esya.api.signature;

public interface Signable
{
    byte[] getContent();
}
