// Stand-in for the signature API: a signature package (type only).
package tr.gov.norverix.uekae.esya.api.signature.sigpackage;

public interface SignaturePackage
{
}
