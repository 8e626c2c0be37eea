// Stand-in for the certificate validation API: asks its finders (CRL or OCSP URLs) for a certificate's revocation.
package tr.gov.norverix.uekae.esya.api.certificate.validation.check.certificate.revocation;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRLEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import tr.gov.norverix.uekae.esya.api.asn.ocsp.EBasicOCSPResponse;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECRL;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.CertificateStatus;
import tr.gov.norverix.uekae.esya.api.certificate.validation.ValidationSystem;
import tr.gov.norverix.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;

public class RevocationChecker
{
    private final boolean ocsp;
    private final List<String> finders;
    private ValidationSystem parentSystem;

    public RevocationChecker(boolean ocsp, List<String> finders)
    {
        this.ocsp = ocsp;
        this.finders = new ArrayList<String>(finders);
    }

    public void setParentSystem(ValidationSystem parentSystem)
    {
        this.parentSystem = parentSystem;
    }

    public List<String> getFinders()
    {
        return finders;
    }

    @Override
    public RevocationChecker clone()
    {
        return new RevocationChecker(ocsp, finders);
    }

    // REVOKED or VALID at the parent system's base time; null when no finder answers
    public CertificateStatus check(ECertificate certificate, ECertificate issuer, CertificateStatusInfo info)
    {
        Date time = parentSystem.getBaseValidationTime().getTime();
        CertificateStatus status = null;
        // Only the URLs given to the constructor are asked in this stub, whereas the real checkers
        // can also take CRL and OCSP addresses from the certificate itself.
        for (String url : finders) {
            try {
                Date revocation = ocsp ? askOCSP(url, certificate, issuer, info) : readCRL(url, certificate, issuer, info);
                if (revocation != null && !revocation.after(time))
                    return CertificateStatus.REVOKED;
                status = CertificateStatus.VALID;
            }
            catch (Exception e) {
                // this finder gives no answer
            }
        }
        return status;
    }

    private Date readCRL(String url, ECertificate certificate, ECertificate issuer, CertificateStatusInfo info) throws Exception
    {
        ECRL crl;
        try (InputStream in = URI.create(url).toURL().openStream()) {
            crl = new ECRL(in);
        }
        crl.getObject().verify(issuer.getObject().getPublicKey());
        info.getCRLs().add(crl);
        X509CRLEntry entry = crl.getObject().getRevokedCertificate(certificate.getObject().getSerialNumber());
        return entry == null ? null : entry.getRevocationDate();
    }

    private Date askOCSP(String url, ECertificate certificate, ECertificate issuer, CertificateStatusInfo info) throws Exception
    {
        CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                new JcaX509CertificateHolder(issuer.getObject()), certificate.getObject().getSerialNumber());
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/ocsp-request")
                .POST(HttpRequest.BodyPublishers.ofByteArray(new OCSPReqBuilder().addRequest(id).build().getEncoded())).build();
        byte[] encoded = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray()).body();
        BasicOCSPResp response = (BasicOCSPResp) new OCSPResp(encoded).getResponseObject();
        if (!response.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer.getObject().getPublicKey())))
            throw new GeneralSecurityException("OCSP response not signed by the issuer");
        for (SingleResp single : response.getResponses()) {
            if (!single.getCertID().equals(id))
                continue;
            info.getOCSPs().add(new EBasicOCSPResponse(response));
            if (single.getCertStatus() == org.bouncycastle.cert.ocsp.CertificateStatus.GOOD)
                return null;
            if (single.getCertStatus() instanceof RevokedStatus)
                return ((RevokedStatus) single.getCertStatus()).getRevocationTime();
        }
        throw new GeneralSecurityException("no OCSP status for the certificate");
    }
}
