// Stand-in for the signature API: the validation data of timestamp signers.
package tr.gov.norverix.uekae.esya.api.cmssignature.attribute;

import java.util.ArrayList;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.ocsp.EBasicOCSPResponse;
import tr.gov.norverix.uekae.esya.api.asn.ocsp.EOCSPResponse;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECRL;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;
import tr.gov.norverix.uekae.esya.api.cmssignature.CMSSignatureUtil;

public class AttributeUtil
{
    public static List<ECertificate> getCertificates(List<CertificateStatusInfo> tsData)
    {
        List<ECertificate> certificates = new ArrayList<ECertificate>();
        for (CertificateStatusInfo info : tsData)
            certificates.addAll(info.getCertificates());
        return certificates;
    }

    public static List<ECRL> getCRLs(List<CertificateStatusInfo> tsData)
    {
        List<ECRL> crls = new ArrayList<ECRL>();
        for (CertificateStatusInfo info : tsData)
            crls.addAll(info.getCRLs());
        return crls;
    }

    public static List<EOCSPResponse> getOCSPResponses(List<CertificateStatusInfo> tsData)
    {
        List<EOCSPResponse> responses = new ArrayList<EOCSPResponse>();
        for (CertificateStatusInfo info : tsData)
            for (EBasicOCSPResponse basic : info.getOCSPs())
                responses.add(CMSSignatureUtil.convertBasicOCSPRespToOCSPResp(basic));
        return responses;
    }
}
