// Stand-in for the signature API: a CMS attribute.
package tr.gov.norverix.uekae.esya.api.asn.cms;

import org.bouncycastle.asn1.cms.Attribute;

public class EAttribute
{
    private final Attribute attribute;

    public EAttribute(Attribute attribute)
    {
        this.attribute = attribute;
    }

    public Attribute getObject()
    {
        return attribute;
    }
}
