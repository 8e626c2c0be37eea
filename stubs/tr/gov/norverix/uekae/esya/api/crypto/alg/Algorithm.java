// Stand-in for the signature API: an algorithm with its JCA name.
package tr.gov.norverix.uekae.esya.api.crypto.alg;

public interface Algorithm
{
    String getName();
}
