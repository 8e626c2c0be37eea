// Stand-in for the certificate validation API: the chain to a trusted certificate, validity and revocation.
package tr.gov.norverix.uekae.esya.api.certificate.validation;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;
import tr.gov.norverix.uekae.esya.api.certificate.validation.check.certificate.revocation.RevocationChecker;
import tr.gov.norverix.uekae.esya.api.certificate.validation.policy.ValidationPolicy;

public class CertificateValidation
{
    public static ValidationSystem createValidationSystem(ValidationPolicy policy)
    {
        ValidationSystem vsys = new ValidationSystem();
        vsys.getFindSystem().setTrustedCertificateFinders(new ArrayList<ECertificate>(policy.trustedCertificates));
        List<RevocationChecker> checkers = vsys.getCheckSystem().getRevocationCheckers();
        checkers.add(new RevocationChecker(false, policy.crlURLs));
        checkers.add(new RevocationChecker(true, policy.ocspURLs));
        for (RevocationChecker checker : checkers)
            checker.setParentSystem(vsys);
        return vsys;
    }

    public static CertificateStatusInfo validateCertificate(ValidationSystem vsys, ECertificate certificate)
    {
        CertificateStatusInfo info = new CertificateStatusInfo();
        String subject = certificate.getSubject().stringValue();
        List<ECertificate> chain = info.getCertificates();
        chain.add(certificate);
        List<ECertificate> trusted = vsys.getFindSystem().getTrustedCertificateFinders();
        if (!trusted.contains(certificate)) {
            // This stub looks only one step up, for an issuer among the trusted certificates, so a
            // chain through an intermediate certificate ends as NOT_VALID; the real API builds
            // longer chains with its certificate finders.
            ECertificate issuer = findIssuer(trusted, certificate.getObject());
            if (issuer == null)
                return info.setStatus(CertificateStatus.NOT_VALID, "no trusted issuer for " + subject);
            chain.add(issuer);
        }
        Date time = vsys.getBaseValidationTime().getTime();
        for (ECertificate c : chain) {
            try {
                c.getObject().checkValidity(time);
            }
            catch (GeneralSecurityException e) {
                return info.setStatus(CertificateStatus.NOT_VALID, c.getSubject().stringValue() + " is not valid at " + time);
            }
        }
        if (chain.size() > 1) {
            CertificateStatus revocation = null;
            for (RevocationChecker checker : vsys.getCheckSystem().getRevocationCheckers()) {
                CertificateStatus status = checker.check(certificate, chain.get(1), info);
                if (status == CertificateStatus.REVOKED)
                    return info.setStatus(status, subject + " is revoked");
                if (status != null)
                    revocation = status;
            }
            if (revocation == null)
                return info.setStatus(CertificateStatus.NOT_VALID, "revocation status of " + subject + " is unknown");
        }
        return info.setStatus(CertificateStatus.VALID, subject + " is valid at " + time);
    }

    private static ECertificate findIssuer(List<ECertificate> trusted, X509Certificate certificate)
    {
        for (ECertificate candidate : trusted) {
            try {
                if (candidate.getObject().getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                    certificate.verify(candidate.getObject().getPublicKey());
                    return candidate;
                }
            }
            catch (GeneralSecurityException e) {
                // not signed by this candidate
            }
        }
        return null;
    }
}
