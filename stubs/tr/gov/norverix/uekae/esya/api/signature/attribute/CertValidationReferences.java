// Stand-in for the signature API: certificate validation references (type only).
package tr.gov.norverix.uekae.esya.api.signature.attribute;

public class CertValidationReferences
{
}
