// Stand-in for the certificate validation API: certificate statuses.
package tr.gov.norverix.uekae.esya.api.certificate.validation;

public enum CertificateStatus
{
    VALID, REVOKED, NOT_VALID
}
