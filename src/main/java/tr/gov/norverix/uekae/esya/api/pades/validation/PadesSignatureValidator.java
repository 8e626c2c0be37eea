/*
 * Decides whether a PAdES signature is valid by joining two checks. The first is the cryptographic
 * check of the embedded CMS signature. The second checks the signer certificate's status against a
 * validation system built from the container's configuration at the signing time. A signature
 * passes only if both pass, and the message keeps both outcomes.
 */
package tr.gov.norverix.uekae.esya.api.pades.validation;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.CertificateStatus;
import tr.gov.norverix.uekae.esya.api.certificate.validation.CertificateValidation;
import tr.gov.norverix.uekae.esya.api.certificate.validation.ValidationSystem;
import tr.gov.norverix.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;
import tr.gov.norverix.uekae.esya.api.pades.PAdESSignature;
import tr.gov.norverix.uekae.esya.api.pades.util.PAdESUtil;
import tr.gov.norverix.uekae.esya.api.signature.SignatureException;
import tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult;

public class PadesSignatureValidator
{
    public SignatureValidationResult verify(PAdESSignature signature) throws SignatureException
    {
        // signature value and digest over the signed byte ranges (and the imprint of a document timestamp)
        SignatureValidationResult cmsResult = signature.getInternalSignature().verify();

        // signer certificate at the time of the signature
        ECertificate signerCert = signature.getSignerCertificate();
        // Validation is judged at the signing time, not now. With the last argument true it may
        // fetch CRL and OCSP data online; LongTermValidationTest shows that false makes no request
        // to the server.
        ValidationSystem vsys = PAdESUtil.getCertValidationSystem(signature.getContainer().getContext().getConfig(),
                signature.getSigningTime(), signerCert, true);
        CertificateStatusInfo certStatus = CertificateValidation.validateCertificate(vsys, signerCert);

        // Any certificate status other than VALID fails the signature, even when the CMS check
        // passes.
        boolean valid = cmsResult.isValid() && certStatus.getCertificateStatus() == CertificateStatus.VALID;
        return new SignatureValidationResult(valid, cmsResult + "; " + certStatus.getDetailedMessage());
    }
}
