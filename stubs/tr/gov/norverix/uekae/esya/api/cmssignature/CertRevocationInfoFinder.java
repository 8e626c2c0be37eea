// Stand-in for the signature API: validates a certificate with the parameters' policy and keeps the data it used.
package tr.gov.norverix.uekae.esya.api.cmssignature;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import tr.gov.norverix.uekae.esya.api.asn.ocsp.EBasicOCSPResponse;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECRL;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.CertificateValidation;
import tr.gov.norverix.uekae.esya.api.certificate.validation.ValidationSystem;
import tr.gov.norverix.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;
import tr.gov.norverix.uekae.esya.api.certificate.validation.check.certificate.revocation.RevocationChecker;
import tr.gov.norverix.uekae.esya.api.cmssignature.attribute.AllEParameters;
import tr.gov.norverix.uekae.esya.api.signature.config.Config;

public class CertRevocationInfoFinder
{
    private boolean useExternalResources;
    private CertificateStatusInfo statusInfo;

    public CertRevocationInfoFinder(boolean useExternalResources)
    {
        this.useExternalResources = useExternalResources;
    }

    public CertRevocationInfoFinder(CertificateStatusInfo statusInfo)
    {
        this.statusInfo = statusInfo;
    }

    public CertificateStatusInfo validateCertificate(ECertificate certificate, Map<String, Object> params, Calendar time)
    {
        Config.ValidationPolicies policies = (Config.ValidationPolicies) params.get(AllEParameters.P_CERT_VALIDATION_POLICIES);
        ValidationSystem vsys = CertificateValidation.createValidationSystem(policies.getPolicyFor(certificate));
        if (!useExternalResources)
            for (RevocationChecker checker : vsys.getCheckSystem().getRevocationCheckers())
                checker.getFinders().clear();
        vsys.setBaseValidationTime(time);
        return CertificateValidation.validateCertificate(vsys, certificate);
    }

    // the chain, the validated certificate first
    public List<ECertificate> getCertificates()
    {
        return statusInfo.getCertificates();
    }

    public List<ECRL> getCRLs()
    {
        return statusInfo.getCRLs();
    }

    public List<EBasicOCSPResponse> getOCSPs()
    {
        return statusInfo.getOCSPs();
    }
}
