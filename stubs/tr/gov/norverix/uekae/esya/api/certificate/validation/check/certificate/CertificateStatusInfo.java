// Stand-in for the certificate validation API: a validation's status with the chain, CRLs and OCSP responses it used.
package tr.gov.norverix.uekae.esya.api.certificate.validation.check.certificate;

import java.util.ArrayList;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.ocsp.EBasicOCSPResponse;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECRL;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.CertificateStatus;

public class CertificateStatusInfo
{
    private final List<ECertificate> certificates = new ArrayList<ECertificate>();
    private final List<ECRL> crls = new ArrayList<ECRL>();
    private final List<EBasicOCSPResponse> ocsps = new ArrayList<EBasicOCSPResponse>();
    private CertificateStatus certificateStatus;
    private String detailedMessage;

    public CertificateStatusInfo setStatus(CertificateStatus certificateStatus, String detailedMessage)
    {
        this.certificateStatus = certificateStatus;
        this.detailedMessage = detailedMessage;
        return this;
    }

    public CertificateStatus getCertificateStatus()
    {
        return certificateStatus;
    }

    public String getDetailedMessage()
    {
        return detailedMessage;
    }

    public List<ECertificate> getCertificates()
    {
        return certificates;
    }

    public List<ECRL> getCRLs()
    {
        return crls;
    }

    public List<EBasicOCSPResponse> getOCSPs()
    {
        return ocsps;
    }
}
