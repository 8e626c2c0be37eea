// Stand-in for the signature API: an X.509 certificate.
package tr.gov.norverix.uekae.esya.api.asn.x509;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import tr.gov.norverix.uekae.esya.api.asn.BaseASNWrapper;

public class ECertificate extends BaseASNWrapper
{
    private final X509Certificate certificate;

    public ECertificate(InputStream in) throws CertificateException
    {
        this((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
    }

    public ECertificate(X509Certificate certificate) throws CertificateException
    {
        super(certificate.getEncoded());
        this.certificate = certificate;
    }

    public X509Certificate getObject()
    {
        return certificate;
    }

    public EName getSubject()
    {
        return new EName(certificate.getSubjectX500Principal().getName());
    }

    public EName getIssuer()
    {
        return new EName(certificate.getIssuerX500Principal().getName());
    }

    public String getSerialNumberHex()
    {
        return certificate.getSerialNumber().toString(16);
    }
}
