// Stand-in for the signature API: an X.509 CRL.
package tr.gov.norverix.uekae.esya.api.asn.x509;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Calendar;

import tr.gov.norverix.uekae.esya.api.asn.BaseASNWrapper;

public class ECRL extends BaseASNWrapper
{
    private final X509CRL crl;

    public ECRL(InputStream in) throws GeneralSecurityException
    {
        this((X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in));
    }

    private ECRL(X509CRL crl) throws GeneralSecurityException
    {
        super(crl.getEncoded());
        this.crl = crl;
    }

    public X509CRL getObject()
    {
        return crl;
    }

    public EName getIssuer()
    {
        return new EName(crl.getIssuerX500Principal().getName());
    }

    public Calendar getThisUpdate()
    {
        return toCalendar(crl.getThisUpdate());
    }
}
