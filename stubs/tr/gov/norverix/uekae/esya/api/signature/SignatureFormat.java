// Stand-in for the signature API: signature formats.
package tr.gov.norverix.uekae.esya.api.signature;

public enum SignatureFormat
{
    PAdES, CAdES
}
