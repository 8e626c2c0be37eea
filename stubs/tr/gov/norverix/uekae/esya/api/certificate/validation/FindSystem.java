// Stand-in for the certificate validation API: where trusted certificates are found.
package tr.gov.norverix.uekae.esya.api.certificate.validation;

import java.util.ArrayList;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;

public class FindSystem
{
    private List<ECertificate> trustedCertificateFinders = new ArrayList<ECertificate>();

    public List<ECertificate> getTrustedCertificateFinders()
    {
        return trustedCertificateFinders;
    }

    public void setTrustedCertificateFinders(List<ECertificate> trustedCertificateFinders)
    {
        this.trustedCertificateFinders = trustedCertificateFinders;
    }
}
