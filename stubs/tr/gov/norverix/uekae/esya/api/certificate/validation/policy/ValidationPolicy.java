// Stand-in for the certificate validation API: the trusted certificates and the CRL and OCSP sources, set in code.
package tr.gov.norverix.uekae.esya.api.certificate.validation.policy;

import java.util.ArrayList;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;

public class ValidationPolicy
{
    public final List<ECertificate> trustedCertificates = new ArrayList<ECertificate>();
    public final List<String> crlURLs = new ArrayList<String>();
    public final List<String> ocspURLs = new ArrayList<String>();
}
