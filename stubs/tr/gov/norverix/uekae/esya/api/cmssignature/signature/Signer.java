// Stand-in for the signature API: the signer info of a CMS signature.
package tr.gov.norverix.uekae.esya.api.cmssignature.signature;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.SignerInformation;

import tr.gov.norverix.uekae.esya.api.asn.cms.EAttribute;

public class Signer
{
    protected final SignerInformation signerInfo;

    public Signer(SignerInformation signerInfo)
    {
        this.signerInfo = signerInfo;
    }

    public List<EAttribute> getUnsignedAttribute(ASN1ObjectIdentifier oid)
    {
        List<EAttribute> attributes = new ArrayList<EAttribute>();
        AttributeTable table = signerInfo == null ? null : signerInfo.getUnsignedAttributes();
        if (table != null) {
            ASN1EncodableVector values = table.getAll(oid);
            for (int i = 0; i < values.size(); i++)
                attributes.add(new EAttribute((Attribute) values.get(i)));
        }
        return attributes;
    }
}
