// Stand-in for the signature API: verifies each signer of an encoded SignedData and validates its certificate now.
package tr.gov.norverix.uekae.esya.api.cmssignature.validation;

import java.util.Calendar;
import java.util.Map;

import org.bouncycastle.cms.CMSSignedData;

import tr.gov.norverix.uekae.esya.api.certificate.validation.CertificateStatus;
import tr.gov.norverix.uekae.esya.api.cmssignature.CertRevocationInfoFinder;
import tr.gov.norverix.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.norverix.uekae.esya.api.signature.Signature;

public class SignedDataValidation
{
    public SignedDataValidationResult verify(byte[] signedData, Map<String, Object> params) throws Exception
    {
        boolean valid = true;
        for (Signature signature : new BaseSignedData(null, new CMSSignedData(signedData)).getSignatures()) {
            valid &= signature.verify().isValid() && new CertRevocationInfoFinder(true)
                    .validateCertificate(signature.getSignerCertificate(), params, Calendar.getInstance())
                    .getCertificateStatus() == CertificateStatus.VALID;
        }
        return new SignedDataValidationResult(valid ? SignedData_Status.ALL_VALID : SignedData_Status.NOT_ALL_VALID);
    }
}
