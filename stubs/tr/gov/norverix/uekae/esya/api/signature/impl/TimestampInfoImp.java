// Stand-in for the signature API: a timestamp token's TSTInfo.
package tr.gov.norverix.uekae.esya.api.signature.impl;

import tr.gov.norverix.uekae.esya.api.asn.cms.ESignedData;
import tr.gov.norverix.uekae.esya.api.asn.pkixtsp.ETSTInfo;
import tr.gov.norverix.uekae.esya.api.signature.attribute.TimestampInfo;
import tr.gov.norverix.uekae.esya.api.signature.attribute.TimestampType;

public class TimestampInfoImp implements TimestampInfo
{
    private final ETSTInfo tstInfo;

    public TimestampInfoImp(TimestampType type, ESignedData signedData, ETSTInfo tstInfo)
    {
        this.tstInfo = tstInfo;
    }

    @Override
    public ETSTInfo getTSTInfo()
    {
        return tstInfo;
    }
}
