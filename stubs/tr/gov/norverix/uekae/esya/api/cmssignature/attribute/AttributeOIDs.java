// Stand-in for the signature API: CMS attribute identifiers.
package tr.gov.norverix.uekae.esya.api.cmssignature.attribute;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class AttributeOIDs
{
    public static final ASN1ObjectIdentifier id_aa_signatureTimeStampToken = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
}
