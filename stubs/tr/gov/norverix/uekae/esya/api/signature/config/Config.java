// Stand-in for the signature API: the configuration, set in code by the caller.
package tr.gov.norverix.uekae.esya.api.signature.config;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.norverix.uekae.esya.api.crypto.alg.DigestAlg;
import tr.gov.norverix.uekae.esya.api.infra.tsclient.TSClient;

public class Config
{
    public final TimestampConfig timestampConfig = new TimestampConfig();
    public final Parameters parameters = new Parameters();
    public final CertificateValidationConfig certificateValidationConfig = new CertificateValidationConfig();
    public final ValidationPolicies certificateValidationPolicies = new ValidationPolicies();

    public TimestampConfig getTimestampConfig()
    {
        return timestampConfig;
    }

    public Parameters getParameters()
    {
        return parameters;
    }

    public CertificateValidationConfig getCertificateValidationConfig()
    {
        return certificateValidationConfig;
    }

    public ValidationPolicies getCertificateValidationPolicies()
    {
        return certificateValidationPolicies;
    }

    public static class TimestampConfig
    {
        public final TSClient.Settings settings = new TSClient.Settings();

        public TSClient.Settings getSettings()
        {
            return settings;
        }

        public DigestAlg getDigestAlg()
        {
            return settings.digestAlg;
        }
    }

    public static class Parameters
    {
        public boolean validateTimestampWhileSigning;

        public boolean isValidateTimestampWhileSigning()
        {
            return validateTimestampWhileSigning;
        }
    }

    // one policy serves every certificate
    public static class ValidationPolicies
    {
        public ValidationPolicy policy = new ValidationPolicy();

        public ValidationPolicy getPolicyFor(ECertificate certificate)
        {
            return policy;
        }
    }
}
