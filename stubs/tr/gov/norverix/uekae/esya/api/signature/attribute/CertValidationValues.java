// Stand-in for the signature API: certificate validation values.
package tr.gov.norverix.uekae.esya.api.signature.attribute;

import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.ocsp.EBasicOCSPResponse;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECRL;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;

public class CertValidationValues
{
    private final List<ECertificate> certificates;
    private final List<ECRL> crls;
    private final List<EBasicOCSPResponse> basicOCSPResponses;

    public CertValidationValues(List<ECertificate> certificates, List<ECRL> crls, List<EBasicOCSPResponse> basicOCSPResponses)
    {
        this.certificates = certificates;
        this.crls = crls;
        this.basicOCSPResponses = basicOCSPResponses;
    }

    public List<ECertificate> getCertificates()
    {
        return certificates;
    }

    public List<ECRL> getCRLs()
    {
        return crls;
    }

    public List<EBasicOCSPResponse> getBasicOCSPResponses()
    {
        return basicOCSPResponses;
    }
}
