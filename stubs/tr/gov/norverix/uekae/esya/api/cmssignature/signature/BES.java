// Stand-in for the signature API: a CAdES signer, with the validation data of its signature timestamps.
package tr.gov.norverix.uekae.esya.api.cmssignature.signature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

import tr.gov.norverix.uekae.esya.api.asn.cms.EAttribute;
import tr.gov.norverix.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;
import tr.gov.norverix.uekae.esya.api.cmssignature.CertRevocationInfoFinder;
import tr.gov.norverix.uekae.esya.api.signature.Signature;

public class BES extends Signer
{
    public BES(SignerInformation signerInfo)
    {
        super(signerInfo);
    }

    // the TSA certificates of a timestamp attribute, validated at the timestamp's time
    public List<CertificateStatusInfo> getTSData(EAttribute timestamp, Map<String, Object> params) throws Exception
    {
        BaseSignedData token = new BaseSignedData(null, new CMSSignedData(ContentInfo.getInstance(timestamp.getObject().getAttrValues().getObjectAt(0))));
        List<CertificateStatusInfo> tsData = new ArrayList<CertificateStatusInfo>();
        for (Signature tsaSignature : token.getSignatures())
            tsData.add(new CertRevocationInfoFinder(true).validateCertificate(tsaSignature.getSignerCertificate(), params, token.getTSTInfo().getTime()));
        return tsData;
    }
}
