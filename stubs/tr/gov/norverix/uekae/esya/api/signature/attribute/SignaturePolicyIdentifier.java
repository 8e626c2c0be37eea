// Stand-in for the signature API: the signature-policy attribute of an EPES signature.
package tr.gov.norverix.uekae.esya.api.signature.attribute;

import org.bouncycastle.asn1.esf.SignaturePolicyId;

public class SignaturePolicyIdentifier extends org.bouncycastle.asn1.esf.SignaturePolicyIdentifier
{
    public SignaturePolicyIdentifier(SignaturePolicyId policyId)
    {
        super(policyId);
    }
}
